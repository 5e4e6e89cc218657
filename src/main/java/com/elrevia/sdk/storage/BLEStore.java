package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;

/**
 * Key-value store for bluetooth configuration. Keys are meant to come from StorageParams, and
 * failures surface as PersistentStoreException.
 */
public interface BLEStore {

	/**
	 * Save a bluetooth related configuration parameter to the store
	 * @param param
	 * Name of type from {@link StorageParams}
	 * @param value
	 * The value associated with the bluetooth data type
	 * @throws PersistentStoreException
	 * Will be thrown if storage failed
	 */
	public void setConfigParam(String param, String value) throws PersistentStoreException;

	/**
	 * Retrieve a bluetooth related configuration parameter from the store
	 * @param param
	 * Name of type from {@link StorageParams}
	 * @throws PersistentStoreException
	 * Will be thrown if retrieval failed
	 */
	public String getConfigParam(String param) throws PersistentStoreException;

}
