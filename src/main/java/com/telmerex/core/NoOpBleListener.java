/*
 * Ignores both BLE callbacks. It is used where a result is not needed, such as the rollback steps
 * in WalletAppSyncListener.
 */
package com.telmerex.core;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.sdk.listeners.BLEListener;

final class NoOpBleListener implements BLEListener {

	@Override
	public final void failure(SeConnectionException error) {

	}

	@Override
	public final void success() {

	}
}
