/*
 * Checked exception that addProject wraps in a BleException saying "Failed to add service".
 */
package com.telmerex.ble.core;

public class ServiceAddException extends Exception {

    public ServiceAddException(final String message) {
        super(message);
    }
}
