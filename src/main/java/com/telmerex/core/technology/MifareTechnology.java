/*
 * Starts activation or deactivation of a service object on a secure element through a background
 * worker and relays the outcome to a BLE listener. activate and deactivate pass the wallet
 * customer application id as the service object id and ignore the qualifier. Calls return once the
 * worker is started.
 */
package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.SdkController;
import com.telmerex.core.callback.ResultCallback;
import com.telmerex.core.worker.ServiceObjectActivationThread;

public final  class MifareTechnology extends com.calrolix.secureelement.AppletConnection implements TechnologyControl {

    private  com.calrolix.secureelement.SecureElement element;
    private SdkController callback;
    private BLEListener listener;

    public MifareTechnology(com.calrolix.secureelement.SecureElement e, String aid, BLEListener listener, SdkController callback) {
        super(e, aid);
        this.element = e;
        this.listener = listener;
        this.callback = callback;
    }

    private void startSession(String soid, boolean activation) throws SeConnectionException {

        try {
            // The worker thread reports its result through this callback to the listener.
            ResultCallback resultCallback = new ResultCallback() {
                @Override
                public void onSuccess() {
                    listener.success();
                }

                @Override
                public void onFailure(Exception error) {
                    // Every failure is rewrapped as a new SeConnectionException carrying the
                    // message; the command APDU is kept only when the original was already an
                    // SeConnectionException.
                    if (error instanceof SeConnectionException) {
                        listener.failure(new SeConnectionException((((SeConnectionException) error).getCommandApdu()),
                            error.getMessage()));
                    } else {
                        listener.failure(new SeConnectionException(null, error.getMessage()));
                    }

                }
            };
            new ServiceObjectActivationThread(this,
                resultCallback, element, soid, activation).start();
        } catch (SeConnectionException e1) {
            // Rethrown unchanged, so an SeConnectionException from creating or starting the worker
            // reaches the caller as is.
            throw e1;
        }
    }

    @Override
    public final void activate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        startSession(walletCustomerAppId, true);
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        startSession(walletCustomerAppId, false);
    }

    @Override
    public final void deactivateAll() throws SeConnectionException {
        // Differs from deactivate only in passing null as the service object id.
        startSession(null, false);
    }
}
