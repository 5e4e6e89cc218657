/*
 * Driver-level error; the controller catches it before BleDriverException and raises
 * ProjectStateException.
 */
package com.telmerex.ble.core;

public class ProjectWrongStateException  extends BleDriverException {

    public ProjectWrongStateException(final String message) {
        super(message);
    }
}
