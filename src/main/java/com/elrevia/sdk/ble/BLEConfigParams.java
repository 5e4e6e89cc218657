package com.elrevia.sdk.ble;

/**
 * This defines a set of possible BLE configuration parameters.
 * 
 * @see #getParamKey()
 */
public enum BLEConfigParams {

	/**
	 * fileselectionmode
	 */
	FILESELECTIONMODE("fileselectionmode"),
	/**
	 * rssi
	 */
	RSSI("rssi"),
	/**
	 * powerlevel
	 */
	POWERLEVEL("powerlevel");

	/**
	 * The lower-case key string, for example "rssi"; this key, not the constant name, identifies
	 * the parameter.
	 */
	private String paramKey;

	private BLEConfigParams(final String key) {
		paramKey = key;
	}

	/**
	 * Returns the parameters key value e.g. "rssi"
	 * 
	 * @return The string key of the config parameter
	 */
	public String getParamKey() {
		return paramKey;
	}

}
