/*
 * Builds the TechnologyControl matching a Technologies value and also serves as the ResultCallback
 * that BleTechnology.send hands to its worker. In that second role it forwards the worker's
 * success to the BLE listener and turns any failure into an SeConnectionException before passing
 * it on.
 */
package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.params.Technologies;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.SdkController;
import com.telmerex.core.callback.ResultCallback;

public final class TechnologyFactory implements ResultCallback {

    private BleTechnology bleTechnology;

    /**
     * Package-private, so instances are made only within this package, such as one per send call
     * in BleTechnology.
     */
    TechnologyFactory(BleTechnology bleTechnology) {
        this.bleTechnology = bleTechnology;
    }

    /**
     * Creates an instance of the given technology
     * @param name name
     * @param e SecureElement handle
     * @param listener BLE listener
     * @return technology
     */
    public static TechnologyControl create(Technologies name, com.calrolix.secureelement.SecureElement e, BLEListener listener, SdkController callback) {
        TechnologyControl technology;
        switch (name) {
            case ADVANT:
                technology = new AdvantTechnology(e, "A00000035700FF", callback);
                break;
            case BLE:
                technology = new BleTechnology(e, listener, callback);
                break;
            // Both Mifare values build the same class with the same AID.
            case MIFARE_CLASSIC:
                technology = new MifareTechnology(e, "A0000003964D6634", listener, callback);
                break;
            case MIFARE_DESIRE:
                technology = new MifareTechnology(e, "A0000003964D6634", listener, callback);
                break;
            default:
                // Values without a case yield null, so callers must check the result before use.
                technology = null;
        }
        return technology;
    }

    @Override
    public void onSuccess() {
        bleTechnology.listener.success();
    }

    @Override
    public void onFailure(Exception error) {
        SeConnectionException exception;
        if (error instanceof SeConnectionException) {
            // The command APDU is carried over only from an SeConnectionException; other errors
            // keep just their message.
            exception = new SeConnectionException((((SeConnectionException) error).getCommandApdu()),
                error.getMessage());
        } else {
            exception = new SeConnectionException(null, error.getMessage());
        }
        bleTechnology.listener.failure(exception);
    }
}
