/*
 * Relays the BLE element's reply to an SE data exchange back to the server through the
 * controller's sendResponse. On data it sends the stored status and operation id with the returned
 * bytes. On failure it sends status -1 with the exception message and a single zero byte. Both
 * paths then clear the controller's active technology.
 */
package com.telmerex.core;

import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.Status;
import com.telmerex.core.callback.DataCallback;

final class ExchangeResponseListener implements DataCallback {

	private SyncResponseListener outerListener;
	private Status status;
	private long operationId;
	private SecureElement element;

	ExchangeResponseListener(final SyncResponseListener outerListener,
			Status resultStatus, long operationId,
			SecureElement secureElement) {
		this.outerListener = outerListener;
		this.status = resultStatus;
		this.operationId = operationId;
		this.element = secureElement;
	}

	@Override
	public final void onFailure(Exception e) {
		byte[] emptyByteArray = new byte[] { 0 };

		Status status = new Status(-1, e.getLocalizedMessage());
		outerListener.owner.sendResponse(status, operationId,
				emptyByteArray, true);
		outerListener.owner.activeTechnology = null;
	}

	@Override
	public final void onData(byte[] transmitData) {
		outerListener.owner.sendResponse(status, operationId, transmitData,
				true);

		outerListener.owner.activeTechnology = null;
	}

}
