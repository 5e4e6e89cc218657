package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;

/** 
 *
 * Wrapper of device object
 * 
 *
 */
public class DeviceSlot {

	static {
		BleHandlerSingleton.getInstance();
	}
	/** Wrapped device object */
	private BleDeviceInfo deviceInfo;

	/**
	 * Accessor to bluetooth device
	 * 
	 * @return null if object is invalid
	 */
	public BleDeviceInfo getDeviceInfo() {
		// Returns the container even when it has been cleared; hasDevice() tells whether it still
		// holds a device.
		if (deviceInfo == null) {
			return null;
		}
		return deviceInfo;
	}

	/**
	 * Wrap given bluetooth device in a new device container
	 * 
	 * @param device
	 */
	public void setBluetoothDevice(BluetoothDevice device) {
		deviceInfo = new BleDeviceInfo(device);
	}

	/**
	 * Set new device container
	 * 
	 * @param deviceContainer
	 */
	public void setDeviceInfo(BleDeviceInfo deviceContainer) {
		this.deviceInfo = deviceContainer;
	}

	/**
	 * Clear the device of the current container
	 */
	public void clearDevice() {
		if (deviceInfo == null) {
			return;
		}
		// The container is emptied in place rather than dropped, so holders of the same instance
		// see the cleared state.
		deviceInfo.clear();
	}

}
