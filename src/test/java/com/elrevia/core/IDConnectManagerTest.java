package com.elrevia.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Pair;

import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.SeType;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.exceptions.UserNotRegisteredException;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.standin.WalletServer;
import com.telmerex.bleplugin.SettingsManager;
import com.telmerex.core.storage.WalletAppStorage;
import com.telmerex.listener.ApplicationsListener;
import com.telmerex.listener.CommandListener;
import com.telmerex.model.CommandType;
import com.telmerex.net.response.OperationTypeResponseHandler;
import com.telmerex.net.response.WalletApplicationsResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The SDK's server-side jobs through IDConnectFactory and IDConnectManager, against the wallet-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IDConnectManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks append to this list and the polling loop reads it, and these need not run
     * on one thread, so it is wrapped as a synchronized list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private WalletServer server;
    /**
     * Several tests finalise this manager and assign a new one, so tearDown always finalises the
     * latest instance.
     */
    private IDConnectManager manager;

    /**
     * Records sync progress as plain words; synchronizeStoresTheServersApps asserts the exact
     * order "started", "cardsUpdated", "complete".
     */
    private final SynchroniseListener sync = new SynchroniseListener() {
        public void synchronisationStarted() { events.add("started"); }
        public void synchronisationComplete() { events.add("complete"); }
        public void cardsUpdated() { events.add("cardsUpdated"); }
        public void synchronisationFailed(int code, String message) { events.add("failed " + code); }
    };
    /**
     * Card-state callbacks are not under test here, so both are ignored.
     */
    private final BLEListener ble = new BLEListener() {
        public void success() { }
        public void failure(SeConnectionException cause) { }
    };
    /**
     * The success text carries state and response, so register() can wait first for "registered
     * true <code>" from registerWallet and then for "registered true null" from
     * completeRegistration.
     */
    private final RegistrationListener registration = new RegistrationListener() {
        public void success(boolean state, String response) { events.add("registered " + state + " " + response); }
        public void fail(int code, String message) { events.add("fail " + code); }
    };
    /**
     * Add, remove and unregister report through this as "ok" or "fail <code>"; a failure reads the
     * same as a registration failure.
     */
    private final ConnectionListener connection = new ConnectionListener() {
        public void success() { events.add("ok"); }
        public void fail(int code, String message) { events.add("fail " + code); }
    };

    @Before
    public void setUp() throws Exception {
        // Declares the LE feature and turns the shadow adapter on before the manager is created,
        // so profiles that use Bluetooth find it available.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        server = new WalletServer(0, "client", "secret");
        manager = create(server.getUrl(), ProfileIDs.UICC, ProfileIDs.SMC_DEFI);
    }

    @After
    public void tearDown() throws Exception {
        // Finalises the manager before stopping the server it talks to.
        manager.finalise();
        server.stop();
    }

    /**
     * Every manager uses wallet id "wallet-1", GCM push and a reader callback that does nothing; a
     * null url is used in createsOverAnEncryptedStoreAndAgainAfterFinalise, where the stored URL
     * is still reported.
     */
    private IDConnectManager create(String url, ProfileIDs... profiles) throws Exception {
        return IDConnectFactory.createIDConnectManager(app, sync, "wallet-1", url, PushTypes.GCM,
                Arrays.asList(profiles), ble, (type, data) -> { });
    }

    /**
     * Casts to WalletAppStorage for the registration, device-id and card-store calls these tests
     * make.
     */
    private WalletAppStorage store() {
        return (WalletAppStorage) manager.getPersistentStore();
    }

    private void await(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    /**
     * Polls for up to 500 rounds, each a 10 ms sleep plus 100 ms of main-looper time. That is
     * about 5 s of wall time and 50 s of looper time at most, after which the assertion fails with
     * the event list as its message.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the SDK's back-off re-checks are delayed on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    /** registerWallet (the server answers the code at once for NONE), then completeRegistration with it. */
    private String register() throws Exception {
        manager.setUsername("client");
        manager.setPassword("secret");
        manager.registerWallet(registration, Arrays.asList(new Property("model", "robolectric")), "DE", ConfirmationMethod.NONE);
        String walletId = null;
        for (int i = 0; i < 500 && walletId == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            walletId = server.walletInstanceIds().isEmpty() ? null : server.walletInstanceIds().get(0);
        }
        String code = server.registrationCode(walletId);
        await("registered true " + code);
        manager.completeRegistration(registration, code);
        await("registered true null");
        // Clears registration events so callers' assertions start from an empty list.
        events.clear();
        return walletId;
    }

    /**
     * Flattens each stored card into "id/qualifier technology seType status" and sorts, so
     * assertions do not depend on store order; for example card-2 deployed with qualifier 3 on
     * SDCARD reads "card-2/3 ADVANT SDCARD DEPLOYED".
     */
    private List<String> cards() throws Exception {
        List<String> ids = new ArrayList<>();
        for (WalletApplication card : manager.getAllCards()) {
            ids.add(card.getWalletAppId() + "/" + card.getQualifier() + " " + card.getTechnologyName() + " " + card.getSeType() + " " + card.getAppStatus());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void createsOverAnEncryptedStoreAndAgainAfterFinalise() throws Exception {
        assertEquals("1.14.0.0", manager.getSKDVersion());
        // The URL given to the factory is stored, and no push token exists before one is set.
        assertEquals(server.getUrl(), manager.getPersistentStore().getServerURL());
        assertNull(manager.getPersistentStore().getGCMToken());
        // Reads the record straight from the platform store; decoding as ISO-8859-1 maps each byte
        // to one char, so the check shows the loopback address is not in the stored bytes as plain
        // text.
        byte[] raw = Platform.getInstance().getPersistentStore().getRecord("TABLE_CONFIG", "KEY_DEBUG_SERVER_URL");
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("127.0.0.1"));

        manager.finalise();
        manager = create(null, ProfileIDs.UICC);
        assertEquals(server.getUrl(), manager.getPersistentStore().getServerURL());
    }

    @Test
    public void pushTokenIsSentOnceRegisteredOrWhenTheCredentialsCome() throws Exception {
        // A wallet id and token set before registration travel inside InitiateWalletRegistration,
        // so no separate UpdatePushId is sent.
        manager.setWalletID("wallet-2");
        manager.setGCMToken("token-1");
        assertEquals("token-1", manager.getPersistentStore().getGCMToken());
        String walletId = register();
        assertEquals("token-1", server.lastRequest("InitiateWalletRegistration").get("registrationId").getAsString());
        assertEquals("wallet-2", server.lastRequest("InitiateWalletRegistration").get("walletId").getAsString());
        assertNull(server.lastRequest("UpdatePushId"));

        // Once registered, a new token is sent as UpdatePushId for the registered wallet instance.
        manager.setGCMToken("token-2");
        await(() -> server.lastRequest("UpdatePushId") != null);
        assertEquals(walletId, server.lastRequest("UpdatePushId").get("walletInstanceId").getAsString());

        manager.finalise();
        // The fresh manager has no credentials yet, so setting token-3 only marks the update as
        // required; setting username and password then sends it, and afterwards the flag is
        // cleared.
        manager = create(server.getUrl(), ProfileIDs.UICC);
        manager.setGCMToken("token-3");
        assertTrue(manager.getPersistentStore().isGCMUpdateRequired());
        manager.setUsername("client");
        manager.setPassword("secret");
        await(() -> server.lastRequest("UpdatePushId").toString().contains("token-3"));
        await(() -> !isGcmUpdateRequired());
    }

    /**
     * BooleanSupplier cannot throw checked exceptions, so a store error becomes an AssertionError
     * that fails the await.
     */
    private boolean isGcmUpdateRequired() {
        try {
            return manager.getPersistentStore().isGCMUpdateRequired();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void registersAndUnregistersTheWallet() throws Exception {
        try {
            // With no credentials and no properties, registerWallet throws ServerParamException.
            manager.registerWallet(registration, new ArrayList<>(), "DE", ConfirmationMethod.NONE);
            fail();
        } catch (ServerParamException expected) {
        }
        String walletId = register();
        assertTrue(store().isUserRegistered());
        // Registration leaves a 16-byte device id in the store.
        assertEquals(16, store().getDeviceId().length);

        manager.unregisterWallet(connection);
        await("ok");
        assertFalse(store().isUserRegistered());
        assertNull(store().getDeviceId());
        assertFalse(server.walletInstanceIds().contains(walletId));
    }

    @Test
    public void addsAndRemovesAppsOnTheServer() throws Exception {
        String walletId = register();
        server.offerApp("card-9", "ADVANT", "SDCARD");
        manager.addApp(connection, "card-9");
        await("ok");
        // Adding the same app again creates a second server entry, and that entry carries the
        // metadata pair.
        manager.addApp(connection, "card-9", Arrays.asList(new Pair<>("colour", "blue")));
        await(() -> Collections.frequency(events, "ok") == 2);
        assertEquals(2, server.apps(walletId).size());
        assertTrue(server.apps(walletId).get(1).metadata.toString().contains("blue"));

        events.clear();
        manager.removeApp(connection, "card-9", 0);
        await("ok");
        assertEquals("REMOVED", server.apps(walletId).get(0).appStatus);

        manager.addApp(connection, "card-unknown");
        await("fail 69900");
    }

    @Test
    public void synchronizeStoresTheServersApps() throws Exception {
        // Synchronizing before any registration throws UserNotRegisteredException.
        try {
            manager.synchronize();
            fail();
        } catch (UserNotRegisteredException expected) {
        }
        String walletId = register();
        // Two apps with qualifiers 0 and 3 on different secure-element types.
        server.deployApp(walletId, "card-1", "MIFARE_CLASSIC", "USIM", 0);
        server.deployApp(walletId, "card-2", "ADVANT", "SDCARD", 3);
        manager.synchronize();
        await("complete");
        assertEquals(Arrays.asList("started", "cardsUpdated", "complete"), events);
        assertEquals(Arrays.asList("card-1/0 MIFARE_CLASSIC USIM DEPLOYED", "card-2/3 ADVANT SDCARD DEPLOYED"), cards());

        // a removed app drops out, a changed one is merged
        events.clear();
        server.apps(walletId).get(0).appStatus = "SUSPENDED";
        manager.removeApp(connection, "card-2", 3);
        await("ok");
        manager.synchronize();
        await("complete");
        assertEquals(Arrays.asList("card-1/0 MIFARE_CLASSIC USIM SUSPENDED"), cards());
        // The request still names card-2 because the device's store held it when the request was
        // built.
        assertTrue(server.lastRequest("SynchDeviceFromWallet").toString().contains("card-2"));

        // a store that could not be read back asks the server for every app again
        events.clear();
        // Flagging the store incompatible makes the next sync send an empty walletApplicationInfo
        // list, and a completed sync clears the flag again.
        store().saveCardStoreIncompatible(true);
        manager.synchronize();
        await("complete");
        assertEquals(0, server.lastRequest("SynchDeviceFromWallet").getAsJsonArray("walletApplicationInfo").size());
        assertFalse(store().isCardStoreIncompatible());
    }

    @Test
    public void bleProfileTakesTheDeviceIdAndConfigParams() throws Exception {
        manager.finalise();
        // With only the BLE profile, registration hands the stored device id to the
        // SettingsManager singleton; the hand-over is polled because it happens asynchronously.
        manager = create(server.getUrl(), ProfileIDs.BLE);
        register();
        await(() -> Arrays.equals(deviceId(), SettingsManager.getInstance().getUniqueDeviceID()));

        // The value reads back through both the manager and its SDK listener, and "all_files"
        // selects the all-files BLE communication mode.
        manager.setConfigParam("fileselectionmode", "all_files");
        assertEquals("all_files", manager.getConfigParam("fileselectionmode"));
        assertEquals("all_files", manager.getSDKListener().getConfigParam("fileselectionmode"));
        await(() -> SettingsManager.getInstance().getBLECommunicationMode() == SettingsManager.BLECommunicationModes.BLECommunicationModeAllFiles);
    }

    private byte[] deviceId() {
        try {
            return store().getDeviceId();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSyncRefusedForWantOfCredentialsRunsOnceTheyAreSet() throws Exception {
        register();
        manager.finalise();
        manager = create(server.getUrl(), ProfileIDs.UICC);
        for (boolean resync : new boolean[] {false, true}) {
            store().saveCardStoreIncompatible(resync);
            try {
                manager.synchronize();
                fail();
            } catch (ServerParamException expected) {
            }
        }
        manager.setUsername("client");
        manager.setPassword("secret");
        manager.synchronize();
        await("complete");
    }

    @Test
    public void seDataForAnElementWithoutItsProfileIsAnswered() throws Exception {
        long operation = server.queueSeData(register(), new byte[] {0, (byte) 0xA4, 4, 0});
        manager.synchronize();
        await(() -> server.seDataResult(operation) != null);
        assertArrayEquals(new byte[] {0}, server.seDataResult(operation));
        await("complete");
    }

    @Test
    public void aBleStartGivesTheElementTheStoredDeviceId() throws Exception {
        // The store keeps the device id from registration, and a BLE-profile manager created
        // afterwards gives it to SettingsManager without registering again.
        register();
        manager.finalise();
        manager = create(server.getUrl(), ProfileIDs.BLE);
        await(() -> Arrays.equals(deviceId(), SettingsManager.getInstance().getUniqueDeviceID()));
    }

    @Test
    public void eachServerReplyIsReportedOnce() throws Exception {
        // Heard records command names and app counts. Replies give: bare NOP becomes "NOP";
        // SYNCHRONISE wrapped in nextOperationResponse becomes "SYNCHRONISE"; the empty reply, the
        // error and the RESTART reply (despite its OK status) each become "fail -1". The
        // applications reply with only a status gives one more "fail -1".
        class Heard implements CommandListener, ApplicationsListener {
            public void onCommand(CommandType type) { events.add(type.name()); }
            public void onApplicationsLoaded(List<WalletApplication> apps) { events.add(apps.size() + " apps"); }
            public void fail(int code, String message) { events.add("fail " + code); }
        }
        // Status fragment shared by every reply that carries one.
        String ok = "\"status\":{\"code\":29000,\"description\":\"OK\"}";
        for (String reply : new String[] {"{\"operation\":\"NOP\"," + ok + "}",
                "{\"nextOperationResponse\":{\"operation\":\"SYNCHRONISE\"," + ok + "},\"server\":{\"version\":\"2\"}}",
                "{}", "{\"error\":\"Service unavailable\"}", "{\"nextOperationResponse\":{\"operation\":\"RESTART\"," + ok + "}}"}) {
            new OperationTypeResponseHandler(new Heard()).handleResponse(new JSONObject(reply));
        }
        new WalletApplicationsResponseHandler(new Heard()).handleResponse(new JSONObject("{\"synchDeviceFromWalletResponse\":{" + ok + "}}"));
        assertEquals(Arrays.asList("NOP", "SYNCHRONISE", "fail -1", "fail -1", "fail -1", "fail -1"), events);
    }
}
