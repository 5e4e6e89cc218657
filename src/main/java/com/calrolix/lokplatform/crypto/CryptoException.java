package com.calrolix.lokplatform.crypto;

/**
 * Checked exception for cipher setup or decryption failures.
 */
public final class CryptoException extends Exception {

    public CryptoException() {
        super();
    }

    /**
     * Constructor
     * @param message an exception message
     */
    public CryptoException(String message) {
        super(message);
    }
}
