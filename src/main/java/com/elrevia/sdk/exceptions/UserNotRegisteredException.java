/*
 * Checked exception returning its constructor message from getMessage; the message held by
 * Exception itself stays null.
 */
package com.elrevia.sdk.exceptions;

public class UserNotRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String message;
	
	public UserNotRegisteredException(String message) {
		this.message = message;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}

}
