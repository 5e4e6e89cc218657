/*
 * BleException subtype thrown by addProject when the project already exists.
 */
package com.telmerex.ble.core;

public class ProjectCreationException extends BleException {

    public ProjectCreationException(final String message, final Throwable throwable) {

        super(message, throwable);
    }
}
