package com.telmerex.ble.core;

/**
 * Thrown when no service matches the given UUID; this is a BleException2.
 */
public class ProjectNotFoundException  extends BleException2 {
    public ProjectNotFoundException(final String message) {
        super(message);
    }
}
