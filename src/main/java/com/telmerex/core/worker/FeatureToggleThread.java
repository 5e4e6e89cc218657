package com.telmerex.core.worker;

import com.calrolix.lokplatform.Platform;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.wallet.Wallet;

/**
 * Toggles a feature in the Platform applet.
 */
public final class FeatureToggleThread extends Thread {

    private boolean enabled;

    /**
     * Instantiates a new Platform feature toggle thread.
     *
     * @param enabled enables (true) or disables (false) the feature
     */
    public FeatureToggleThread(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Platform.init() runs on every call before the wallet is read; when the wallet is disabled
     * the toggle is skipped silently, and connection errors are also discarded without a callback.
     */
    public final void run() {
        try {
            Platform.init();
            final Wallet wallet = Platform.getWallet();
            if (wallet.isEnabled()) {
                // The same fixed AID is always passed; only the enabled flag varies between calls.
                wallet.authorizeOpenTicketFeature("A00000035700FF", enabled);
            }
        } catch (SeConnectionException e) {
            // Nothing to do here
        }
    }
}
