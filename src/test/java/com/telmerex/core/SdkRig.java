/*
 * Builds the SDK on a Robolectric context against a WalletServer and serves as every listener the
 * SDK takes, turning each callback into a string in heard. Tests wait for those strings through
 * await, which polls while advancing the main looper so work posted there can run. The order is:
 * construct (which already calls start), register, then deploy or other SDK calls, and stop at the
 * end. start may be called again after sdk.finalise to mimic a restart.
 */
package com.telmerex.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.core.api.IDConnectFactory;
import com.elrevia.core.api.IDConnectManager;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.PushTypes;
import com.elrevia.sdk.listeners.BLEListener;
import com.elrevia.sdk.listeners.RegistrationListener;
import com.elrevia.sdk.listeners.SeUIListener;
import com.elrevia.sdk.listeners.SynchroniseListener;
import com.elrevia.standin.WalletServer;
import com.telmerex.core.storage.WalletAppStorage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The SDK on a phone (a Context or an Activity) with a wallet registered at the wallet-server stand-in; what its listeners hear. */
public final class SdkRig implements BLEListener, SeUIListener, SynchroniseListener, RegistrationListener {
    /**
     * Synchronized so callbacks and the test thread's await conditions can touch it at once;
     * entries stay until a helper or test clears them.
     */
    public final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    public final WalletServer server;
    private final Context context;
    private final List<ProfileIDs> profiles;
    public IDConnectManager sdk;
    /**
     * Set by register; deploy needs it, so register must come first.
     */
    public String walletInstanceId;

    public SdkRig(Context context, ProfileIDs... profiles) throws Exception {
        this.context = context;
        this.profiles = Arrays.asList(profiles);
        // The credentials match those start() gives the SDK.
        server = new WalletServer(0, "client", "secret");
        start();
    }

    /** Registers the wallet (its code comes back at once: ConfirmationMethod NONE). */
    public void register() throws Exception {
        sdk.registerWallet(this, new ArrayList<>(), "wallet", ConfirmationMethod.NONE);
        await(() -> heard.contains("registered"));
        // The server is new with this rig, so its first wallet instance is the one just
        // registered.
        walletInstanceId = server.walletInstanceIds().get(0);
        sdk.completeRegistration(this, server.registrationCode(walletInstanceId));
        // heard is not cleared between the two steps, so completion shows as a second "registered"
        // entry: the last index lies after the first only when there are at least two.
        await(() -> heard.contains("registered") && heard.lastIndexOf("registered") > heard.indexOf("registered"));
    }

    /** (Re)starts the SDK, as the host program does at each start. */
    public IDConnectManager start() throws SeConnectionException {
        // Each call makes a new manager and replaces sdk, passing the rig as listener in three
        // places plus the profile list.
        sdk = IDConnectFactory.createIDConnectManager(context, this, "wallet", server.getUrl(), PushTypes.GCM, profiles, this, this);
        sdk.setUsername("client");
        sdk.setPassword("secret");
        return sdk;
    }

    /** The server deploys the apps ({id, technology, SE type}…), and the SDK synchronises them into its store. */
    public void deploy(String... apps) throws Exception {
        // Six arguments give i = 0 and 3, so two apps; a count that is not a multiple of three
        // runs past the array and throws.
        for (int i = 0; i < apps.length; i += 3) {
            server.deployApp(walletInstanceId, apps[i], apps[i + 1], apps[i + 2], 0);
        }
        // Cleared before synchronize so the wait sees a cardsUpdated from this sync, not an
        // earlier one.
        heard.clear();
        sdk.synchronize();
        await(() -> heard.contains("cardsUpdated"));
    }

    public List<ProfileIDs> technologies() throws Exception {
        List<ProfileIDs> found = new ArrayList<>();
        sdk.requestAvailableTechnologies(t -> {
            found.addAll(t);
            heard.add("technologies");
        });
        await(() -> heard.contains("technologies"));
        // Removes the marker's first occurrence so a later call waits for its own callback.
        heard.remove("technologies");
        return found;
    }

    public WalletAppStorage store() {
        // Goes through the controller singleton, not sdk, so it throws NullPointerException once
        // no controller exists.
        return SdkController.getInstance().getPersistentStore();
    }

    public void stop() throws Exception {
        if (sdk != null) {
            // Finalises the SDK before stopping the server it talks to.
            sdk.finalise();
        }
        server.stop();
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void await(Condition condition) throws Exception {
        // At most 500 rounds: up to 5 s of real sleep and 50 s of looper time, since each round
        // moves the main looper's clock on by 100 ms so delayed work runs.
        for (int i = 0; i < 500 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more after the loop, so one met on the last round passes
        // and one never met fails with an AssertionError.
        assertTrue(condition.holds());
    }

    public interface Condition {
        /**
         * Declared to throw so conditions can call store or SDK methods with checked exceptions; a
         * throw propagates out of await.
         */
        boolean holds() throws Exception;
    }

    @Override public void success() { heard.add("ble ok"); }
    @Override public void failure(SeConnectionException cause) { heard.add("ble failed"); }
    @Override public void onReceiveMessageFromReader(int type, byte[] data) { heard.add("reader " + type + " " + new String(data)); }
    /**
     * Records nothing, so no test can wait for a sync to start.
     */
    @Override public void synchronisationStarted() { }
    @Override public void synchronisationComplete() { heard.add("syncComplete"); }
    @Override public void cardsUpdated() { heard.add("cardsUpdated"); }
    @Override public void synchronisationFailed(int code, String message) { heard.add("syncFailed " + code); }
    /**
     * The registration result; register waits on the "registered" entries this adds.
     */
    @Override public void success(boolean state, String response) { heard.add(state ? "registered" : "not registered"); }
    @Override public void fail(int code, String desc) { heard.add("fail " + code + " " + desc); }
}
