package com.elrevia.sdk.ble;

/**
 * Status of the BLE Battery.
 */
public enum BLEBatteryStatus {

	/**
	 * Battery is OK
	 */
	BLEBATTERY_OK,
	/**
	 * Battery is LOW
	 */
	BLEBATTERY_LOW;
}
