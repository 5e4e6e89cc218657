package com.elrevia.params;

/**
 * The type of confirmation message when registering
 * 
 */
public enum ConfirmationMethod {

	/*
	 * Email type
	 */
	EMAIL("EMAIL"),
	/*
	 * Push type
	 */
	PUSH("PUSH"),
	/*
	 * Sms type
	 */
	SMS("SMS"),
	/**
	 * No confirmation
	 */
	NONE("NONE");

	/**
	 * Text form sent for this method; for each constant it equals the constant's own name.
	 */
	private String type;

	private ConfirmationMethod(final String type) {
		this.type = type;
	}

	/**
	 * Get the type of notification
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}

}
