package com.elrevia.sdk.listeners;

import com.elrevia.server.listeners.BaseListener;

/**
 * Registration callback. Errors arrive through the inherited fail(code, message).
 */
public abstract interface RegistrationListener extends BaseListener {
	
	/**
	 * Indicates whether or not the registration was successful.
	 * <br>
	 * <br><b>true</b> if the registration was successful
     * <br><b>false</b> if the registration was not successful.
     */ 
	public abstract void success(boolean state, String response);

}
