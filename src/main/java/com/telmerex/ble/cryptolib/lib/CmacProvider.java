/*
 * Makes the CMAC engine in CmacAes128Impl available to Mac.getInstance under the algorithm name
 * "CmacAes128".
 */
package com.telmerex.ble.cryptolib.lib;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/** Provides AES128-CMAC algorithm.
 *
 * Usage: Mac.getInstance("CmacAes128", new CmacProvider());
 */
public final class CmacProvider extends Provider {
    /**
     * Default ctor.
     */
    public CmacProvider() {
        super("CmacAes128", 1.0, "CMAC AES128 provider implementing CMAC with AES128");
        // A final local lets the anonymous action reach this provider.
        final CmacProvider provider = this;
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            @Override
            public final Object run() {
                // The JCA looks up the "Mac." entry by algorithm name and creates the named class
                // by reflection.
                provider.put("Mac.CmacAes128", "com.telmerex.ble.cryptolib.lib.CmacAes128Impl");
                return null;
            }
        });
    }
}
