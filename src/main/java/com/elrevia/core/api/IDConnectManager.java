package com.elrevia.core.api;

import android.content.Intent;
import android.util.Pair;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.BlePlugin;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.Property;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;

import java.util.List;

/**
 * This defines a set of methods for talking to the libs library. A factory will create an object of this type. Mocked objects will implement this interface.
 */
public interface IDConnectManager {

	/**
	 * This method allows to set the path to the server the SDK will connect to.
	 * 
	 * @param serverURL
	 *            The URL to the server to connect to.
	 */
	public void setServerURL(final String serverURL);

	/**
	 * This method allows to set the wallet ID. This needs to be done in case of the Wallet application, it is ignored in the case of the Lok application
	 * 
	 * @param walletId
	 *            The wallet ID
	 */
	public void setWalletID(final String walletId);

	/**
	 * Do not use
	 * 
	 * Optional: Set the GCM token.
	 * 
	 * @param gcmToken
	 *            A new GCM token
	 * @throws IllegalArgumentException
	 *             When the gcmToken is null.
	 */
	public void setGCMToken(final String gcmToken) throws IllegalArgumentException;

	/**
	 * Optional: Set the username used to authenticate towards Google.
	 * 
	 * @param username
	 *            Username for GCM authentication.
	 */
	public void setUsername(final String username);

	/**
	 * Optional: Set the password used to authenticate towards Google.
	 * 
	 * @param password
	 *            Password for GCM authentication.
	 */
	public void setPassword(final String password);

	/**
	 * This method is used to set the BLE plugin. It requires a BlePlugin (BLE abstraction) object that implements the BLE processing.
	 * 
	 * @param commander
	 *            A reference to a BlePlugin object.
	 */
	public void setBLEPlugin(final BlePlugin commander);

	/**
	 * This method loads the available technologies lists. Most of the methods contained within this interface will fail unless this method has been called first.
	 * 
	 * @param technologiesListener
	 *            A callback interface for returning the success or otherwise of the load available technologies request
	 */
	public void requestAvailableTechnologies(final TechnologiesListener technologiesListener);

	/**
	 * Register the wallet against the specified app id, with additional registration information, such as required name/value properties
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * @param appId
	 *            The id of the wallet application to register against (The activation must contain the same value)
	 * @param inputParameters
	 *            A collection of name/value pairs
	 * @param confirmationMethod
	 *            The ConfirmationMethod to use
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void registerWallet(final RegistrationListener listener, final List<Property> inputParameters, final String appId, final ConfirmationMethod confirmationMethod) throws ServerParamException;

	/**
	 * Complete the registration process using the registation code received via email
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * @param registrationCode
	 *            The registration code
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void completeRegistration(final RegistrationListener listener, final String registrationCode) throws ServerParamException;

	/**
	 * This method returns the SdkListener of the SDK.
	 * 
	 * @return Object that implements SdkListener interface.
	 */
	public SdkListener getSDKListener();

	/**
	 * Deregister the customer from all customer wallet applications
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void unregisterWallet(final ConnectionListener listener) throws ServerParamException;

	/**
	 * Add a customer wallet application to the customer account
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * @param customerWalletId
	 *            The customer wallet ID of the app to add
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void addApp(final ConnectionListener listener, final String customerWalletId) throws ServerParamException;

	/**
	 * Add a customer wallet application to the customer account and send additional key value pairs to the server
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * @param customerWalletId
	 *            The customer wallet ID of the app to add
	 * @param extraparameters
	 *            A list of name/value Pairs
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void addApp(final ConnectionListener listener, final String customerWalletId, final List<Pair<String, String>> extraparameters) throws ServerParamException;

	/**
	 * Remove a customer wallet application from the customer account
	 * 
	 * @param listener
	 *            A callback for handling the asynchronous return values
	 * @param appId
	 *            The customer wallet ID of the app to remove.
	 * @param cardStatus
	 *            The status of the card
	 * 
	 * @throws ServerParamException
	 *             in case of missing or incomplete parameters
	 */
	public void removeApp(final ConnectionListener listener, final String appId, final int cardStatus) throws ServerParamException;

	/**
	 * Activates the specified card/ carrier. Once activated it is managed in conjunction with cards that are already active. For example the z class technologies are managed as part of a group, whilst the m class technologies are managed as another group.
	 * <p>
	 * No action is taken if the card list has not been loaded.
	 * 
	 * @param appId
	 *            The ID of the card to activate
	 * @param cardStatus
	 *            The status of the card
	 * @throws SETypeNotSupportedException
	 *             When the card technology is not supported
	 * @throws WalletApplicationNotFoundException
	 *             When the wallet application with the specified ID is not found
	 */
	public void activateCard(final String appId, final int cardStatus) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException;

