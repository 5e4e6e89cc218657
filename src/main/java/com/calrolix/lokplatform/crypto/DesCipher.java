package com.calrolix.lokplatform.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The {@code DesCipher} class is a class for performing decryption operations
 * based on DES algorithm.
 */
public final class DesCipher {

    private Cipher cipher;
    private Key key;
    private int blockSize;
    private String algorithm;
    private boolean useIv;

    public DesCipher() {
    }

    /**
     * Creates a cipher through <code>Cipher.getInstance</code>
     * using <code>DES/CBC/NoPadding</code>.
     * @param unused not used.
     */
    public DesCipher(byte unused) throws CryptoException {
        this();
        cipher = null;
        key = null;
        // force a default cipher with DES/CBC/NoPadding
        useIv = true;
        // Fixes DES with an 8-byte block and IV use. Any provider failure is rethrown as
        // CryptoException, keeping only its message.
        try {
            blockSize = 8;
            algorithm = "DES";
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
        } catch (Exception e) {
            throw new CryptoException("Crypto engine: " + e.getMessage());
        }
    }

    /**
     * Sets the key used by the cipher,
     * based on the key argument that is passed to it.
     * @param key the byte array representing the key material for this cipher.
     */
    public final void setKey (byte[] key) throws CryptoException {

        // Create a SecretKeySpec for the encryption key of the specified byte array
        Key secretKey;

        // RSA keys cannot be built from raw bytes here, so that algorithm is refused.
        if (algorithm.equals("RSA")) {
            throw new CryptoException("RSA cipher requires a public key modulus and exponent.");
        }

        // A 24-byte block takes a 16-byte key and repeats its first 8 bytes as the third part. For
        // example, key bytes 0..15 become 0..15 followed by 0..7. Fewer than 16 bytes throws
        // IndexOutOfBoundsException.
        if (24 == blockSize) {
            //it is DESede   adapting to DESede and DESkey
            byte[] desKey=new byte[24];
            System.arraycopy(key, 0, desKey, 0,  16); //DES key 16byes
            System.arraycopy(key, 0, desKey, 16,  8); //and we put the first 8 repeated again
            secretKey = new SecretKeySpec(desKey, algorithm );
        } else {
            //normal length key 8byes
            byte[] desKey=new byte[8];
            // Only the first 8 bytes are used, so longer keys are cut. Shorter keys throw
            // IndexOutOfBoundsException.
            System.arraycopy(key, 0, desKey, 0,  8); //DES key 8byes
            secretKey = new SecretKeySpec(desKey, algorithm );
        }
        this.key = secretKey;
    }

    /**
     * Decrypts the data in particular range until the end
     * @param iv memory object containing the iv parameter
     * @param source is the cyphered data
     * @param len is the len of the cyphered data
     * @return the decrypted data
     */
    public final byte[] decrypt(byte[] iv, byte[] source, int len) throws CryptoException {
        // The cipher is re-initialised on every call, so one instance can decrypt repeatedly.
        try {
            if (useIv == true) {
                byte[] tmpiv;
                // A null iv is replaced by 8 zero bytes.
                if (iv == null) {
                    tmpiv = new byte[8];
                } else {
                    tmpiv = iv;
                }
                // init the decryption
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(tmpiv));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            // With NoPadding, len must be a multiple of 8, or the IllegalBlockSizeException
            // becomes CryptoException. The output is as long as the input: 32 bytes in gives 32
            // bytes out.
            byte[] dcipher = cipher.doFinal(source, 0, len);
            return dcipher;
        } catch (InvalidKeyException e) {
            throw new CryptoException("Invalid key specified for the algorithm.");
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException("Invalid algorithm.");
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException("Invalid bock size for the algorithm.");
        } catch (BadPaddingException e) {
            throw new CryptoException("Invalid padding for the algorithm.");
        }
    }
}
