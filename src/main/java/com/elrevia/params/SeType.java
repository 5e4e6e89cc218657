package com.elrevia.params;

/**
 * The kind of secure element that holds a wallet application.
 */
public enum SeType {

	BLE, SDCARD, USIM;

	/**
	 * Takes the server's seType value as it is; none gives null, an unknown value throws
	 * IllegalArgumentException.
	 */
	public static SeType fromString(final String name) {
		// valueOf is case-sensitive: "usim" throws, and only "USIM" matches.
		return name == null ? null : valueOf(name);
	}
}
