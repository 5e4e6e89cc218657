/*
 * Lists BLE plugin states with int codes 0 to 8; getTypeFromState maps a code back to its
 * constant.
 */
package com.elrevia.sdk.enums;

public enum BLEPluginTypes {
	PLUGIN_BLESTATE_UNKNOWN(0),
	PLUGIN_BLESTATE_INIT_DONE(1),
	PLUGIN_BLESTATE_DISABLED(2),
	PLUGIN_BLESTATE_ENABLED(3),
	PLUGIN_BLESTATE_CONNECTED(4),
	PLUGIN_BLESTATE_DISCONNECTED(5),
	PLUGIN_BLESTATE_NOT_SUPPORTED(6),
	PLUGIN_BLESTATE_NOT_ACTIVATED(7),
	PLUGIN_BLESTATE_ERROR(8);

	private int state;

	private BLEPluginTypes(int state) {
		this.state = state;
	}

	/**
	 * Linear scan; an unknown code such as 9 returns null, so callers must check.
	 */
	public static BLEPluginTypes getTypeFromState(int state) {
		for (BLEPluginTypes s : BLEPluginTypes.values()) {
			if (state == s.getState()) {
				return s;
			}
		}
		return null;
	}

	public final int getState() {
		return state;
	}
}
