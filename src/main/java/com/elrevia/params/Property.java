package com.elrevia.params;

/**
 * A key and value sent with a wallet registration.
 */
public class Property {

	private final String key;
	private final String value;

	/**
	 * Both parts are kept as given, null included.
	 */
	public Property(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
