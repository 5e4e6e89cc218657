/*
 * Switches the secure element's contactless interface on or off from a worker thread, using the
 * flag fixed at construction.
 */
package com.telmerex.core.worker;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;

/**
 * Toggles the hardware capabilties for contactless technologies.
 */
public final class ContactlessEnableThread extends Thread {

    private SecureElement secureElement;
    private boolean contactlessEnabled;

    public ContactlessEnableThread(final SecureElement secureElement, final boolean contactlessEnabled) {
        this.secureElement = secureElement;
        this.contactlessEnabled = contactlessEnabled;
    }

    public final void run() {
        try {
            // A failed switch ends silently, and there is no callback, so the caller cannot learn
            // whether the interface state changed.
            secureElement.enableContactlessInterface(contactlessEnabled);
        } catch (SeConnectionException e) {
            // Nothing
        }
    }
}
