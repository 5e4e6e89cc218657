package com.telmerex.ble.core;

import android.os.Handler;

/**
 * Creates a Handler on the thread that first requests the instance.
 */
public final class BleHandlerSingleton {

    private static BleHandlerSingleton instance;

    protected BleHandlerSingleton() {

        // The Handler binds to the calling thread's Looper and throws if that thread has none.
        new Handler();
    }

    /**
     * Synchronized so that only one instance, and therefore one Handler, is ever created.
     */
    public static synchronized BleHandlerSingleton getInstance() {
        if (null == instance) {
            instance = new BleHandlerSingleton();
        }
        return instance;
    }
}
