/*
 * Checked exception for store access failures, with an optional message.
 */
package com.calrolix.lokplatform.persistence;

public class PersistentStoreException extends Exception {

    PersistentStoreException() {
        super();
    }

    public PersistentStoreException(String message) {
        super(message);
    }
}
