/*
 * Checked exception carrying the rejected SeType for getSeType; it sets no message, so getMessage
 * returns null.
 */
package com.elrevia.sdk.exceptions;

import com.elrevia.params.SeType;

public class SETypeNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private SeType seType;
	
	public SETypeNotSupportedException(SeType seType) {
		this.seType = seType;
	}
	
	public SeType getSeType() {
		return this.seType;
	}

}
