package com.elrevia.params;

/**
 * The technology through which a wallet application is activated.
 */
public enum Technologies {

	BLE, ADVANT, MIFARE_CLASSIC, MIFARE_DESIRE;

	/**
	 * Takes a lower-case name without separators, as "mifareclassic"; an unknown one throws
	 * IllegalArgumentException.
	 */
	public static Technologies fromString(final String name) {
		for (Technologies technology : values()) {
			// Exact match: "MifareClassic" or null find nothing and throw.
			if (technology.name().replace("_", "").toLowerCase().equals(name)) {
				return technology;
			}
		}
		throw new IllegalArgumentException(name);
	}
}
