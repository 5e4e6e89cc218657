package com.calrolix.lokplatform.license;

/**
 * Unchecked, so callers of init and hasFeature need not declare it.
 */
public final class LicenseException extends RuntimeException {

    public LicenseException() {
        super();
    }

    /**
     * Constructor.
     * @param message is the message of the exception.
     */
    public LicenseException(String message) {
        super(message);
    }
}
