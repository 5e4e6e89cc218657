/*
 * Declares the configuration values a store must persist: a GCM token with an update-required
 * flag, a server URL, and the user's registration state, each as a save and read pair.
 */
package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;

public interface WalletConfig {

	/*
	 * Google Cloud Messaging related keys
	 */

	public abstract void saveGCMToken(String registrationId) throws PersistentStoreException;

	public abstract String getGCMToken() throws PersistentStoreException;

	public abstract void saveGCMUpdateRequired(boolean state) throws PersistentStoreException;

	/**
	 * Every method here declares PersistentStoreException, so callers must handle a store failure
	 * on the boolean reads as well as on writes.
	 */
	public abstract boolean isGCMUpdateRequired() throws PersistentStoreException;

	public abstract void saveServerURL(String url) throws PersistentStoreException;

	public abstract String getServerURL() throws PersistentStoreException;
	
	/**
	 * Register that this user has been registered
	 */
	public abstract void saveUserRegistered(boolean state) throws PersistentStoreException;
	
	/**
	 * Returns registration state
	 */
	public abstract boolean isUserRegistered() throws PersistentStoreException;

}
