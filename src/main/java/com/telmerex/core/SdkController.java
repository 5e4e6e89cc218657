/*
 * Holds the single SDK instance and ties together the wallet server client, the persistent store
 * and the secure elements. initialize creates the instance. The constructor builds the platform,
 * loads the stored wallet id and push token, and, if the BLE profile is enabled, sends the device
 * id to the BLE element and reactivates stored BLE apps. Syncing is a polling loop: sync asks the
 * server for the next operation, NextOpListener dispatches it, and the wallet-app sync and SE
 * exchange paths call sync(true) again when they finish. The flags nextOpRunning, serverBusy and
 * walletAppsSyncing are shared with those listeners and decide when sync may start. release
 * cancels the pending request and clears the instance.
 */
package com.telmerex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Pair;

import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.elrevia.params.AppStatus;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.sdk.exceptions.DataIncompatibleException;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.sdk.listeners.TechnologiesListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.bleplugin.PluginConnection;
import com.telmerex.core.callback.StatusCallback;
import com.telmerex.core.callback.StringCallback;
import com.telmerex.core.remoteadmin.AdminSession;
import com.telmerex.core.remoteadmin.PushPayload;
import com.telmerex.core.storage.WalletAppStorage;
import com.telmerex.core.technology.BleTechnology;
import com.telmerex.core.technology.TechnologyControl;
import com.telmerex.core.technology.TechnologyFactory;
import com.telmerex.core.worker.ReaderMessageThread;
import com.telmerex.core.worker.TechnologyDetectionThread;
import com.telmerex.ble.extensions.SdkListener;
import com.telmerex.net.WalletServerClient;
import com.telmerex.listener.ApplicationsListener;
import com.telmerex.listener.BytesResultListener;
import com.telmerex.listener.CommandListener;
import com.telmerex.listener.StringResultListener;
import com.telmerex.model.CommandType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkController implements StatusCallback {

	/**
	 * Set only by initialize and cleared by release. sync returns at once while this is null.
	 */
	private static SdkController sInstance;
	/**
	 * The cached BLE connection. It is created lazily by getSecureElement(BLE) or supplied through
	 * setSecureElement, and it is released and cleared by release.
	 */
	private com.calrolix.secureelement.SecureElement secureElement;
	/**
	 * Filled by the technology detection callback in loadTechnologies and sent with
	 * registerWithProperties. It stays null until detection reports a value.
	 */
	private String smcDefiSerial = null;
	private AdminSession adminSession;
	private String walletInstanceId = null;
	private Context context;
	private List<ProfileIDs> profileIds;
	private String appKey;
	private String gcmToken;
	/**
	 * Package-visible so that SyncResponseListener can pass it to TechnologyFactory.
	 * WalletAppSyncListener reports its combined results here.
	 */
	BLEListener bleListener;
	private SeUIListener seUiListener;
	/**
	 * Handed to PluginConnection when the BLE element is created. It reads config params from the
	 * store and returns null if the store fails. It forwards each UI message on its own
	 * ReaderMessageThread.
	 */
	private SdkListener sdkListener = new SdkListener() {

		@Override
		public final String getConfigParam(String paramName) {
			String configParam = null;
			try {
				configParam = persistentStore.getConfigParam(paramName);
			} catch (PersistentStoreException e) {
			}
			return configParam;
		}

		@Override
		public final void sendMessageToUI(int messageType, byte[] data) {
			new ReaderMessageThread(seUiListener, messageType, data).start();
		}
	};
	private com.calrolix.lokplatform.Platform lokPlatform;
	/**
	 * Set whenever a technology is created. It is cleared after activate and deactivate, and by
	 * ExchangeResponseListener once a transmit has finished.
	 */
	TechnologyControl activeTechnology;
	/**
	 * The first command of the current sync run, set by NextOpListener and reset to null when a
	 * NOP ends the run.
	 */
	CommandType nextOperation;
	/**
	 * True while a next-operation request is outstanding. sync does nothing while it is set.
	 */
	boolean nextOpRunning = false;
	WalletServerClient serverConnection;
	SynchroniseListener synchroniseListener;
	private WalletAppStorage persistentStore;
	/**
	 * True while a wallet-app sync is outstanding. It blocks sync and resync, and every path of
	 * syncWalletApps clears it.
	 */
	boolean walletAppsSyncing = false;
	private PushTypes pushTypes;
	/**
	 * Set by exchangeSeData and cleared when sendResponse finally succeeds or gives up. While it
	 * is set, sync does not poll.
	 */
	private boolean serverBusy = false;

	/**
	 * The NOP backoff counter, which ranges from 0 to 4 and is reset when a run completes.
	 */
	int retryCount = 0;

	private SdkController(final Context context,
			final SynchroniseListener synchroniseListener, String appKey,
			String gcmToken, PushTypes pushTypes, List<ProfileIDs> profileIds,
			BLEListener bleListener, SeUIListener seUiListener)
			throws SeConnectionException {
		this.synchroniseListener = synchroniseListener;
		this.appKey = appKey;
		this.pushTypes = pushTypes;
		this.profileIds = profileIds;
		this.bleListener = bleListener;
		this.seUiListener = seUiListener;

		com.calrolix.lokplatform.Platform platform = null;
		// An Activity is handed to the platform, any other context is passed on as is
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			// Keeps the application context instead of the Activity. The Activity itself is still
			// handed to the platform builder.
			this.context = activity.getApplicationContext();
			platform = com.calrolix.lokplatform.PlatformBuilder.build(
					"96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098",
					activity, null);
		} else {
			this.context = context;
			platform = com.calrolix.lokplatform.PlatformBuilder.build(
					"96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098",
					null, context);
		}
		lokPlatform = platform;
		// Receives the context exactly as passed in, which may be the Activity.
		serverConnection = new WalletServerClient(context);
		try {
			// The store depends on both the platform and the server client, so both must exist
			// first. A store failure leaves walletInstanceId and gcmToken unset.
			persistentStore = new WalletAppStorage(lokPlatform, serverConnection);
			walletInstanceId = persistentStore.getWalletInstanceId();
			this.gcmToken = persistentStore.getGCMToken();
		} catch (PersistentStoreException e) {
		}
		// After construction walletInstanceId is "" rather than null, so server calls get a
		// non-null id.
		if (walletInstanceId == null) {
			walletInstanceId = "";
		}

		try {
			// registerGcmToken throws IllegalArgumentException when the token is null, for example
			// when none has been stored yet. Ignoring it lets construction finish.
			registerGcmToken(gcmToken);
		} catch (IllegalArgumentException e) {

		}

		// Runs only for the BLE profile. The first store, JSON or unsupported-SE failure ends the
		// whole block, including the app reactivation below.
		if (this.profileIds.contains(ProfileIDs.BLE)) {

			try {
				if (null != persistentStore.getDeviceId()) {
					// Base64.DEFAULT may insert line breaks into the encoded text. The same
					// encoding is used in register when the device id is sent.
					final String deviceId = Base64.encodeToString(persistentStore.getDeviceId(), Base64.DEFAULT);

					if (!deviceId.isEmpty()) {
						JSONObject payload = new JSONObject();
						payload.put("operation", "SET_DEVICE_ID");
						payload.put("deviceId", deviceId);
						sendJsonToSe(payload);
					}
				}

				com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.BLE,
						false);

				if (null != secureElement) {
					// The cast depends on TechnologyFactory returning a BleTechnology for
					// Technologies.BLE. The result also stays in activeTechnology.
					BleTechnology bleTechnology = (BleTechnology) (activeTechnology = TechnologyFactory
							.create(Technologies.BLE, secureElement,
                                    bleListener, this));
					bleTechnology.isBleSupported();
				}

				// Reactivate the stored active wallet apps that live on BLE
				final List<Map<String, Integer>> activeApps = persistentStore
						.retrieveActiveWalletAppList();
				if (null != activeApps && !activeApps.isEmpty()) {
					for (int i = 0; i < activeApps.size(); i++) {
						Map<String, Integer> entry = activeApps.get(i);
						// Each stored entry maps one app id to its qualifier, and only the first
						// mapping of the map is read.
						Map.Entry<String, Integer> walletApp = entry.entrySet()
								.iterator().next();

						String walletAppId = walletApp.getKey();
						int walletAppQualifier = walletApp.getValue();

						try {
							// An app that cannot be found or read is skipped and the loop
							// continues with the next entry.
							WalletApplication app = persistentStore
									.retrieveStoredWalletApplication(
											walletAppId, walletAppQualifier);
                            SeType seType = app.getSeType();

							if (seType.equals(SeType.BLE)) {
								// activateWalletApp reloads the app from the store and activates
								// its child apps if it has any.
								activateWalletApp(walletAppId, walletAppQualifier);
							}
						} catch (WalletApplicationNotFoundException | DataIncompatibleException e) {
						}
					}
				}
			} catch (PersistentStoreException | JSONException
					| SETypeNotSupportedException ex) {
			}
		}
	}

	/**
	 * Returns null before initialize has run and after release.
	 */
	public static SdkController getInstance() {
		return sInstance;
	}

	/**
	 * Counts the BLE results of one activation or deactivation that may cover several child apps.
	 * When expectedCount results have arrived, it reports once to the controller's bleListener. If
	 * any result was a failure, it reverses the operation on every affected app, using a listener
	 * that ignores results. For example, with three children and one failure, the report is sent
	 * at the third result and all three apps are then deactivated again.
	 */
	final class WalletAppSyncListener implements BLEListener {
		private SdkController owner = SdkController.this;
		private int expectedCount;
		private int completedCount;
		private boolean activating;
		private SeConnectionException failure;
		private BLEListener noOpListener = new NoOpBleListener();
		private String applicationId;
		private int qualifier;

		public WalletAppSyncListener(List<WalletApplication> apps,
				int qualifier, boolean activating) {
			// The list must not be empty, because the parent id comes from its first element.
			// Callers use this constructor only when findChildApps returned at least one app.
			this(apps.get(0).getParentId(), apps.size(), qualifier,
					activating);
		}

		public WalletAppSyncListener(WalletApplication app, int qualifier,
				boolean activating) {
			this(app.getWalletAppId(), 1, qualifier, activating);
		}

		private WalletAppSyncListener(String applicationId, int expectedCount,
				int qualifier, boolean activating) {
			this.applicationId = applicationId;
			this.qualifier = qualifier;
			this.expectedCount = expectedCount;
			this.activating = activating;
			completedCount = 0;
			failure = null;
		}

		@Override
		public final void failure(SeConnectionException e) {
			// Only the first failure is kept and reported, but every failure still counts toward
			// completedCount.
			if (null == failure) {
				failure = e;
			}

			completedCount++;

			onAllDone();
		}

		@Override
		public final void success() {
			completedCount++;

			onAllDone();
		}

		private void onAllDone() {
			if (completedCount == expectedCount) {
				if (null != failure) {
					owner.bleListener.failure(failure);

					// The failure has already been reported, so any exception during the reversal
					// is swallowed.
					try {
						List<WalletApplication> childApps = owner
								.findChildApps(applicationId);

						// Chooses between the single app and its children in the same way as
						// activateWalletApp and deactivateWalletAppById.
						if (childApps.size() <= 0) {

							WalletApplication app = owner.persistentStore
									.retrieveStoredWalletApplication(
											applicationId, qualifier);
							applyToWalletApp(app, qualifier);
						} else {
							for (WalletApplication app : childApps) {
								applyToWalletApp(app, qualifier);
							}
						}
					} catch (Exception ex) {
					}
				} else {
					owner.bleListener.success();
				}
			}
		}

		private void applyToWalletApp(WalletApplication app, int qualifier)
				throws SETypeNotSupportedException,
				WalletApplicationNotFoundException {
			// Reverses the original operation. Reversing a deactivation calls
			// activateDeployedWalletApp, which acts only on DEPLOYED apps.
			if (this.activating) {
				owner.deactivateWalletApp(app, qualifier, noOpListener);
			} else {
				owner.activateDeployedWalletApp(app, qualifier, noOpListener);
			}
		}
	}

	/**
	 * Only the first call creates the instance. Later calls are ignored, even if their arguments
	 * differ, until release clears it.
	 */
	public static void initialize(final Context context,
			final SynchroniseListener synchroniseListener, String appKey,
			String gcmToken, PushTypes pushTypes, List<ProfileIDs> profileIds,
			BLEListener bleListener, SeUIListener seUiListener)
			throws SeConnectionException {
		if (sInstance == null) {
			sInstance = new SdkController(context, synchroniseListener, appKey,
					gcmToken, pushTypes, profileIds, bleListener, seUiListener);
		}
	}

	public final void setSecureElement(com.calrolix.secureelement.SecureElement secureElement) {
		this.secureElement = secureElement;
	}

	/**
	 * A null URL is ignored. If saving to the store fails, only the client keeps the new URL.
	 */
	public final void setServerUrl(final String serverUrl) {
		if (null != serverUrl) {
			serverConnection.setServerUrl(serverUrl);

			try {
				persistentStore.saveServerURL(serverUrl);
			} catch (PersistentStoreException e) {
			}
		}
	}

	public final void setClientId(final String clientId) {
		if (null != clientId) {
			serverConnection.setClientId(clientId);

			// Once a credential is present, a push token update that registerGcmToken deferred for
			// missing credentials can be sent.
			refreshGcmToken();
		}
	}

	public final void setClientSecret(final String clientSecret) {
		if (null != clientSecret) {
			serverConnection.setClientSecret(clientSecret);

			refreshGcmToken();
		}
	}

	/**
	 * Resends the stored token only when the store's update-required flag is set. A successful
	 * update in registerGcmToken clears that flag.
	 */
	private void refreshGcmToken() {
		try {
			if (persistentStore.isGCMUpdateRequired()) {
				registerGcmToken(persistentStore.getGCMToken());
			}
		} catch (PersistentStoreException e) {
		}
	}

	/**
	 * Unless ignoreProfileSupport is true, the SE type is mapped to a profile, and the profile
	 * must be enabled or SETypeNotSupportedException is thrown. The result may be null, so callers
	 * must handle a missing element.
	 */
	public final com.calrolix.secureelement.SecureElement getSecureElement(SeType seType,
			boolean ignoreProfileSupport) throws SETypeNotSupportedException {
		com.calrolix.secureelement.SecureElement secureElement = null;
		if (!ignoreProfileSupport) {
			ProfileIDs id = null;

			switch (seType) {
			case BLE: {
				id = ProfileIDs.BLE;
				break;
			}
			case SDCARD: {
				id = ProfileIDs.SMC_DEFI;
				break;
			}
			case USIM: {
				id = ProfileIDs.UICC;
				break;
			}
			default: {

				break;
			}
			}

			// Types other than BLE, SDCARD and USIM leave id null, so they are rejected unless
			// profileIds contains null.
			if (!profileIds.contains(id)) {
				throw new SETypeNotSupportedException(seType);
			}
		}

		switch (seType) {
		case BLE: {
			// The BLE connection is created once and cached. If creation fails, null is returned
			// and the next call tries again.
			if (null == this.secureElement) {
				try {
					this.secureElement = new PluginConnection(context,
							sdkListener);
				} catch (SeConnectionException e1) {
				}
			}

			secureElement = this.secureElement;

			break;
		}
		case USIM:
		// SDCARD asks the platform for index 2 and USIM for index 0. The BLE case of the inner
		// switch is not reached from here.
		case SDCARD: {

			int id = -1;

			switch (seType) {
			case SDCARD: {
				id = 2;
				break;
			}
			case USIM: {
				id = 0;
				break;
			}
			case BLE: {
				id = 4;

				break;
			}
			default: {
				break;
			}
			}

			// Platform errors and missing native libraries or classes all leave the result null.
			// Execution then falls through to the default case, which only breaks.
			try {
				secureElement = lokPlatform.getSecureElement(id);
			} catch (com.calrolix.lokplatform.PlatformException e) {
			} catch (UnsatisfiedLinkError e) {
			} catch (NoClassDefFoundError e) {
			}
		}
		default: {

			break;
		}
		}

		return secureElement;
	}

	/**
	 * Stores a value only when it is new or has changed, then announces it to the BLE element. For
	 * example, if "x" is stored as "1", setting "1" does nothing, while setting "2" stores it and
	 * sends {"operation":"CONFIG_PARAM_UPDATED","x":"2"}.
	 */
	public final void setConfigParam(String name, String value)
			throws SETypeNotSupportedException {
		boolean sendNotification = false;
		try {
			// Only store the value if it has changed or if a value has
			// previously
			// not been set
			String currentValue = persistentStore.getConfigParam(name);

			if ((null == currentValue) || (!currentValue.equals(value))) {
				// The flag is set before the write, so the announcement is still sent if the write
				// fails. If the read fails, nothing is stored or sent.
				sendNotification = true;

				persistentStore.setConfigParam(name, value);
			}
		} catch (PersistentStoreException e) {
		}

		if (true == sendNotification) {
			// SETypeNotSupportedException is thrown here, after the value has been stored, when
			// the BLE profile is not enabled.
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(
					SeType.BLE, false);
			if (null != secureElement) {
				BleTechnology bleTechnology = (BleTechnology) (activeTechnology = TechnologyFactory
						.create(Technologies.BLE, secureElement, bleListener,
								this));

				JSONObject payload = new JSONObject();
				try {
					payload.put("operation", "CONFIG_PARAM_UPDATED");
					payload.put(name, value);
				} catch (JSONException e) {
				}

				bleTechnology.send(payload);
			}
		}
	}

	public final String getConfigParam(String name) {
		String value = null;

		try {
			value = persistentStore.getConfigParam(name);
		} catch (PersistentStoreException e) {
		}

		return value;
	}

	/**
	 * An intent that carries a push "payload" starts a remote admin session on the SDCARD element;
	 * any other intent, including null, triggers a plain sync(false). SETypeNotSupportedException
	 * is thrown when the SDCARD profile is not enabled.
	 */
	public final void handleIntent(Intent intent)
			throws SETypeNotSupportedException, ServerParamException {
		if ((intent != null) && (intent.hasExtra("payload"))) {
			String serverUrl = null;
			try {
				serverUrl = persistentStore.getServerURL();
			} catch (PersistentStoreException e) {
			}

			String message = intent.getStringExtra("payload");
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.SDCARD, false);

			boolean applicationNotRunning = intent.getBooleanExtra(
					"APPLICATION_NOT_RUNNING", false);

			// We need to convert the payload back from a HEX string to bytes
			byte[] requestPayload = ByteArray.hexStrToBytes(message);
			PushPayload payload = new PushPayload(requestPayload);

			// Replaces any earlier session. The session's onFailure and onStateChanged callbacks
			// can release the whole controller.
			adminSession = new AdminSession(secureElement, this,
					applicationNotRunning, serverUrl, payload);
			adminSession.sendRequest(false);
		} else {
			sync(false);
		}
	}

	/**
	 * The second registration step, which sends the registration code. When the server answers,
	 * local wallet apps are wiped, the user is marked registered, AFTER_REGISTRATION is sent to
	 * the BLE element, and a returned device id is stored and forwarded.
	 */
	public final void register(final RegistrationListener registrationListener,
			String registrationCode) throws ServerParamException {
		BytesResultListener deviceResultListener = new BytesResultListener() {

			@Override
			public final void onBytesResult(boolean success, byte[] deviceId) {
				// These steps run whatever the success flag says. Each failure is swallowed on its
				// own, and the listener hears about success in every case, with a null
				// registration id.
				try {
					persistentStore.removeAllActiveWalletApplications();
					persistentStore.saveWalletApplications(null);
				} catch (PersistentStoreException e) {
				}

				try {
					persistentStore.saveUserRegistered(true);

					JSONObject payload = new JSONObject();

					payload.put("operation", "AFTER_REGISTRATION");
					sendJsonToSe(payload);
				} catch (PersistentStoreException | JSONException
						| SeConnectionException | SETypeNotSupportedException e) {
				}

				if (null != deviceId) {
					// With Base64.DEFAULT the encoded text may contain line breaks.
					String result = Base64.encodeToString(deviceId, Base64.DEFAULT);

					try {
						persistentStore.saveDeviceId(deviceId);

						JSONObject payload = new JSONObject();

						payload.put("operation", "SET_DEVICE_ID");
						payload.put("deviceId", result);

						sendJsonToSe(payload);
					} catch (PersistentStoreException | JSONException
							| SeConnectionException | SETypeNotSupportedException e) {
					}
				}

				registrationListener.success(success, null);
			}

			@Override
			public final void fail(final int code, final String desc) {
				registrationListener.fail(code, desc);
			}
		};

		// Reloads the wallet id from the store so that the id saved by registerWithProperties is
		// used.
		serverConnection.registerWallet(deviceResultListener, loadWalletInstanceId(),
				registrationCode);
	}

	/**
	 * The first registration step. The URL, client id and secret must all be set. Technologies are
	 * then detected asynchronously, and only the profiles that are both detected and enabled are
	 * sent. On success the user is marked as not yet registered, which register later sets to
	 * true, and the returned wallet id is saved.
	 */
	public final void registerWithProperties(
			final RegistrationListener registrationListener,
			List<Property> properties, final String clientReference,
			ConfirmationMethod confirmationMethod, final String sdkVersion)
			throws ServerParamException {
		StringResultListener deviceResultListener = new StringResultListener() {

			@Override
			public final void onStringResult(boolean success, String walletId,
					String regId) {
				try {
					persistentStore.saveUserRegistered(false);
				} catch (PersistentStoreException e) {
				}

				saveWalletInstanceId(walletId);

				registrationListener.success(success, regId);
			}

			@Override
			public final void fail(final int code, final String desc) {
				registrationListener.fail(code, desc);
			}
		};

		if (null == serverConnection.getServerUrl()
				|| null == serverConnection.getClientId()
				|| null == serverConnection.getClientSecret()) {
			// Each flag tells whether a value is present. For example, a URL set with no client id
			// or secret gives (true, false, false).
			throw new ServerParamException(
					!(null == serverConnection.getServerUrl()),
					!(null == serverConnection.getClientId()),
					!(null == serverConnection.getClientSecret()));
		}

		final List<ProfileIDs> enabledProfileIds = new ArrayList<ProfileIDs>();

		loadTechnologies(new TechnologiesListener() {
			@Override
			public final void supportedTechnologies(List<ProfileIDs> profileIds) {
				for (ProfileIDs it : profileIds) {
					if (SdkController.this.profileIds.contains(it)) {
						enabledProfileIds.add(it);
					}
				}
				try {
					// Runs on the detection thread, so a ServerParamException here reaches no
					// caller and is dropped.
					serverConnection.initiateWalletRegistration(
							deviceResultListener, gcmToken, appKey,
							clientReference, pushTypes, smcDefiSerial,
							enabledProfileIds, sdkVersion, properties,
							confirmationMethod);
				} catch (ServerParamException e) {
				}
			}
		});
	}

	/**
	 * StatusCallback from AdminSession and the technologies. When the callback says the
	 * application is not running, the whole controller is released and the singleton is cleared.
	 */
	@Override
	public final void onFailure(Exception e, boolean applicationNotRunning) {
		if (applicationNotRunning) {
			this.release();
		}

	}

	@Override
	public final void onStateChanged(boolean applicationNotRunning) {
		if (applicationNotRunning) {
			this.release();
		}

	}

	/**
	 * If the store read fails, the in-memory id is kept and returned.
	 */
	private String loadWalletInstanceId() {
		try {
			walletInstanceId = persistentStore.getWalletInstanceId();
		} catch (PersistentStoreException e) {
		}

		return walletInstanceId;
	}

	/**
	 * Detection runs on its own thread. The callback records the serial of the SMC-DeFi card, which
	 * registerWithProperties later sends.
	 */
	public final void loadTechnologies(TechnologiesListener listener) {
		StringCallback serialCallback = new StringCallback() {
			@Override
			public final void onValue(String value) {
				smcDefiSerial = value;
			}
		};
		TechnologyDetectionThread technologyThread = new TechnologyDetectionThread(
				this, context, listener, bleListener, serialCallback, profileIds);
		technologyThread.start();
	}

	/**
	 * Unregisters the wallet on the server. Local wallet data is wiped only on success, and
	 * success is reported even if that wipe fails. connectionListener may be null.
	 */
	public final void reset(final ConnectionListener connectionListener)
			throws ServerParamException {
		ConnectionListener responseListener = new ConnectionListener() {
			@Override
			public final void success() {
				try {
					persistentStore.clearWalletData();
				} catch (PersistentStoreException e) {
				}

				if (null != connectionListener) {
					connectionListener.success();
				}
			}

			@Override
			public final void fail(int code, String desc) {
				if (null != connectionListener) {
					connectionListener.fail(code, desc);
				}
			}
		};

		serverConnection.unregisterWallet(responseListener, walletInstanceId);
	}

	public final void addApp(
			final ConnectionListener connectionListener, String walletAppId)
			throws ServerParamException {
		serverConnection.addAppFromWallet(connectionListener, walletInstanceId,
				walletAppId);
	}

	public final void addAppWithParameters(
			final ConnectionListener connectionListener, String walletAppId,
			List<Pair<String, String>> properties) throws ServerParamException {
		serverConnection.addAppFromWalletWithParameters(connectionListener,
				walletInstanceId, walletAppId, properties);
	}

	public final void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * The in-memory id is updated even if the store write fails.
	 */
	public final void saveWalletInstanceId(final String walletInstanceId) {
		this.walletInstanceId = walletInstanceId;
		try {
			persistentStore.saveWalletInstanceId(walletInstanceId);
		} catch (PersistentStoreException e) {
		}
	}

	/**
	 * When stored apps name this id as their parent, every child is activated and one shared
	 * listener waits for all of them. Otherwise only the stored app itself is activated. For
	 * example, a parent P with children C1 and C2 gives a listener expecting 2 results. Store and
	 * data failures are swallowed, and a missing app surfaces as
	 * WalletApplicationNotFoundException.
	 */
	public final void activateWalletApp(final String walletAppId,
			final int qualifier) throws WalletApplicationNotFoundException,
			SETypeNotSupportedException {
		try {
			List<WalletApplication> subApps = findChildApps(walletAppId);

			if (subApps.size() <= 0) {
				WalletApplication app = persistentStore
						.retrieveStoredWalletApplication(walletAppId, qualifier);
				WalletAppSyncListener bleListener = new WalletAppSyncListener(
						app, qualifier, true);

				activateDeployedWalletApp(app, qualifier, bleListener);
			} else {
				WalletAppSyncListener bleListener = new WalletAppSyncListener(
						subApps, qualifier, true);

				for (WalletApplication app : subApps) {
					activateDeployedWalletApp(app, qualifier, bleListener);
				}
			}
		} catch (PersistentStoreException | DataIncompatibleException e) {
		}
	}

    /**
     * Works like activateWalletApp, but with activating set to false, so a failure makes
     * WalletAppSyncListener reactivate the apps.
     */
    public final void deactivateWalletAppById(final String walletAppId,
                                              final int qualifier) throws SETypeNotSupportedException,
            WalletApplicationNotFoundException {
        try {
            List<WalletApplication> subApps = findChildApps(walletAppId);

            if (subApps.size() <= 0) {
                WalletApplication app = persistentStore
                        .retrieveStoredWalletApplication(walletAppId, qualifier);
                WalletAppSyncListener bleListener = new WalletAppSyncListener(
                        app, qualifier, false);

                this.deactivateWalletApp(app, qualifier, bleListener);
            } else {
                WalletAppSyncListener bleListener = new WalletAppSyncListener(
                        subApps, qualifier, false);

                for (WalletApplication walletApp : subApps) {
                    this.deactivateWalletApp(walletApp, qualifier, bleListener);
                }
            }
        } catch (PersistentStoreException | DataIncompatibleException e) {
        }
    }

	/**
	 * Only DEPLOYED apps are activated, and for any other status no listener callback is triggered
	 * here. The active state is stored right after the request is issued, not after the listener
	 * hears the outcome. The stored entry uses the qualifier parameter, while activation uses the
	 * app's own qualifier.
	 */
	private void activateDeployedWalletApp(final WalletApplication app, final int qualifier,
			BLEListener bleListener) throws SETypeNotSupportedException {
		boolean activate = app.getAppStatus() == AppStatus.DEPLOYED;

		if (activate) {
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(
					app.getSeType(), false);

			TechnologyControl entity = activeTechnology = TechnologyFactory
					.create(app.getTechnologyName(), secureElement,
                            bleListener, this);

			entity.activate(app.getWalletAppId(), app.getQualifier());

			try {
				persistentStore.saveWalletApplicationActiveState(
						app.getWalletAppId(), qualifier);
			} catch (PersistentStoreException e) {
			}

			activeTechnology = null;
		}
	}

	/**
	 * Deactivates whatever the app's status is. The stored active state is removed without waiting
	 * for the BLE result.
	 */
	public final void deactivateWalletApp(final WalletApplication app,
			final int qualifier, BLEListener bleListener)
			throws SETypeNotSupportedException {
		com.calrolix.secureelement.SecureElement secureElement = getSecureElement(
				app.getSeType(), false);

		TechnologyControl entity = activeTechnology = TechnologyFactory.create(
				app.getTechnologyName(), secureElement, bleListener, this);

		entity.deactivate(app.getWalletAppId(), app.getQualifier());

		try {
			persistentStore.removeWalletApplicationActiveState(
					app.getWalletAppId(), qualifier);
		} catch (PersistentStoreException e) {
		}

		activeTechnology = null;
	}

	/**
	 * Clears the trust store and adds two certificates, a primary and a backup. Which pair is
	 * added depends on whether the server URL contains a particular host fragment. serverURL must
	 * not be null, because contains is called on it directly.
	 */
	public final void setUpServerTrust(final String serverURL) {
		try {
			serverConnection.clearTrustStore();

			if (serverURL.contains("wallet-service.example")) {
				serverConnection
						.addTrustedCertificate(
								parseCertificate("308204B63082039EA00302010202100C79A944B08C11952092615FE26B1D83300D06092A864886F70D01010B0500306C310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312B30290603550403132244696769436572742048696768204173737572616E636520455620526F6F74204341301E170D3133313032323132303030305A170D3238313032323132303030305A3075310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D313430320603550403132B4469676943657274205348413220457874656E6465642056616C69646174696F6E2053657276657220434130820122300D06092A864886F70D01010105000382010F003082010A0282010100D753A40451F899A616484B6727AA9349D039ED0CB0B00087F1672886858C8E63DABCB14038E2D3F5ECA50518B83D3EC5991732EC188CFAF10CA6642185CB071034B052882B1F689BD2B18F12B0B3D2E7881F1FEF387754535F80793F2E1AAAA81E4B2B0DABB763B935B77D14BC594BDF514AD2A1E20CE29082876AAEEAD764D69855E8FDAF1A506C54BC11F2FD4AF29DBB7F0EF4D5BE8E16891255D8C07134EEF6DC2DECC48725868DD821E4B04D0C89DC392617DDF6D79485D80421709D6F6FFF5CBA19E145CB5657287E1C0D4157AAB7B827BBB1E4FA2AEF2123751AAD2D9B86358C9C77B573ADD8942DE4F30C9DEEC14E627E17C0719E2CDEF1F9102819330203010001A38201493082014530120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020186301D0603551D250416301406082B0601050507030106082B06010505070302303406082B0601050507010104283026302406082B060105050730018618687474703A2F2F6F6373702E64696769636572742E636F6D304B0603551D1F044430423040A03EA03C863A687474703A2F2F63726C342E64696769636572742E636F6D2F4469676943657274486967684173737572616E63654556526F6F7443412E63726C303D0603551D200436303430320604551D2000302A302806082B06010505070201161C68747470733A2F2F7777772E64696769636572742E636F6D2F435053301D0603551D0E041604143DD350A5D6A0ADEEF34A600A65D321D4F8F8D60F301F0603551D23041830168014B13EC36903F8BF4701D498261A0802EF63642BC3300D06092A864886F70D01010B050003820101009DB6D09086E18602EDC5A0F0341C74C18D76CC860AA8F04A8A42D63FC8A94DAD7C08ADE6B650B8A21A4D8807B12921DCE7DAC63C21E0E3114970AC7A1D01A4CA113A57AB7D572A4074FDD31D851850DF574775A17D55202E473750728C7F821BD2628F2D035ADAC3C8A1CE2C52A20063EB73BA71C84927239764859E380EAD63683CBA52815879A32C0CDFDE6DEB31F2BAA07C6CF12CD4E1BD77843703CE32B5C89A811A4A924E3B469A85FE83A2F99E8CA3CC0D5EB33DCF04788F14147B329CC700A65CC4B5A1558D5A5668A42270AA3C8171D99DA8453BF4E5F6A251DDC77B62E86F0C74EBB8DAF8BF870D795091909B183B915927F1352813AB267ED5F77A"),
								"CERTIFICATE_PRODUCTION");
				serverConnection
						.addTrustedCertificate(
								parseCertificate("3082046E30820356A00302010202106E8A90EBCFF0448A720D0805D082A544300D06092A864886F70D01010B05003058310B300906035504061302555331163014060355040A130D47656F547275737420496E632E3131302F0603550403132847656F5472757374205072696D6172792043657274696669636174696F6E20417574686F72697479301E170D3133313033313030303030305A170D3233313033303233353935395A3047310B300906035504061302555331163014060355040A130D47656F547275737420496E632E3120301E0603550403131747656F54727573742045562053534C204341202D20473430820122300D06092A864886F70D01010105000382010F003082010A0282010100D9B405F238670F09E77CF5632AE5B95EA811AE7571D94C8467AD895DFC283D2AB0A5D5D4E6300A84D4E418CB8537C54671EB1C7B69DB65698C30053E07E16F3CC10B61E63844FCBC8C2F4E7557F596997C3E871F0F904B70C33F39453B3A6BCBBB7B4054D18B4BA172D204E9E0721A93117A2FF1AB9D9C9858AE2CEA775F2F2E87AFB86BE3E2E23FD63DE09644DF115563522FF42678C40F204D0AC06870158638EEB77688AB188F4F351ED48CC9DB7E3D44D4368CC137B5595B87F9E9F1D4C528BD1DDCCC9672D17AA1A720B5B8AFF86EA5607B2B8D1FEEF42BD669CDAFCA805829E84C00208A490A6E8E8CA8D1001284B6C5E295A2C03BA46BF082D0965D250203010001A38201433082013F30120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020106302F06082B0601050507010104233021301F06082B060105050730018613687474703A2F2F67322E73796D63622E636F6D30470603551D200440303E303C0604551D20003034303206082B06010505070201162668747470733A2F2F7777772E67656F74727573742E636F6D2F7265736F75726365732F63707330340603551D1F042D302B3029A027A0258623687474703A2F2F67312E73796D63622E636F6D2F47656F54727573745043412E63726C30290603551D1104223020A41E301C311A30180603550403131153796D616E746563504B492D312D353338301D0603551D0E04160414DECF5C50B7AE021F1517AA16E80DB5289D6A5AF3301F0603551D230418301680142CD5504197158BF08F36615B4AFB6BD999C93392300D06092A864886F70D01010B05000382010100B48EBD07B99A85EC3B67BD076061E684D1D4EFEB1BBA0B824B9564B6665323BDB784DDE47B8D09DACFB2F5F1C3BF8784BE4EA6A8C2E712392834E0A45644400C9F88A315D3E8D35EE31C0460FB69364F6A7E0C2A28C1F3AA580E6CCE1D07C34AC09C8DC374B1AE82F01AE1F94E29BD46DEB71DF97DDBD90F84CB9245CC1CB318F6A0CF716F0C2E9BD22DB399938344AC15AA9B2E67EC4F886905567B8BB243A93A6C1C1333251BFDA8C85702FB1CE0D1BD3B564465C363F51BEFEC30D9E36E2E13E939082A0C72F39ACCF6272984D3EF4CC78411651FC6E38103DB87CC78F7B59D963E6A7FBC11857A75E6417D0DCFF9E58569258FC78D072DF8690FCB415300"),
								"CERTIFICATE_PRODUCTION_BACKUP");
			} else {
				serverConnection
						.addTrustedCertificate(
								parseCertificate("308204B130820399A003020102021004E1E7A4DC5CF2F36DC02B42B85D159F300D06092A864886F70D01010B0500306C310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312B30290603550403132244696769436572742048696768204173737572616E636520455620526F6F74204341301E170D3133313032323132303030305A170D3238313032323132303030305A3070310B300906035504061302555331153013060355040A130C446967694365727420496E6331193017060355040B13107777772E64696769636572742E636F6D312F302D06035504031326446967694365727420534841322048696768204173737572616E63652053657276657220434130820122300D06092A864886F70D01010105000382010F003082010A0282010100B6E02FC22406C86D045FD7EF0A6406B27D22266516AE42409BCEDC9F9F76073EC330558719B94F940E5A941F5556B4C2022AAFD098EE0B40D7C4D03B72C8149EEF90B111A9AED2C8B8433AD90B0BD5D595F540AFC81DED4D9C5F57B786506899F58ADAD2C7051FA897C9DCA4B182842DC6ADA59CC71982A6850F5E44582A378FFD35F10B0827325AF5BB8B9EA4BD51D027E2DD3B4233A30528C4BB28CC9AAC2B230D78C67BE65E71B74A3E08FB81B71616A19D23124DE5D79208AC75A49CBACD17B21E4435657F532539D11C0A9A631B199274680A37C2C25248CB395AA2B6E15DC1DDA020B821A293266F144A2141C7ED6D9BF2482FF303F5A26892532F5EE30203010001A38201493082014530120603551D130101FF040830060101FF020100300E0603551D0F0101FF040403020186301D0603551D250416301406082B0601050507030106082B06010505070302303406082B0601050507010104283026302406082B060105050730018618687474703A2F2F6F6373702E64696769636572742E636F6D304B0603551D1F044430423040A03EA03C863A687474703A2F2F63726C342E64696769636572742E636F6D2F4469676943657274486967684173737572616E63654556526F6F7443412E63726C303D0603551D200436303430320604551D2000302A302806082B06010505070201161C68747470733A2F2F7777772E64696769636572742E636F6D2F435053301D0603551D0E041604145168FF90AF0207753CCCD9656462A212B859723B301F0603551D23041830168014B13EC36903F8BF4701D498261A0802EF63642BC3300D06092A864886F70D01010B05000382010100188A958903E66DDF5CFC1D68EA4A8F83D6512F8D6B44169EAC63F5D26E6C84998BAA8171845BED344EB0B7799229CC2D806AF08E20E179A4FE034713EAF586CA59717DF404966BD359583DFED331255C183884A3E69F82FD8C5B98314ECD789E1AFD85CB49AAF2278B9972FC3EAAD5410BDAD536A1BF1C6E47497F5ED9487C03D9FD8B49A098264240EBD69211A4640A5754C4F51DD6025E6BACEEC4809A1272FA5693D7FFBF30850630BF0B7F4EFF57059D24ED85C32BFBA675A8AC2D16EF7D7927B2EBC29D0B07EAAA85D301A3202841594328D281E3AAF6EC7B3B77B640628005414501EF17063EDEC0339B67D3612E7287E469FC120057401E70F51EC9B4"),
								"CERTIFICATE_NON_PRODUCTION");
				serverConnection
						.addTrustedCertificate(
								parseCertificate("3082044F30820337A0030201020203023A6F300D06092A864886F70D01010B05003042310B300906035504061302555331163014060355040A130D47656F547275737420496E632E311B30190603550403131247656F547275737420476C6F62616C204341301E170D3133313130353231333635305A170D3232303532303231333635305A3044310B300906035504061302555331163014060355040A130D47656F547275737420496E632E311D301B0603550403131447656F54727573742053534C204341202D20473330820122300D06092A864886F70D01010105000382010F003082010A0282010100E3BE7E0A86A3CF6B6D3D2BA197AD49244DD777B9347908A59EA29EDE4712923D7EEA1986B1E84F3D5FF7D0A7779A5B1F0A03B51953DBA5219469639D6A4C910C1047BE11FA6C8625B7AB046842380965F014DA199EFA6B0BAB62EF8DA7EF637023A8AF81F3D16E886753EC12A429758AA7F2573DA2839897F20A7DD4E7436E307862225959B8712745AA0F66C6553FFA32172B318F46A0FA69147C9D9F5AE2EB334E10A6B3ED7763D8C39EF4DDDF799A7AD4EEDEDD9ACCC3B7A95DCC113A07BB6F97A4012347951FA377FA5892C6C7D0BDCF931842B77EF79E65EAD53BCAEDACC570A1FED4109AF0120444AC1A5B785045574C6FBD80CB815C2DB3BC76A11E650203010001A382014A30820146301F0603551D23041830168014C07A98688D89FBAB05640C117DAA7D65B8CACC4E301D0603551D0E04160414D26FF796F4853F723C307D23DA85789BA37C5A7C30120603551D130101FF040830060101FF020100300E0603551D0F0101FF04040302010630360603551D1F042F302D302BA029A0278625687474703A2F2F67312E73796D63622E636F6D2F63726C732F6774676C6F62616C2E63726C302F06082B0601050507010104233021301F06082B060105050730018613687474703A2F2F67322E73796D63622E636F6D304C0603551D20044530433041060A6086480186F8450107363033303106082B060105050702011625687474703A2F2F7777772E67656F74727573742E636F6D2F7265736F75726365732F63707330290603551D1104223020A41E301C311A30180603550403131153796D616E746563504B492D312D353339300D06092A864886F70D01010B05000382010100A0D4F72CFB740B7F64F1CD436A9F62531C027C9890A2EE4F68D4201A73123E77B350EB72BCEE88BE7F17EA778F8361954F84A1CB324F6C21BED269967D63BDDC2BA81FD0138470FEF6359589F9A677B046C8BBB713F5C96069D64CFED28EEFD360C18080E1E7FB8B6F21794AE0DCA91BC1B7FBC349595CB5770744D497FC4900896F064E017019AC2F11C0E2E60F2F864B8D7BC3B9A72EF4F1AC163E3949519E174B4F103A5BA5A8926FFDFAD60B034D47565719F3CB6BF5F3D6CFB0F5F5A311D22053133437052C435A63DF8D40D6851E51E951171E0356C9F130ADE79B11A2B9D031819B68B1D9E8F3E6947EC7AE132F87EDD025B068F9DE085AF329CCD492"),
								"CERTIFICATE_NON_PRODUCTION_BACKUP");
			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the hex text to bytes and parses it as X.509. It returns null if parsing fails, and
	 * that null is passed on to addTrustedCertificate.
	 */
	private static Certificate parseCertificate(String certificate) {
		final byte[] certBytes = ByteArray.hexStrToBytes(certificate);
		ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(
				certBytes);
		X509Certificate parsedCertificate = null;
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X509");
			parsedCertificate = (X509Certificate) factory
					.generateCertificate(certificateInputStream);
		} catch (CertificateException e) {
		}
		return parsedCertificate;
	}

	/**
	 * Allows one next-operation request at a time. It returns without doing anything while a
	 * request is outstanding, an SE exchange is in flight, a wallet-app sync runs, or after
	 * release. sync(false) asks the server to initialise, because the third argument is true. Its
	 * listener announces synchronisationStarted and does not retry on an unauthorised answer.
	 * sync(true) retries an unauthorised answer through sync(false).
	 */
	public final void sync(boolean alreadyInitialised)
			throws ServerParamException {
		if (!nextOpRunning) {
			if (serverBusy || walletAppsSyncing || null == sInstance) {
				return;
			}

			nextOpRunning = true;

			CommandListener nextOpListener = new NextOpListener(this,
					alreadyInitialised);

			try {
				serverConnection.nextOperation(nextOpListener, walletInstanceId,
						!alreadyInitialised);
			} catch (ServerParamException e) {
				// The flag is cleared before rethrowing so that later syncs are not blocked.
				nextOpRunning = false;
				throw e;
			}
		}
	}

	/**
	 * Sends empty lists, so the merge in syncWalletApps finds no local matches and adds every
	 * server app. The stored list then becomes the server's list.
	 */
	public final void resync() throws PersistentStoreException,
			ServerParamException {
		if (!walletAppsSyncing) {
			walletAppsSyncing = true;

			List<WalletApplication> emptyApps = new ArrayList<WalletApplication>();
			List<WalletApplicationInfo> emptyInfo = new ArrayList<WalletApplicationInfo>();

			syncWalletApps(emptyApps, emptyInfo, true);
		}
	}

	public final List<WalletApplication> loadWalletApplications(
			boolean synchroniseWithWallet) throws PersistentStoreException,
			ServerParamException, DataIncompatibleException {
		List<WalletApplication> walletAppList = null;
		// Apps marked REMOVED stay in the returned list but are left out of the info list sent to
		// the server. The store may return null, and null is returned as is.
		walletAppList = persistentStore.loadWalletApplications();

		List<WalletApplicationInfo> walletAppInfoList = new ArrayList<WalletApplicationInfo>();

		if (walletAppList != null && !walletAppList.isEmpty()) {
			for (WalletApplication walletApp : walletAppList) {
				AppStatus status = walletApp.getAppStatus();

				// Build the list of apps that should be synchronized
				if (!status.equals(AppStatus.REMOVED)) {
					WalletApplicationInfo info = walletApp.getWalletAppInfo();

					walletAppInfoList.add(info);
				}
			}
		}

		if (synchroniseWithWallet) {
			// The flag is set before the request so that sync and resync stay blocked until
			// syncWalletApps clears it.
			walletAppsSyncing = true;

			syncWalletApps(walletAppList, walletAppInfoList, true);
		} else {
			walletAppsSyncing = false;
		}

		return walletAppList;
	}

	/**
	 * Scans all stored apps and returns those whose parent id equals parentAppId. The result is
	 * empty, not null, when none match.
	 */
	private List<WalletApplication> findChildApps(String parentAppId)
			throws PersistentStoreException, DataIncompatibleException {
		List<WalletApplication> walletAppList = null;
		List<WalletApplication> childAppList = new ArrayList<WalletApplication>();

		walletAppList = persistentStore.loadWalletApplications();

		for (WalletApplication app : walletAppList) {
			String parent = app.getParentId();

			if (parent != null && parent.equals(parentAppId)) {
				childAppList.add(app);
			}
		}

		return childAppList;
	}

	/**
	 * Posts an SE exchange result to the server. On success it clears serverBusy and resumes
	 * polling with sync(true). An unauthorised failure while ignoreStatus is true is resent once
	 * with it false. Any other failure clears serverBusy without resuming polling.
	 */
	final void sendResponse(final Status resultStatus, final long operationId,
			final byte[] seData, final boolean ignoreStatus) {
		ConnectionListener responseListener = new ConnectionListener() {

			@Override
			public final void success() {
				serverBusy = false;

				try {
					SdkController.this.sync(true);
				} catch (ServerParamException e) {
				}
			}

			@Override
			public final void fail(final int code, final String desc) {
				boolean problemSolved = false;

				if (code == StatusCodes.UNAUTHORISED_CODE && ignoreStatus) {
					problemSolved = true;
				}

				if (problemSolved) {
					sendResponse(resultStatus, operationId, seData,
							!ignoreStatus);
				} else {
					serverBusy = false;
				}
			}
		};

		try {
			serverConnection.exchangeSeDataResult(responseListener, operationId,
					seData, ignoreStatus);
		} catch (ServerParamException e) {
			serverBusy = false;
		}
	}

	/**
	 * Marks the server busy and fetches SE data. SyncResponseListener sends the data to the BLE
	 * element, ExchangeResponseListener posts the reply through sendResponse, and that path
	 * restarts polling.
	 */
	void exchangeSeData(final boolean ignoreStatus) {
		serverBusy = true;

		SyncResponseListener callback = new SyncResponseListener(this,
				ignoreStatus);

		try {
			serverConnection.exchangeSeData(callback, walletInstanceId, ignoreStatus);
		} catch (ServerParamException e) {
			serverBusy = false;
		}
	}

	/**
	 * Merges the server's app list into appList, matching apps by id and qualifier. A match that
	 * differs is either dropped, when the server marks it REMOVED, or merged. Unmatched server
	 * apps are appended. The result is then saved, cardsUpdated fires, and polling resumes.
	 * Changes are made to the list passed in, not to a copy.
	 */
	public final void syncWalletApps(final List<WalletApplication> appList,
			final List<WalletApplicationInfo> appInfoList,
			final boolean ignoreStatus) throws ServerParamException {
		ApplicationsListener applicationsListener = new ApplicationsListener() {
			@Override
			public final void onApplicationsLoaded(
					List<WalletApplication> applications) {
				applications.size();
				try {
					List<WalletApplication> localApps = appList;

					for (WalletApplication walletApplication : applications) {
						if (null == localApps) {
							// Firstly make a defensive copy and then assign
							// reference
							localApps = new ArrayList<WalletApplication>();

							localApps.addAll(applications);

							// A null local list is replaced by a copy of the entire server list.
							// The break skips matching, so even REMOVED apps are kept.
							break;

						}

						boolean found = false;

						WalletApplication walletApp;

						for (int ix = 0; ix < localApps.size(); ix++) {
							walletApp = localApps.get(ix);

							if (walletApplication.getWalletAppId().equals(
									walletApp.getWalletAppId())
									&& walletApplication.getQualifier() == walletApp
											.getQualifier()) {
								// An identical match changes nothing but still counts as found.
								if (false == walletApp
										.equals(walletApplication)) {
									String appId = walletApp.getWalletAppId();
									int qualifier = walletApp.getQualifier();

									if (walletApplication.getAppStatus()
											.equals(AppStatus.REMOVED)) {
										// Removing shifts the next app into index ix, and the
										// decrement makes the loop look at it. For example, with
										// [A, B], removing A at 0 sets ix to -1, and the increment
										// brings the loop back to 0, where B now is.
										ix--;
										localApps.remove(walletApp);

										persistentStore
												.removeWalletApplicationActiveState(
														walletApp
																.getWalletAppId(),
														walletApp
																.getQualifier());
									} else {
										walletApp
												.mergeApp(walletApplication);
									}

								}

								found = true;
							}
						}

						if (!found) {
							// Appended regardless of the app's status, including REMOVED.
							localApps.add(walletApplication);
							walletApplication.getWalletAppId();
							walletApplication.getQualifier();
						}

					}

					persistentStore.saveWalletApplications(localApps);
					synchroniseListener.cardsUpdated();

					// The flag has to be cleared before the sync(true) below, or sync would return
					// at once.
					walletAppsSyncing = false;

					// The card-store incompatibility flag is only reset here.
					boolean resync = persistentStore
							.isCardStoreIncompatible();

					if (resync) {
						persistentStore.saveCardStoreIncompatible(false);
					}

					try {
						SdkController.this.sync(true);
					} catch (ServerParamException e) {
					}

				} catch (PersistentStoreException e) {

					// A store failure skips cardsUpdated and does not resume polling.
					walletAppsSyncing = false;
				}

			}

			@Override
			public final void fail(final int code, final String desc) {
				boolean tryAgain = false;

				// An unauthorised failure is retried once, with ignoreStatus false.
				if (code == StatusCodes.UNAUTHORISED_CODE && ignoreStatus) {
					tryAgain = true;
				}

				if (tryAgain) {
					try {
						syncWalletApps(appList, appInfoList, !ignoreStatus);
					} catch (ServerParamException e) {
					}
				} else {
					walletAppsSyncing = false;
				}
			}
		};

		try {
			serverConnection.synchDeviceFromWallet(applicationsListener, walletInstanceId,
					appInfoList, ignoreStatus);
		} catch (ServerParamException e) {
			// The flag is cleared before rethrowing so that later syncs and resyncs are not
			// blocked.
			walletAppsSyncing = false;
			throw e;
		}
	}

	/**
	 * Wraps the status code and the Base64 data in an IDC_MESSAGE JSON object and sends it to the
	 * BLE element. Nothing is sent when no BLE element can be obtained.
	 */
	public final void sendIdcMessage(final int status, final byte[] data)
			throws SETypeNotSupportedException {
		com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.BLE,
				false);

		if (null != secureElement) {
			BleTechnology bleTechnology = (BleTechnology) (activeTechnology = TechnologyFactory
					.create(Technologies.BLE, secureElement, bleListener,
							this));

			JSONObject payload = new JSONObject();
			try {
				payload.put("operation", "IDC_MESSAGE");
				payload.put("code", status);
				String output = Base64.encodeToString(data, Base64.DEFAULT);
				payload.put("data", output);
			} catch (JSONException e) {
			}

			bleTechnology.send(payload);
		}
	}

	/**
	 * Sends the JSON object unchanged to the BLE element, or does nothing when none can be
	 * obtained. The unsupported-profile exception is passed on to the caller.
	 */
	public final void sendJsonToSe(JSONObject payload) throws SeConnectionException,
			SETypeNotSupportedException {
		com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.BLE, false);

		if (null != secureElement) {
			BleTechnology bleTechnology = (BleTechnology) (activeTechnology = TechnologyFactory
					.create(Technologies.BLE, secureElement, bleListener,
							this));
			bleTechnology.send(payload);
		}
	}

	/**
	 * Clears the stored active apps first, then deactivates everything on the SDCARD, USIM and BLE
	 * elements in that order. Each element is skipped on its own when its profile is not enabled
	 * or it cannot be obtained.
	 */
	public final void releaseAllTechnologies() throws SeConnectionException {
		try {
			persistentStore.removeAllActiveWalletApplications();
		} catch (PersistentStoreException e) {
		}

		try {
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.SDCARD,
					false);
			if (null != secureElement) {
				TechnologyControl advantTechnology = activeTechnology = TechnologyFactory
						.create(Technologies.ADVANT, secureElement,
								bleListener, this);

				advantTechnology.deactivateAll();
				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}

		try {
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.USIM,
					false);

			if (null != secureElement) {
				TechnologyControl advantTechnology = activeTechnology = TechnologyFactory
						.create(Technologies.ADVANT, secureElement,
								bleListener, this);

				advantTechnology.deactivateAll();

				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}

		try {
			com.calrolix.secureelement.SecureElement secureElement = getSecureElement(SeType.BLE,
					false);

			if (null != secureElement) {
				TechnologyControl bleTechnology = activeTechnology = TechnologyFactory
						.create(Technologies.BLE, secureElement,
								bleListener, this);

				bleTechnology.deactivateAll();

				activeTechnology = null;
			}
		} catch (SETypeNotSupportedException e) {
		}
	}

	/**
	 * Once the server confirms the removal, any local active state for the app is cleared. Success
	 * is reported even if the store fails. listener must not be null.
	 */
	public final void removeWalletApp(final ConnectionListener listener,
			final String walletAppId, final int qualifier)
			throws ServerParamException {
		ConnectionListener removeWalletAppConnectionListener = new ConnectionListener() {
			@Override
			public final void fail(int result, String error) {
				listener.fail(result, error);
			}

			@Override
			public final void success() {
				try {
					if (persistentStore.isWalletAppActive(walletAppId, qualifier)) {
						persistentStore.removeWalletApplicationActiveState(walletAppId, qualifier);
					}
				} catch (PersistentStoreException e) {
				}
				listener.success();

			}
		};
		serverConnection.removeAppFromWallet(removeWalletAppConnectionListener, walletInstanceId, walletAppId, qualifier);

	}

	/**
	 * Cancels the pending request and releases the cached BLE connection and the platform. The
	 * singleton is then cleared, so initialize has to run again. The store and the sync flags are
	 * left as they are.
	 */
	public final void release() {
		if (null != serverConnection) {
			serverConnection.cancelRequest();
		}

		if (null != secureElement) {
			secureElement.release();
		}

		try {
			if (null != lokPlatform) {
				lokPlatform.release();
			}
		} catch (UnsatisfiedLinkError e) {
		}

		secureElement = null;
		SdkController.sInstance = null;
	}

	public final WalletAppStorage getPersistentStore() {
		return persistentStore;
	}

	public final SdkListener getSdkListener() {
		return sdkListener;
	}

	/**
	 * Sends a new push token to the server or stores it locally, depending on the stored token and
	 * whether the user is registered. An equal stored token changes nothing. If the user is not
	 * registered, the token is adopted locally. If the user is registered and credentials are
	 * missing, the token is stored and flagged for refreshGcmToken. Otherwise updatePushId is
	 * sent, and the token is saved only when that succeeds. For example, with stored "a", new "b",
	 * a registered user and credentials set, gcmToken stays "a" until success.
	 */
	public final void registerGcmToken(String token)
			throws IllegalArgumentException {
		if (token == null) {
			throw new IllegalArgumentException(
					"The token must not be null. This method should only be called wih a valid token returned the GCM service.");
		}

		boolean assigned = false;

		ConnectionListener updateConnectionListener = new ConnectionListener() {
			@Override
			public final void fail(int result, String error) {
				// Unsuccessful looks like ignore
			}

			@Override
			public final void success() {
				try {
					// This is where a token accepted by the server is adopted and the
					// update-required flag is cleared.
					gcmToken = token;

					persistentStore.saveGCMToken(token);
					persistentStore.saveGCMUpdateRequired(false);
				} catch (PersistentStoreException e) {
				}
			}
		};

		try {
			// If the registration lookup fails, the whole method ends silently and nothing is
			// stored or sent.
			final boolean userRegistered = persistentStore
					.isUserRegistered();

			String clientId = serverConnection.getClientId();
			String clientSecret = serverConnection.getClientSecret();

			if (null != gcmToken) {
				if (gcmToken.compareTo(token) == 0) {
					assigned = true;
				} else if (userRegistered) {
					try {
						if (clientId == null || clientSecret == null
								|| clientId.isEmpty() || clientSecret.isEmpty()) {
							// The token is stored but gcmToken is not updated, because
							// refreshGcmToken reads the token back from the store.
							persistentStore.saveGCMUpdateRequired(true);
							persistentStore.saveGCMToken(token);
						} else {
							serverConnection.updatePushId(
									updateConnectionListener, walletInstanceId, token,
									this.pushTypes);
						}
					} catch (ServerParamException e) {
					}

					assigned = true;
				} else {
					this.gcmToken = token;

					assigned = true;

					persistentStore.saveGCMToken(token);
				}
			} else if (!userRegistered) {
				this.gcmToken = token;

				persistentStore.saveGCMToken(token);

				assigned = true;
			}

			// Reached only when there is no stored token and the user is registered. It takes the
			// same path as a changed token.
			if (!assigned && userRegistered) {
				try {
					if (clientId == null || clientSecret == null
							|| clientId.isEmpty() || clientSecret.isEmpty()) {
						persistentStore.saveGCMUpdateRequired(true);
						persistentStore.saveGCMToken(token);
					} else {

						serverConnection.updatePushId(updateConnectionListener,
								walletInstanceId, token, this.pushTypes);
					}
				} catch (ServerParamException pe) {

				}
			}

		} catch (PersistentStoreException e) {
		}
	}

}
