/*
 * Runs one APDU exchange off the calling thread. run opens the secure element with a null
 * argument, exchanges the stored bytes and hands the raw response to onData. An
 * SeConnectionException from either open or exchange goes to onFailure instead.
 */
package com.telmerex.core.worker;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.core.callback.DataCallback;

/**
 * Transports APDUs through the SecureElement and returns the response with the apdu exchange
 * callback.
 */
public final class ByteExchangeThread extends Thread {

    private byte[] apdu;
    private SecureElement secureElement;
    private DataCallback exchangeCallback;

    public ByteExchangeThread(byte[] apdu, SecureElement secureElement, DataCallback exchangeCallback) {
        this.apdu = apdu;
        this.secureElement = secureElement;
        this.exchangeCallback = exchangeCallback;
    }

    public final void run() {
        try {
            secureElement.open(null);
            // The response is passed on exactly as exchange returns it, with no null or status
            // check.
            exchangeCallback.onData(secureElement.exchange(null, apdu));
        } catch (SeConnectionException exception) {
            exchangeCallback.onFailure(exception);
        }
    }
}
