package com.telmerex.ble.core;

/**
 * Thrown when the service is not in a state that allows the operation.
 */
public class ProjectWrongStateException  extends BleException2 {

    public ProjectWrongStateException(final String message) {
        super(message);
    }
}
