package com.elrevia.sdk.storage;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Persistent store for wallet applications. An application is addressed by its id together with an
 * int qualifier. A separate active table tracks which applications still need synchronising.
 */
public interface CardStore {

	/**
	 * Load wallet applications from the store
	 * @throws PersistentStoreException
	 * Will be thrown when retrieval fails
	 */
	public List<WalletApplication> loadWalletApplications() throws PersistentStoreException, DataIncompatibleException;

	/**
	 * Store wallet applications in persistent storage 
	 * @param walletApps
	 * The wallet applications to save
	 * @throws PersistentStoreException
	 * Will be thrown if storage fails
	 */
	public void saveWalletApplications(List<WalletApplication> walletApps) throws PersistentStoreException;

	/**
	 * Apps that need to be synchronised to the SE are stored in a table and as such have an active state
	 */
	public void saveWalletApplicationActiveState(String appId, int qualifier) throws PersistentStoreException;

	/**
	 * Remove the wallet application active state
	 */
	public void removeWalletApplicationActiveState(String walletAppId, int qualifier) throws PersistentStoreException;

	/**
	 * Remove all wallet applications from active table
	 */
	public void removeAllActiveWalletApplications() throws PersistentStoreException;

	/**
	 * Retrieve a wallet application stored in persistent storage
	 * @param walletAppId
	 * Unique Id of the wallet application
	 * @param qualifier
	 * The qualifier of the wallet application
	 * @return
	 * The wallet application object matching the given id and qualifier
	 * @throws WalletApplicationNotFoundException
	 * Will be thrown if the wallet application could not be found in the store
	 */
	public WalletApplication retrieveStoredWalletApplication(String walletAppId, int qualifier) throws  PersistentStoreException, WalletApplicationNotFoundException, DataIncompatibleException;

	/**
	 * Retrieve the wallet applications that are currently marked as active
	 */
	public List<Map<String, Integer>> retrieveActiveWalletAppList() throws PersistentStoreException;

	/**
	 * Check whether or not a wallet application is marked as being active
	 * @param walletAppId
	 * Unique Id of wallet application
	 * @param qualifier
	 * Qualifier of the wallet application
	 */
	public boolean isWalletAppActive(String walletAppId, int qualifier) throws PersistentStoreException;

}
