package com.calrolix.lokplatform.license;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.crypto.CryptoException;
import com.calrolix.lokplatform.crypto.Decryptor;
import com.calrolix.lokplatform.crypto.DesCipher;
import com.calrolix.utilities.ByteArray;

/**
 * Holds one license per process. Call init once, query features, then dispose before another init.
 */
public final class License {

    /** The key. */
    private static final byte[] key =
            {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /** The instance. */
    private static License instance = null;

    /** The features. */
    private byte[] features = {0,0,0,0,0,0,0,0};

    /** The decrypted license. */
    private byte[] decrypted = null;

    /**
     * Constructor. verify the license and retrieve the features.
     * @param strLicense the encrypted license.
     */
    private License(String strLicense) throws LicenseException {
        verify(ByteArray.hexStrToBytes(strLicense));
    }

    /**
     * Initialize.
     * @param license is a string in the hexadecimal representation of the license.
     * @return the license.
     */
    public static synchronized License init(String license) throws LicenseException {
        // A second init without dispose is rejected, so the features cannot be swapped.
        if (instance != null) {
            throw new LicenseException("The license has already been initialised.");
        }
        instance = new License(license);
        return instance;
    }

    /**
     * Dispose and release the memory.
     */
    public static synchronized void dispose() throws LicenseException {

        if (instance != null) {
            // Wipes the feature bits before the instance is dropped.
            ByteArray.overwriteBuffer(instance.features);
        }

        instance = null;
    }

    /**
     * Verify the license and read the features.
     * @param encrypted is the enctypted license.
     */
    private void verify(byte[] encrypted) throws LicenseException {

        try{
            // with the key decrypt the license
            Decryptor decryptor = Platform.getInstance().getSettings();

            DesCipher cipher = decryptor.create(key);
            // Uses a zero IV over the whole input. The reads below need at least 32 decrypted
            // bytes.
            decrypted = cipher.decrypt(new byte[8], encrypted, encrypted.length);

            // Bytes 16..23 hold a big-endian expiry in milliseconds, compared with
            // currentTimeMillis.
            long expiryDate = ByteArray.getLongBE(decrypted, 16, 8);

            // get back the features from the license
            for (int i = 0; i < 8; i++) {
                // Bytes 24..31 are stored reversed: decrypted[31] becomes features[0], which holds
                // features 1 to 8.
                features[7 - i] = decrypted[24 + i];
            }

            // Throwing here fails the constructor, so init never assigns the instance.
            if(System.currentTimeMillis() > expiryDate){
                throw new LicenseException("License expired");
            }

            // get back the features from the decrypted license
            for (int i = 0; i < 8; i++) {
                features[7 - i] = decrypted[24 + i];
            }

        } catch(IllegalStateException ise) {
            throw new LicenseException("IllegalStateException");
        } catch( CryptoException ce){
            throw new LicenseException("CipherException");
        }
    }

    /**
     * Has feature.
     * @param feature is the requested feature.
     * @return true if the requested feature is available, false otherwise.
     */
    public static synchronized boolean hasFeature(int feature) throws LicenseException {
        // Without an initialised license, every feature reads as absent.
        if (instance == null)
            return false;

        // Features are numbered 1 to 64, one bit each across the 8 bytes.
        if (feature > 64 || feature <= 0) {
            throw new LicenseException("Feature numbers allowed: min 1, max 64. " +
                    String.valueOf(feature) + " is not allowed");
        }
        // get the byte position
        int bytePosition = (feature - 1) / 8;
        // get the bit position
        int bitPosition = 1 << ((feature - 1) % 8);
        // For example, feature 10 checks features[1] against mask 0x02.
        return ((instance.features[bytePosition] & bitPosition) != 0);
    }
}
