/*
 * Callbacks for a synchronisation run: start, completion, updated cards, and failure with a code
 * and message.
 */
package com.elrevia.sdk.listeners;

public interface SynchroniseListener {

	public abstract void synchronisationStarted();

	public abstract void synchronisationComplete();

	public abstract void cardsUpdated();

	public abstract void synchronisationFailed(int code, String message);

}
