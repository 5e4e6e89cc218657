package com.elrevia.params;

/**
 * The type of push service used.
 */
public enum PushTypes {

	/*
	 * Google
	 */
	GCM("GCM"),
	/*
	 * Apple
	 */
	APPLE("APN"),
	/*
	 * Microsoft
	 */
	MICROSOFT("MPS");

	/**
	 * The stored text does not always match the constant name: APPLE is "APN", MICROSOFT is "MPS".
	 */
	private String name;

	private PushTypes(final String name) {
		this.name = name;
	}

	/**
	 * Get the push type name
	 * 
	 * @return the pushTypeName
	 */
	public String getPushTypeName() {
		return name;
	}
}
