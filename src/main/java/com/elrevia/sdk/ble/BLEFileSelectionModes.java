package com.elrevia.sdk.ble;

/**
 * BLE file selection mode.
 * <p>
 * The BLE file selection mode that is valid for all component Ids.
 * 
 * @see #getMode()
 */
public enum BLEFileSelectionModes {

	/**
	 * To preselect file before exchange
	 */
	PRESELECT_FILE("preselected_file"),
	/**
	 * To select file from the list during exchange
	 */
	ALL_FILES("all_files");

	/**
	 * The mode text differs from the constant name, for example PRESELECT_FILE maps to
	 * "preselected_file", so compare the mode string, not the enum name.
	 */
	private String mode;

	private BLEFileSelectionModes(final String key) {
		mode = key;
	}

	/**
	 * Returns the key string of the mode:
	 * 
	 * 'PRESELECT_FILE' = "preselected_file" 'ALL_FILES' = "all_files"
	 * 
	 * @return The String key of the mode.
	 */
	public String getMode() {
		return mode;
	}

}
