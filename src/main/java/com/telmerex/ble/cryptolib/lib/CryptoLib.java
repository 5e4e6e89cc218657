package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Class CryptoLib.
 */
public final class CryptoLib {
	
	/**
	 * Instantiates a new crypto lib.
	 * 
	 * @throws CryptoException
	 *             if the ciphers or the CMAC engine cannot be created
	 */
	public CryptoLib() throws CryptoException {
  
		// Cipher and MAC instances are created once and reinitialised per call, so one CryptoLib
		// must not be used from several threads at once.
		try {
			ecbCipher = Cipher.getInstance("AES/ECB/NoPadding");
			cbcCipher = Cipher.getInstance("AES/CBC/NoPadding");
			// Uses the in-package CmacProvider rather than an installed provider.
			cmac = Mac.getInstance("CmacAes128", new CmacProvider()); 
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("Error during Crypto Lib init", e);
		} catch (NoSuchPaddingException e) {
			throw new CryptoException("Error during Crypto Lib init", e);
		} catch (Exception e) {
			throw new CryptoException("Error during Crypto Lib init", e);
		}

		// Logging is switched off for the shared CryptoLog instance, affecting all users.
		this.log.setEnabled(false);
	}	

	/**
	 * Inits the CMAC.
	 * 
	 * @param key
	 *            the new CMAC key
	 * @param initVector
	 *            the init vector
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 */
	private void initCmac(SecretKeySpec key, IvParameterSpec initVector) throws InvalidKeyException, InvalidAlgorithmParameterException{
		cmac.init(key, initVector);
	}
	
