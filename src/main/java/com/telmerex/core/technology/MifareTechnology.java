package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.SdkController;
import com.telmerex.core.callback.ResultCallback;
import com.telmerex.core.worker.ServiceObjectActivationThread;

public final  class MifareTechnology extends com.calrolix.e.b.a implements TechnologyControl {

    private  com.calrolix.secureelement.SecureElement element;
    private SdkController callback;

    public MifareTechnology(com.calrolix.secureelement.SecureElement e, String aid, SdkController callback) {
        super(e, aid);
        this.element = e;
        this.callback = callback;
    }

    private void startSession(String soid, boolean activation) throws SeConnectionException {

        try {
            // The callback's exception is thrown on the worker thread, so the surrounding catch
            // never sees it.
            ResultCallback callback1 = new ResultCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Exception error) {
                    if (error instanceof SeConnectionException) {
                        throw new SeConnectionException((((SeConnectionException) error).getCommandApdu()),
                            error.getMessage());
                    } else {
                        throw new SeConnectionException(null, error.getMessage());
                    }

                }
            };
            com.calrolix.secureelement.SecureElement element1 = element;
            new ServiceObjectActivationThread(this,
                callback1, element1, soid, activation).start();
        } catch (SeConnectionException e1) {
            throw e1;
        }
    }

    @Override
    public final void activate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        // The wallet customer application id is passed on as the SOID; the qualifier is ignored.
        startSession(walletCustomerAppId, true);
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        startSession(walletCustomerAppId, false);
    }

    @Override
    public final void deactivateAll() throws SeConnectionException {
        // A null SOID with activation false stands for deactivating all.
        startSession(null, false);
    }
}
