package com.telmerex.ble.cryptolib.lib;

/**
 * This class is thrown when an error occurs.
 * 
 */
public final class CryptoException extends Exception {
	
	/**
	 * Instantiates a new crypto exception.
	 * 
	 * @param message
	 *            the message
	 */
	public CryptoException(String message) {
		// Checked exception used for all failures reported by the crypto lib.
		super(message);
	}
	
    /**
     * Instantiates a new crypto exception.
     * 
     * @param message
     *            the message
     * @param cause
     *            the cause
     */
    public CryptoException(String message, Throwable cause) {
        // The cause keeps the underlying JCE exception for diagnosis.
        super(message, cause);
    }
}
