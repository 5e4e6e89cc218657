/*
 * Builds keyed DesCipher objects, reachable through a lazily created shared instance or a new one.
 */
package com.calrolix.lokplatform.crypto;

public final class DecryptorFactory implements Decryptor {

	/** The instance. */
	private static DecryptorFactory instance = null;
	
	public static Decryptor getInstance() {
		if (instance == null) {
			instance = new DecryptorFactory();
		}
		return instance;
	}

	public DecryptorFactory() {
		// nothing to do
	}

	@Override
	public final DesCipher create(byte[] key) throws CryptoException {
		// The byte argument is ignored; the cipher is fixed to DES/CBC/NoPadding, and setKey keeps
		// the first 8 key bytes.
		DesCipher cipher = new DesCipher((byte) 0);
		cipher.setKey(key);
		return cipher;
	}
}
