/*
 * Checked exception that addProject catches and rethrows as a ProjectCreationException.
 */
package com.telmerex.ble.core;

public class ProjectAlreadyExistsException extends Exception {

    public ProjectAlreadyExistsException(final String message) {
        super(message);
    }
}