	/**
	 * Check algorithm.
	 * 
	 * @param algorithm
	 *            the algorithm
	 * @param length
	 *            the length
	 * @return true, if successful
	 * @throws CryptoException
	 *             the crypto exception
	 */
	private static boolean checkAlgorithm(CryptoAlgorithm algorithm, int length)
			throws CryptoException {
		// AES-128 input must be a non-zero multiple of 16 bytes, e.g. 32 passes, 20 or 0 throw.
		switch (algorithm) {
			case eAlgo_AES128:
				if ((length & 0xF) != 0)
					throw new CryptoException("Data is not block aligned");
				else if (length < 16)
					throw new CryptoException("Be at least as large as the minimum block size");
				break;
			case eAlgo_AES256:
				// AES-256 is rejected outright; any other value passes unchecked.
				throw new CryptoException("Not supported Algorithm");
	
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Generates random byte array.
	 * 
	 * @param length
	 *            Length of byte array
	 * @return random byte array
	 * @throws CryptoException
	 *             if length equals 0 or the random generator fails
	 */
	public static byte[] generateRandom(int length) throws CryptoException {
		// Only zero is rejected here; a negative length fails in the array allocation.
		if (length == 0)
			throw new CryptoException("Wrong length");
		byte[] b = new byte[length];
		try {
			random.nextBytes(b);
		} catch (Exception e) {
			throw new CryptoException("Error during random generator", e);
		}
		return b;
	}

	/**
	 * Creates a filled byte array.
	 * 
	 * @param length
	 *            the length
	 * @param value
	 *            the value
	 * @return byte array
	 */
	public static byte[] filledArray(int length, byte value) {
		byte[] array = new byte[length];
		for (int i = 0; i < length; i++)
			array[i] = value;
		return array;
	}

	/**
	 * XORs two 16 byte blocks in place into the first one.
	 * 
	 * @param a
	 *            the first block, receives the result
	 * @param b
	 *            the second block
	 * @return the first block, or an empty array if the lengths do not fit
	 */
	public static final byte[] xorBlock(byte[] a, byte[] b) {
		// Mismatched or non-16 lengths return an empty array instead of throwing, and the first
		// block is left unchanged.
		if (a.length != b.length) {
			return new byte[0];
		}
		
		if (a.length != 16) {
			return new byte[0];
		}
		
		// Result is written into a, so the caller's first array is modified.
		a[0] ^= b[0];
		a[1] ^= b[1];
		a[2] ^= b[2];
		a[3] ^= b[3];
		a[4] ^= b[4];
		a[5] ^= b[5];
		a[6] ^= b[6];
		a[7] ^= b[7];
		a[8] ^= b[8];
		a[9] ^= b[9];
		a[10] ^= b[10];
		a[11] ^= b[11];
		a[12] ^= b[12];
		a[13] ^= b[13];
		a[14] ^= b[14];
		a[15] ^= b[15];
		return a;
	}

	/**
	 * Initialize crypto lib with 16 byte key
	 * 
	 * @param key
	 *            the new key bytes
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final void setKey(byte[] key) throws CryptoException {
		// Only 16-byte keys are accepted, matching AES-128.
		if (key.length != 16) {
			throw new CryptoException("Wrong key length");
		}

		try {
			this.key = new SecretKeySpec(key, "AES");
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Wrong key", e);
		} catch (Exception e) {
			throw new CryptoException("Crypto Lib Error", e);
		}
	}
	
	/**
	 * Calculates CMAC of the given block. It is possible to extend data block
	 * by using appropriate initialization
	 * 
	 * @param input
	 *            the data
	 * @param length
	 *            the length
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final void cmacUpdate(byte[] input, int length) throws CryptoException {
		if (cmac == null) {
			throw new CryptoException("CMAC engine not ready");
		}

		try {
			// Copies the first length bytes; length larger than input throws and is wrapped as
			// CryptoException.
			byte[] input_array = new byte[length];
			if (length > 0)
				System.arraycopy(input, 0, input_array, 0, length);
			cmac.update(input_array);
		} catch (Exception e) {
			log.info("Test:" + e.getMessage());
			throw new CryptoException("Crypto Lib Error", e);
		}
	}

	/**
	 * Updates CMAC with the specified IV.
	 * 
	 * @param input
	 *            the input
	 * @param length
	 *            the length
	 * @param iv
	 *            the iv
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final void cmacUpdateWithIv(byte[] input, int length, byte[] iv) throws CryptoException {
		if (cmac == null) {
			throw new CryptoException("CMAC engine not ready");
		}

		try {
			// Re-initialises the CMAC with the stored CMAC key, discarding any running state, so
			// setCmacKey must have been called first.
			initCmac(this.cmacKey, new IvParameterSpec(iv));
			this.cmacUpdate(input, length);
		} catch (Exception e) {
			throw new CryptoException("Crypto Lib Error", e);
		}
	}
	
	/**
	 * Finalizes CMAC.
	 * 
	 * @return the built CMAC
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final byte[] cmacFinal() throws CryptoException {
		if (cmac == null) {
			throw new CryptoException("CMAC engine not ready");
		}

		try {
			// After doFinal the Mac resets, so the next update starts from the zero state, not the
			// IV.
			return cmac.doFinal();
		} catch (Exception e) {
			throw new CryptoException("Crypto Lib Error", e);
		}
	}
	
	/**
	 * Decrypt using the specified algorithm and key.
	 * 
	 * @param input
	 *            the input
	 * @param initialVector
	 *            the initial vector
	 * @return the decrypted bytes
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final byte[] cbcDecrypt(byte[] input, byte[] initialVector) throws CryptoException {

		if (this.key == null) {
			throw new CryptoException("No such key");
		}

		if (cbcCipher == null) {
			throw new CryptoException("CBC Algorithm not ready");
		}

		try {
			// Length is checked before the cipher is touched, so bad lengths never reach it.
			checkAlgorithm(CryptoAlgorithm.eAlgo_AES128, input.length);
			cbcCipher.init(Cipher.DECRYPT_MODE, this.key,
					new IvParameterSpec(initialVector));
			return cbcCipher.doFinal(input);
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key", e);
	    } catch (InvalidAlgorithmParameterException e) {
	    	throw new CryptoException("Wrong IV", e);
	    } catch (IllegalBlockSizeException e) {
	    	throw new CryptoException("Wrong block size", e);
	    } catch (BadPaddingException e) {
	        throw new CryptoException("Wrong or missing padding", e);
	    } catch (Exception e) {
	    	throw new CryptoException("Crypt Lib Error", e);
	    }
	}

	/**
	 * Encrypt using ECB mode.
	 * 
	 * @param data
	 *            the data to be encrypted
	 * @return the encrypted data
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final byte[] ecbEncrypt(byte[] data) throws CryptoException {

		if (this.key == null) {
			throw new CryptoException("No such key");
		}

		if (ecbCipher == null) {
			throw new CryptoException("ECB Algorithm not ready");
		}

		try {
			checkAlgorithm(CryptoAlgorithm.eAlgo_AES128, data.length);
			ecbCipher.init(Cipher.ENCRYPT_MODE, this.key);
			return ecbCipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key", e);
	    } catch (IllegalBlockSizeException e) {
	    	throw new CryptoException("Wrong Block size", e);
		} catch (BadPaddingException e) {
			throw new CryptoException("Wrong or missing padding", e);
		} catch (IllegalStateException e) {
			throw new CryptoException("Wrong state, not initialized for encryption or decryption", e);
		} catch (Exception e) {
			throw new CryptoException("Crypto Lib Error", e);
		}
	}
	
	/**
	 * Encrypt using the specified algorithm and key.
	 * 
	 * @param data
	 *            the data to be encrypted
	 * @param initialVector
	 *            the initial vector
	 * @return the encrypted bytes
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final byte[] cbcEncrypt(byte[] data, byte[] initialVector)
			throws CryptoException {

		if (this.key == null) {
			throw new CryptoException("No such key");
		}

		if (cbcCipher == null) {
			throw new CryptoException("CBC Algorithm not ready");
		}

		try {
			checkAlgorithm(CryptoAlgorithm.eAlgo_AES128, data.length);
			cbcCipher.init(Cipher.ENCRYPT_MODE, this.key,
					new IvParameterSpec(initialVector));
			// Unexpected runtime exceptions here are not wrapped and reach the caller as-is.
			return cbcCipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new CryptoException("Invalid key", e);
	    } catch (InvalidAlgorithmParameterException e) {
	    	throw new CryptoException("Wrong IV", e);
	    } catch (IllegalBlockSizeException e) {
	    	throw new CryptoException("Wrong Block size", e);
		} catch (BadPaddingException e) {
			throw new CryptoException("Wrong or missing padding", e);
		}
	}

	/**
	 * Sets the key for the CMAC algorithm.
	 * 
	 * @param key
	 *            the new cmac key
	 * @param iv
	 *            the initial vector, may be null
	 * @throws CryptoException
	 *             the crypto exception
	 */
	public final void setCmacKey(byte [] key, byte [] iv) throws CryptoException {
		if (cmac == null) {
			throw new CryptoException("CMAC engine not ready");
		}
		
		if (key.length != 16) {
			throw new CryptoException("Wrong key length");
		}
		
		try {
			// The CMAC key is separate from the key used for ECB and CBC.
			this.cmacKey = new SecretKeySpec(key, "AES");
			
			if (iv == null) {
				this.iv = null;
			} else {
				this.iv = new IvParameterSpec(iv);
			}
			
			// A null IV makes the CMAC start from an all-zero chain value.
			this.initCmac(this.cmacKey, this.iv);
		} catch (IllegalArgumentException e) {
			throw new CryptoException("Wrong key", e);
	    } catch (InvalidKeyException e) {
	    	throw new CryptoException("Wrong key", e);
	    } catch (Exception e) {
	    	throw new CryptoException("Crypto Lib Error", e);
	    }
	}

		
	/** The random. */
	private static SecureRandom random = new SecureRandom();

	/** The log. */
	private static CryptoLog log = CryptoLog.getInstance();
	
	/** The CBC cipher. */
	private Cipher cbcCipher = null;
	
	/** The ECB cipher. */
	private Cipher ecbCipher = null;	
	
	private Mac cmac = null;
	
	/** The iv. */
	private IvParameterSpec iv = null;
	
	/** The key. */
	private SecretKeySpec key = null;
	
	private SecretKeySpec cmacKey = null;
}
