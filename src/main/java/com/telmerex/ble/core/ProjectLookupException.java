/*
 * BleException that removeProject, startProject and stopProject throw for a
 * ProjectNotFoundException.
 */
package com.telmerex.ble.core;

public class ProjectLookupException extends BleException {

    public ProjectLookupException(final String message, final Throwable throwable) {

        super(message, throwable);
    }
}
