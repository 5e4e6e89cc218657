package com.telmerex.ble.core;

/**
 * This exception is thrown by the Ble Lib controller on errors.
 */
public class BleException extends Exception {

    /**
     * @param message the value of the message.
     */
    public BleException(final String message) {

        super(message);
    }

    /**
     * @param message the value of the message.
     * @param throwable the value of the throwable.
     */
    public BleException(final String message,
            final Throwable throwable) {

        super(message, throwable);
    }

    /**
     * @param throwable the value of the throwable.
     */
    public BleException(final Throwable throwable) {

        super(throwable);
    }
}
