package com.elrevia.params;

/**
 * This enumeration provides details of the BLE plugin profileId values.
 */
public enum ProfileIDs {

	/**
	 * SMC_DEFI carries "3" while the other constants carry their own names.
	 */
	SMC_DEFI("3"), BLE("BLE"), UICC("UICC");

	private String type;

	private ProfileIDs(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
