package com.elrevia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplication;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.server.listeners.ConnectionListener;
import com.elrevia.standin.WalletServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * A host app's part in using the wallet SDK, against the wallet-server stand-in, printing each
 * result. Run with: mvn -q test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Written by listener callbacks and read by the polling loop, hence volatile.
     */
    private volatile String result;

    private final SynchroniseListener sync = new SynchroniseListener() {
        // Only completion or failure sets result; started and cardsUpdated just print, so answer()
        // does not return before the sync has finished.
        public void synchronisationStarted() { System.out.println("sync started"); }
        public void cardsUpdated() { System.out.println("cards updated"); }
        public void synchronisationComplete() { result = "sync complete"; }
        public void synchronisationFailed(int code, String message) { result = "sync failed " + code; }
    };
    private final RegistrationListener registration = new RegistrationListener() {
        // On success the result is "ok " followed by the code, which run() strips with
        // substring(3).
        public void success(boolean state, String code) { result = state ? "ok " + code : "refused"; }
        public void fail(int code, String message) { result = "failed " + code + " " + message; }
    };
    private final ConnectionListener connection = new ConnectionListener() {
        public void success() { result = "ok"; }
        public void fail(int code, String message) { result = "failed " + code + " " + message; }
    };

    /** The SDK answers on the main thread: let it run until the listener has spoken. */
    private String answer(String step) throws InterruptedException {
        // At most 600 rounds: about 6 s of wall time and 60 s of main-looper time. If no listener
        // has answered by then, null is printed and returned.
        for (int i = 0; i < 600 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println(step + ": " + result);
        String answer = result;
        // Reset so the next step waits for its own answer, not this one.
        result = null;
        return answer;
    }

    @Test
    public void run() throws Exception {
        WalletServer server = new WalletServer(0, "host-app", "host-secret");
        // Offered before any wallet exists, so addApp can later request it.
        server.offerApp("transit-card", "MIFARE_CLASSIC", "USIM");
        Application app = RuntimeEnvironment.getApplication();
        // the phone: Bluetooth LE on, for the BLE profile
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setState(BluetoothAdapter.STATE_ON);
        BLEListener ble = new BLEListener() {
            public void success() { System.out.println("card state changed"); }
            public void failure(SeConnectionException cause) { System.out.println("card state failed: " + cause); }
        };

        IDConnectManager sdk = IDConnectFactory.createIDConnectManager(app, sync, "example-wallet", server.getUrl(),
                PushTypes.GCM, Arrays.asList(ProfileIDs.UICC, ProfileIDs.BLE), ble, (type, data) -> System.out.println("reader says " + type));
        System.out.println("SDK " + sdk.getSKDVersion() + " created");
        sdk.setServerURL(server.getUrl());
        sdk.setUsername("host-app");
        sdk.setPassword("host-secret");

        sdk.registerWallet(registration, Arrays.asList(new Property("model", "example")), "DE", ConfirmationMethod.NONE);
        // Drops the "ok " prefix to leave the registration code.
        String code = answer("registerWallet").substring(3);
        sdk.completeRegistration(registration, code);
        answer("completeRegistration");
        sdk.addApp(connection, "transit-card");
        answer("addApp");
        sdk.synchronize();
        answer("synchronize");
        for (WalletApplication card : sdk.getAllCards()) {
            System.out.println("card " + card.getWalletAppId() + "/" + card.getQualifier() + " " + card.getTechnologyName()
                    + " on " + card.getSeType() + ", " + card.getAppStatus());
        }
        sdk.setConfigParam("rssi", "-60");
        System.out.println("config rssi: " + sdk.getConfigParam("rssi"));
        // The card was added once, so its qualifier is 0.
        sdk.removeApp(connection, "transit-card", 0);
        answer("removeApp");
        sdk.unregisterWallet(connection);
        answer("unregisterWallet");
        // Finalised before the server stops, while the SDK can still reach it.
        sdk.finalise();
        System.out.println("SDK finalised");
        server.stop();
    }
}
