package com.elrevia.params;

/**
 * The state of a wallet application on the server.
 */
public enum AppStatus {

	DEPLOYED, PENDING, RELOAD_PENDING, SUSPENDED, REMOVED;

	/**
	 * Takes a lower-case name without separators, as "reloadpending"; an unknown one throws
	 * IllegalArgumentException.
	 */
	public static AppStatus fromString(final String name) {
		for (AppStatus status : values()) {
			// Exact match, so "reloadPending" or null find nothing and throw.
			if (status.name().replace("_", "").toLowerCase().equals(name)) {
				return status;
			}
		}
		throw new IllegalArgumentException(name);
	}
}
