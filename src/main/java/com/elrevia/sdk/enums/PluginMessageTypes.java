/*
 * Lists plugin message kinds with int codes 0 to 4.
 */
package com.elrevia.sdk.enums;

public enum PluginMessageTypes {
	IDC_MESSAGE(0), BLUETOOTH_STATE(1), PROJECT_STATE(2), IDC_POLLING(3), IDC_FILE_WAS_READ(4);

	private int type;

	private PluginMessageTypes(int type) {
		this.type = type;
	}

	/**
	 * Matches on the type code despite its name; any code outside 0 to 4 returns null.
	 */
	public static PluginMessageTypes getTypeFromState(int type) {
		for (PluginMessageTypes s : PluginMessageTypes.values()) {
			if (type == s.getType()) {
				return s;
			}
		}
		return null;
	}

	public final int getType() {
		return type;
	}
}
