/*
 * Driver-level error; catching it before BleDriverException lets the controller raise
 * ProjectLookupException.
 */
package com.telmerex.ble.core;

public class ProjectNotFoundException  extends BleDriverException {
    public ProjectNotFoundException(final String message) {
        super(message);
    }
}
