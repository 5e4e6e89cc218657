/*
 * Implements the manager interface as a thin adapter over an SdkController obtained through its
 * static initialize and getInstance methods. The constructor sets up the controller and keeps the
 * instance, and nearly every method forwards to one controller call, renaming settings on the way:
 * wallet ID becomes app key, username and password become client id and secret. Beyond forwarding,
 * getAllCards turns a ServerParamException into null, synchronize picks between resync and sync
 * from the store's state, and finalise releases the controller and clears the reference, which
 * ends the object's use.
 */
package com.elrevia.core;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.BlePlugin;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.sdk.storage.ConnectStore;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.core.SdkController;
import com.telmerex.core.storage.WalletAppStorage;

import java.util.List;

public final class IDConnectCore implements IDConnectManager {

	/**
	 * Set once in the constructor and cleared by finalise; every other method dereferences it.
	 */
	private SdkController sdkCore;

	public IDConnectCore(final Context context, final SynchroniseListener syncListener, final String walletId, final String serverURL, final PushTypes pushType, final List<ProfileIDs> profileId, final BLEListener bleListener, final SeUIListener seUIListener) throws SeConnectionException {
		// The server URL is not passed to initialize; it is applied below, after the instance is
		// fetched, through the same setter that setServerURL uses, so both routes store it alike.
		SdkController.initialize(context, syncListener, walletId, null, pushType, profileId, bleListener, seUIListener);
		sdkCore = SdkController.getInstance();
		sdkCore.setServerUrl(serverURL);

	}

	@Override
	public void setServerURL(final String serverURL) {
		sdkCore.setServerUrl(serverURL);
	}

	@Override
	public void setWalletID(final String walletId) {
		// The wallet ID is stored as the controller's app key.
		sdkCore.setAppKey(walletId);

	}

	@Override
	public void setGCMToken(final String gcmToken) {
		sdkCore.registerGcmToken(gcmToken);

	}

	@Override
	public void setUsername(final String username) {
		// The username is the client id of the server's basic authentication.
		sdkCore.setClientId(username);

	}

	@Override
	public void setPassword(final String password) {
		// The password is the client secret of the server's basic authentication.
		sdkCore.setClientSecret(password);

	}

	@Override
	public void setBLEPlugin(final BlePlugin commander) {
		sdkCore.setSecureElement(commander);
	}

	@Override
	public void requestAvailableTechnologies(final TechnologiesListener technologiesListener) {
		sdkCore.loadTechnologies(technologiesListener);
	}

	@Override
	public void registerWallet(final RegistrationListener listener, final List<Property> properties, final String countryCode, final ConfirmationMethod confirmationMethod) throws ServerParamException {
		sdkCore.registerWithProperties(listener, properties, countryCode, confirmationMethod, getSKDVersion());
	}

	@Override
	public void completeRegistration(final RegistrationListener listener, final String regCode) throws ServerParamException {
		sdkCore.register(listener, regCode);
	}

	@Override
	public SdkListener getSDKListener() {
		return sdkCore.getSdkListener();
	}

	@Override
	public void unregisterWallet(final ConnectionListener listener) throws ServerParamException {
		sdkCore.reset(listener);
	}

	@Override
	public void addApp(final ConnectionListener listener, final String customerWalletId) throws ServerParamException {
		sdkCore.addApp(listener, customerWalletId);
	}

	@Override
	public void addApp(final ConnectionListener listener, final String customerWalletId, final List<Pair<String, String>> extraparameters) throws ServerParamException {
		sdkCore.addAppWithParameters(listener, customerWalletId, extraparameters);
	}

	@Override
	public void removeApp(final ConnectionListener listener, final String customerWalletId, final int cardStatus) throws ServerParamException {
		sdkCore.removeWalletApp(listener, customerWalletId, cardStatus);
	}

	@Override
	public void activateCard(final String customerWalletId, final int cardStatus) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException {
		sdkCore.activateWalletApp(customerWalletId, cardStatus);
	}

	@Override
	public void deactivateCard(final String customerWalletId, final int cardStatus) throws SeConnectionException, WalletApplicationNotFoundException, SETypeNotSupportedException {
		sdkCore.deactivateWalletAppById(customerWalletId, cardStatus);
	}

	@Override
	public List<WalletApplication> getAllCards() throws PersistentStoreException, DataIncompatibleException {
		try {
			// A ServerParamException from loading yields null rather than an exception, so callers
			// must check for null; persistence and data-incompatibility errors still propagate.
			return sdkCore.loadWalletApplications(false);
		} catch (final ServerParamException e) {
			return null;
		}
	}

	@Override
	public void deactivateAllCards() throws SeConnectionException {
		// Deactivating all cards is done in one controller call; no per-card loop happens here.
		sdkCore.releaseAllTechnologies();
	}

	@Override
	public String getSKDVersion() {
		return "1.14.0.0";
	}

	@Override
	public void handlePushMessage(final Intent intent) throws SETypeNotSupportedException, ServerParamException {
		sdkCore.handleIntent(intent);
	}

	@Override
	public void sendMessageToBleReader(final int componentId, final byte[] messageData) throws SETypeNotSupportedException {
		sdkCore.sendIdcMessage(componentId, messageData);
	}

	@Override
	public void setConfigParam(final String key, final String value) throws SETypeNotSupportedException {
		sdkCore.setConfigParam(key, value);
	}

	@Override
	public String getConfigParam(final String key) {
		return sdkCore.getConfigParam(key);
	}

	@Override
	public ConnectStore getPersistentStore() {
		return sdkCore.getPersistentStore();
	}

	@Override
	public void synchronize() throws ServerParamException, UserNotRegisteredException {

		// A PersistentStoreException is swallowed so it does not reach the app
		try {
			final WalletAppStorage store = sdkCore.getPersistentStore();
			// Incompatibility is checked first, so an incompatible store is resynced even when no
			// user is registered; only a compatible store reaches the registration check.
			if (store.isCardStoreIncompatible()) {
				sdkCore.resync();
			}
			else if (store.isUserRegistered()) {
				// A compatible store with a registered user gets an ordinary sync.
				sdkCore.sync(false);
			}
			else {
				// The catch below handles only PersistentStoreException, so this exception reaches
				// the caller.
				throw new UserNotRegisteredException("Cannot complete action: synchronise");
			}
		} catch (final PersistentStoreException e) {
			// Do Nothing
		}
	}

	@Override
	public void finalise() {
		sdkCore.release();
		// Once the reference is cleared, any further call on this object throws
		// NullPointerException, so finalise must be the last call made.
		sdkCore = null;
	}
}
