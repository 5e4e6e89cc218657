/*
 * Failure callback with a numeric code and message, shared by the listeners that extend it.
 */
package com.elrevia.server.listeners;

public abstract interface BaseListener {

	public abstract void fail(int code, String message);

}
