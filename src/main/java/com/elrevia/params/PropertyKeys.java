/*
 * Pairs each property key with its string name; PHONE_NUMBER's is phoneNr.
 */
package com.elrevia.params;

/**
 * The property keys
 */
public enum PropertyKeys {

	PHONE_NUMBER("phoneNr");

	private String name;

	private PropertyKeys(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
