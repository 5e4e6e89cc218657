package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;

import com.calrolix.apdu.SimulatedSeConnection;
import com.calrolix.card.DeviceFidelityConnection;
import com.calrolix.lokplatform.crypto.Decryptor;
import com.calrolix.lokplatform.crypto.DecryptorFactory;
import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.seeksecureelement.SeekSecureElement;
import com.calrolix.wallet.Wallet;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform: its settings, record store, secure elements and wallet. It is built by
 * {@link PlatformBuilder#build(String, Activity, Context)} under the license and stands until
 * {@link #release()}.
 */
public final class Platform {

    /**
     * Package-private so PlatformBuilder can set it under the class lock; isCurrent() compares
     * against it by identity.
     */
    static Platform instance = null;
    /**
     * Static and cleared by release(), so init() after a rebuild binds a new wallet to the new
     * platform.
     */
    private static Wallet wallet = null;

    private final Activity activity;
    private final Context context;
    private PersistentStore persistentStore;
    private final Map<Integer, SecureElement> elements = new HashMap<Integer, SecureElement>();

    Platform(Activity activity, Context context) {
        this.activity = activity;
        // Without a Context the Activity serves as one; with both null, the store and element
        // constructors get null.
        this.context = (context != null) ? context : activity;
    }

    /**
     * @throws PlatformException the platform has not been built
     */
    public static synchronized Platform getInstance() throws PlatformException {
        if (instance == null) {
            throw new PlatformException("The platform has not been built.");
        }
        return instance;
    }

    /**
     * Makes the wallet of the platform.
     * @throws PlatformException the platform has not been built
     */
    public static synchronized void init() throws PlatformException {
        Platform platform = getInstance();
        // Only the first call makes the wallet; later calls keep it until release() clears it.
        if (wallet == null) {
            wallet = new Wallet(platform);
        }
    }

    /** @return the wallet made by {@link #init()} */
    public static synchronized Wallet getWallet() {
        // Null before init() and after release().
        return wallet;
    }

    /** @return whether this platform stands (built and not yet ended by {@link #release()}) */
    public final boolean isCurrent() {
        // False after release() and after a later build replaced this platform.
        return instance == this;
    }

    /** @return the decryptor of the license */
    public final Decryptor getSettings() {
        return DecryptorFactory.getInstance();
    }

    public final synchronized PersistentStore getPersistentStore() {
        if (persistentStore == null) {
            persistentStore = new PersistentStore(context);
        }
        return persistentStore;
    }

    /**
     * Opens the secure element of the given type: 0 the UICC and 1 the embedded SE (through the
     * Open Mobile API), 2 the microSD, 3 the simulated element. Each is opened once and kept until
     * {@link #release()}.
     * @throws PlatformException no such element here
     */
    public final synchronized SecureElement getSecureElement(int id) throws PlatformException {
        SecureElement element = elements.get(id);
        if (element == null) {
            switch (id) {
                case 0:
                case 1:
                    element = new SeekSecureElement(context, id);
                    break;
                case 2:
                    // A platform built on a Context alone can't open the microSD.
                    if (activity == null) {
                        throw new PlatformException("The microSD needs an Activity.");
                    }
                    element = new DeviceFidelityConnection(activity);
                    break;
                case 3:
                    element = new SimulatedSeConnection();
                    break;
                default:
                    throw new PlatformException("No secure element of type " + id + ".");
            }
            // Only elements that were made are cached; a throwing constructor leaves the id free
            // for another try.
            elements.put(id, element);
        }
        return element;
    }

    /**
     * Releases the secure elements and disposes the license: the platform can then be built again.
     */
    public final void release() {
        // The elements are released under this platform's lock and the license under the class
        // lock; the two locks are never held at once.
        synchronized (this) {
            for (SecureElement element : elements.values()) {
                element.release();
            }
            elements.clear();
        }
        synchronized (Platform.class) {
            // Releasing an older platform leaves the license and wallet of the one built since
            // untouched.
            if (instance == this) {
                License.dispose();
                instance = null;
                wallet = null;
            }
        }
    }
}
