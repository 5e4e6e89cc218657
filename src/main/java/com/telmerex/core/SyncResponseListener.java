/*
 * Receives the server's SE data for an exchange started by exchangeSeData and transmits it to the
 * BLE element. ExchangeResponseListener posts the element's reply. If no BLE element can be used,
 * status -1 with the error message is posted instead. An unauthorised failure with the retry flag
 * set restarts the exchange once with the flag cleared. Other failures post the server's code with
 * operation id -1.
 */
package com.telmerex.core;

import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.telmerex.core.technology.BleTechnology;
import com.telmerex.core.technology.TechnologyFactory;
import com.telmerex.listener.StatusResultListener;

final class SyncResponseListener implements StatusResultListener {

	private boolean retryOnUnauthorized;
	/**
	 * Package-visible because ExchangeResponseListener reaches the controller through this field.
	 */
	final SdkController owner;

	SyncResponseListener(final SdkController owner, boolean retry) {
		this.owner = owner;
		this.retryOnUnauthorized = retry;
	}

	@Override
	public final void onStatusResult(Status resultStatus, long operationId,
			byte[] seData) {

		// Handle ONLY on active BLE
		try {
			com.calrolix.secureelement.SecureElement secureElement = owner
					.getSecureElement(SeType.BLE, false);

			// The callback carries the server's status and operation id so that the BLE reply can
			// be posted under the same operation.
			ExchangeResponseListener callback = new ExchangeResponseListener(
					SyncResponseListener.this, resultStatus, operationId,
					secureElement);

			owner.activeTechnology = TechnologyFactory.create(Technologies.BLE,
					secureElement, owner.bleListener, owner);

			((BleTechnology) owner.activeTechnology).transmit(seData,
					callback);
		} catch (com.calrolix.lokplatform.PlatformException e) {

			byte[] emptyByteArray = new byte[] { 0 };

			Status status = new Status(-1, e.getLocalizedMessage());

			owner.sendResponse(status, operationId, emptyByteArray, true);
		} catch (SETypeNotSupportedException error) {
			owner.sendResponse(new Status(-1, error.getLocalizedMessage()), operationId, new byte[] { 0 }, true);
		}
	}

	@Override
	public final void fail(int resultCode, String error) {
		boolean problemSolved = false;

		if (resultCode == StatusCodes.UNAUTHORISED_CODE && retryOnUnauthorized) {
			problemSolved = true;
		}

		if (problemSolved) {
			// This branch runs only when retryOnUnauthorized is true, so the argument is false and
			// the new exchange does not retry again.
			owner.exchangeSeData(!retryOnUnauthorized);
		} else {
			Status status = new Status(resultCode, error);

			// -1 marks that no operation id was received.
			long operationId = -1;
			byte[] emptyByteArray = new byte[] { 0 };

			// serverBusy stays set until this response succeeds or finally fails in sendResponse.
			owner.sendResponse(status, operationId, emptyByteArray, true);
		}
	}

}
