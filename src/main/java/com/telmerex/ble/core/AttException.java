package com.telmerex.ble.core;

/**
 * Exception carrying an error defined in the ATT specification
 */
public class AttException extends BleDriverException {

    /**
     * Null when the exception was built from a message or a cause; callers that read getError must
     * only catch ones built from an error code.
     */
    private BleTypes.AttErrorCode error;

    public AttException(BleTypes.AttErrorCode err) {
        super("ATT Error:" + err.toString());
        error = err;
    }
    public AttException(String msg) { super(msg);}
    public AttException(Throwable t) { super(t); }

    /**
     * Returns the ATT error
     * @return ATT Error
     */
    public BleTypes.AttErrorCode getError() {
        return error;
    }
}
