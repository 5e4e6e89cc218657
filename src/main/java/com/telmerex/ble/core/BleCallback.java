/*
 * Receives driver events: state and mode changes, service add and removal, and characteristic
 * traffic with its message id.
 */
package com.telmerex.ble.core;

import com.telmerex.ble.core.BleLibTypes.BleMode;
import com.telmerex.ble.core.BleTypes.BleState;

import java.util.UUID;

/**
 * Callback events to application code
 * 
 *
 */
public interface BleCallback {

	public void onStateChanged(BleState newState);

	public void onDataReceived(GattService service);

	/**
	 * Return true if the application handled the read request; the driver returns this value to
	 * its caller.
	 */
	public boolean onRequest(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId);

	public void onModeChanged(BleMode newMode);

	/**
	 * Called for each removed service, even during reset.
	 */
	public void onEventCompleted(GattService service);

	public void onNotification(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId);

	public void onResponse(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId);

}
