/*
 * Switches the contactless side of a secure element on or off by starting a background worker. The
 * kind of worker depends on the element's type. Activation and both deactivation calls differ only
 * in the flag passed on, and none waits for the worker to finish.
 */
package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.SdkController;
import com.telmerex.core.worker.ContactlessEnableThread;
import com.telmerex.core.worker.FeatureToggleThread;

public final class AdvantTechnology extends com.calrolix.secureelement.AppletConnection implements TechnologyControl {

    private  com.calrolix.secureelement.SecureElement element;
    private SdkController callback;

    public AdvantTechnology(com.calrolix.secureelement.SecureElement e, String aid, SdkController callback) {
        super(e, aid);
        this.element = e;
        this.callback = callback;
    }

    private void startSession(boolean activation) throws SeConnectionException {
        // Type 0 starts a feature-toggle worker that is not given the element; any other type
        // starts a worker that acts on the element itself.
        if (element.getType() == 0) {
            new FeatureToggleThread(activation).start();
        } else {
            new ContactlessEnableThread(element, activation).start();
        }
    }

    @Override
    public final void activate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        startSession(true);
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier) throws SeConnectionException {
        startSession(false);
    }

    @Override
    public final void deactivateAll() throws SeConnectionException {
        startSession(false);
    }
}