	/**
	 * Consider only activating and deactivating a single card at a time. Alternatively it is possible to deactivate all active cards with the deactivateAllCards method.
	 * 
	 * @param customerWalletId
	 *            The ID of the card to deactivate
	 * @param cardStatus
	 *            The status of the card
	 * @throws SETypeNotSupportedException
	 *             When the card technology is not supported
	 * @throws WalletApplicationNotFoundException
	 *             When the wallet application with the specified ID is not found
	 */
	public void deactivateCard(final String customerWalletId, final int cardStatus) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException;

	/**
	 * Get all registered wallet applications on the phone.
	 * 
	 * @return List of Wallet Applications, or null if they could not be loaded.
	 */
	public List<WalletApplication> getAllCards() throws PersistentStoreException, DataIncompatibleException;

	/**
	 * This method is used to destroy the SDK when the program is closing.
	 */
	public void finalise();

	/**
	 * Deactivates all active cards/ carriers that have been activated by the current application. This orders them back to the M1min list, ready for subsequent activation.
	 * <p>
	 * No action is taken if the available technologies list has not been loaded.
	 * 
	 * @throws SeConnectionException
	 *             When there is a problem with the BLE connection
	 */
	public void deactivateAllCards() throws SeConnectionException;

	/**
	 * Returns the version of the SDK to be printed to the app
	 * 
	 * @return SDK version
	 */
	public String getSKDVersion();

	/**
	 * Provides the push message intent that has been received by the host application to the SDK for processing. The host application must first determine via the SDKs method whether the message is addressed to the SDK or not. The host application
	 * can make its own decisions on how to handle other push messages.
	 * 
	 * @throws SETypeNotSupportedException
	 * @throws ServerParamException
	 */
	public void handlePushMessage(final Intent intent) throws SETypeNotSupportedException, ServerParamException;

	/**
	 * Sends a byte array to the connected BLE reader.
	 * <p>
	 * A reader must be connected and ready, otherwise nothing is done.
	 * 
	 * @param componentId
	 *            The component ID
	 * @param messageData
	 *            The byte array message to send to the reader.
	 */
	public void sendMessageToBleReader(final int componentId, final byte[] messageData) throws SETypeNotSupportedException;

	/**
	 * Set a custom configuration parameter. This can be used to override and/ or set special configuration parameters that can be recognised by the SDK. These parameters may also have also been set in the server remotely through the services console.
	 * <p>
	 * The key and value are retained only for the duration of the app usage, i.e. the parameters are not saved after app restart. Furthermore, new values are only ever applicable to the set of parameters that existed when the app first started. New
	 * parameters are ignored if they are provided in subsequent app sessions.
	 * <p>
	 * When used to update the server-set parameters, only top-level parameters may be updated, e.g. if the server sets the following parameters: GENERAL_PARAMS: CONNECTION_TIMEOUT: 5000 IDLE_DISCONNECT_DELAY: 3000
	 * <p>
	 * Only the GENERAL_PARAMS key can be updated.
	 * 
	 * @param key
	 *            The parameter key
	 * @param value
	 *            The parameter value
	 * @throws SETypeNotSupportedException
	 *             When the configuration data is not tree-structured.
	 */
	public void setConfigParam(final String key, final String value) throws SETypeNotSupportedException;

	/**
	 * Get the current value for the specified key.
	 * <p>
	 * When the key is null or does not exist, null is returned.
	 * 
	 * @param key
	 *            The key to look for.
	 * @return The key's value, null if the key does not exist or key is null.
	 */
	public String getConfigParam(final String key);

	/**
	 * Creates an interface to the persistent store. A PersistentStoreException is thrown when the storage for the wallets fails or the data within the storage is corrupted.
	 * <p>
	 * Add a SeInitListener to the library, to know when the card storage is loaded.
	 * 
	 * @return ConnectStore An interface to the persistent store.
	 */
	public ConnectStore getPersistentStore();

	/**
	 * Resyncs when the card store is incompatible, otherwise syncs a registered user; throws
	 * UserNotRegisteredException when neither applies. In IDConnectCore, persistent store failures
	 * end the call silently with no sync and no exception.
	 */
	public void synchronize() throws ServerParamException, UserNotRegisteredException;

}
