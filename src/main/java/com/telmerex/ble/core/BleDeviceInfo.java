package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Container for information of connected devices
 * 
 *
 */
public final class BleDeviceInfo {

	static {
		BleHandlerSingleton.getInstance();
	}
	/**
	 * Identifier of the device
	 */
	private UUID uuid;

	/**
	 * Wrapped device instance
	 */
	private BluetoothDevice device;

	/**
	 * Construct new container for device information
	 */
	public BleDeviceInfo() {
		this(null);
	}

	/**
	 * Construct new container for device information
	 * 
	 * @param device
	 */
	public BleDeviceInfo(BluetoothDevice device) {
		this.device = device;
		if (device != null) {
			try {
				// Get MAC Address
				byte[] macBytes = device.getAddress().getBytes(
					Charset.defaultCharset());
				// Calculate UUID
				uuid = UUID.nameUUIDFromBytes(macBytes);
			}
			catch (Exception e) {
				// If the address cannot be read, a random UUID is used, which is not stable across
				// instances.
				uuid = UUID.randomUUID();
			}
		}
		else {
			// With no device, the UUID is random rather than null; only clear() sets it to null.
			uuid = UUID.randomUUID();
		}
	}

	/**
	 * Status of device container
	 * 
	 * @return true if containing device
	 */
	public final boolean hasDevice() {
		return (device != null);
	}

	/**
	 * Remove device model from container
	 */
	public final void clear() {
		device = null;
		// After clear, getUuid() returns null and toString() prints "null".
		uuid = null;
	}

	/**
	 * Accessor to device
	 * 
	 * @return
	 */
	public final BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * @return the uuid
	 */
	public final UUID getUuid() {
		return uuid;
	}

	/**
	 * String value of device
	 * 
	 * @return
	 */
	@Override
	public final String toString() {
		return "Bluetooth Device with UUID " + uuid;
	}
}
