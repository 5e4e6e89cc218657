// Stand-in for the SIMalliance Open Mobile API's service (SEEK for Android) on the phone: its
// secure element readers are a SIM ("SIM1") and an embedded SE ("eSE1"), each with a chip
// (com.calrolix.standin.CardStandIn). The service connects at once and calls back.
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {
    /** The phone's readers */
    public static final Reader[] READERS = { new Reader("SIM1"), new Reader("eSE1") };
    private boolean connected;

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    public SEService(Context context, CallBack callBack) {
        connected = true;
        // Calls back inside the constructor; the real service connects later, asynchronously.
        callBack.serviceConnected(this);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("Service not connected");
        }
        return READERS.clone();
    }

    public synchronized void shutdown() {
        if (connected) {
            for (Reader reader : READERS) {
                reader.closeSessions();
            }
            connected = false;
        }
    }
}
