package com.telmerex.ble.cryptolib.lib;

/**
 * Crypto algorithms known to the crypto lib.
 */
public enum CryptoAlgorithm {

	/** Defines AES 128 */
	eAlgo_AES128(0),
	
	/** Defines AES 256 */
	eAlgo_AES256(1);

    /**
     * Instantiates a new crypto algorithm.
     *
     * @param code the code
     */
    CryptoAlgorithm(int code) {
        // The code drives toString; only 0 and 1 have names.
        this.code = code;
    }

    /** The code of the algorithm. */
    private int code;

    @Override
    public final String toString() {
        switch (this.code) {
        case 0:
            return "AES 128";
        case 1:
            return "AES 256";

        default:
            return "Unknown Algorithm";
        }
    }
}
