package com.elrevia.sdk.ble;

/**
 * Possible power levels for the BLE plugin.
 * 
 * @see #getPowerLevel()
 */
public enum BLEPowerLevels {

	/**
	 * High
	 */
	HIGH("high"),
	/**
	 * Medium
	 */
	MEDIUM("medium"),
	/**
	 * Low
	 */
	LOW("low"),
	/**
	 * UltraLow
	 */
	ULTRALOW("ultralow");

	/**
	 * Lower-case form of the constant name, for example ULTRALOW maps to "ultralow".
	 */
	private String level;

	private BLEPowerLevels(final String key) {
		level = key;
	}

	/**
	 * Returns the key string of the power level:
	 * <p>
	 * HIGH = "high"
	 * MEDIUM = "medium"
	 * LOW = "low"
	 * ULTRALOW = "ultralow"
	 * 
	 * @return The String key of the power level.
	 */
	public String getPowerLevel() {
		return level;
	}

}
