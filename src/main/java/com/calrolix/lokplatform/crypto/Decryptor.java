/*
 * Contract for turning raw key bytes into a ready DesCipher.
 */
package com.calrolix.lokplatform.crypto;

public interface Decryptor {

    DesCipher create(byte[] key) throws CryptoException;
}
