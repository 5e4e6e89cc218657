/*
 * Checked exception whose getMessage returns the message passed in; the superclass message is left
 * null.
 */
package com.elrevia.sdk.exceptions;

public class DataIncompatibleException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public DataIncompatibleException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}

}
