/*
 * Adds a no-argument success callback to the fail method inherited from BaseListener.
 */
package com.elrevia.server.listeners;

public abstract interface ConnectionListener extends BaseListener {

	public abstract void success();

}
