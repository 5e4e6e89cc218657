/*
 * BleException that removeProject, startProject and stopProject throw for a
 * ProjectWrongStateException.
 */
package com.telmerex.ble.core;

public class ProjectStateException extends BleException {

    public ProjectStateException(final String message, final Throwable throwable) {

        super(message, throwable);
    }
}
