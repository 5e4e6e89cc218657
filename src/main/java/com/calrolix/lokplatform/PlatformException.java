package com.calrolix.lokplatform;

/**
 * Raised when the platform or one of its secure elements can't be had.
 */
@SuppressWarnings("serial")
public class PlatformException extends RuntimeException {

    /**
     * Unchecked, so callers need not catch it even where a method declares it.
     */
    public PlatformException(String message) {
        super(message);
    }
}
