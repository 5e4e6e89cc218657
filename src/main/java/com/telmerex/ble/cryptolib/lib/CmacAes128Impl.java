package com.telmerex.ble.cryptolib.lib;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * MacSpi engine computing AES-128 CMAC over streamed input; the final block is held back until
 * engineDoFinal so the right subkey can be chosen.
 */
public final class CmacAes128Impl extends MacSpi {

    /* State of the CMAC calculation - initialized with null */
    private CmacState cmacState = null;
  
    /* MAC value / Cipher block - initialized with null */
    private byte[] macValue = null;
  
    /* AES ECB */
    private Cipher cipher = null;

    /**
     * Internal helper method.
     * Feeds data into the CMAC, processing every full block except the last one.
     * 
     * @param bytes
     * @param length
     */
    private void absorb(byte[] bytes, int length) {
        int bytePos = 0;

        /* As long additional data are available */
        while ( (length + cmacState.bufferLength) > (bytePos + 16)) {
            /* Fill up CMAC Buffer */
            System.arraycopy(bytes, bytePos, cmacState.buffer, cmacState.bufferLength, 16 - cmacState.bufferLength);

            // Advance by the number of bytes just copied; when the buffer was empty this is a full
            // 16.
            bytePos += 16 - cmacState.bufferLength;
            cmacState.bufferLength = 0;

            /* Calculate new CMAC */
            macValue = CryptoLib.xorBlock(macValue, cmacState.buffer);
            try {
                // Encrypting the running value XOR the block is the CBC chaining step of CMAC.
                macValue = cipher.doFinal(macValue);
            }
            catch(RuntimeException e1) {
                throw e1;
            }
            catch (Exception e) {
                // Checked cipher failures reset the running value to zeros instead of propagating.
                macValue = CryptoLib.filledArray(16, (byte) 0);
            }
        }

        /*
         * We have to keep the last up to 16 bytes, for final padding -
         * store in buffer for next update 
         */
        System.arraycopy(bytes, bytePos, cmacState.buffer, cmacState.bufferLength, length - bytePos);

        // After the loop at most 16 bytes remain buffered, e.g. 20 bytes fed to an empty buffer
        // leave 4.
        cmacState.bufferLength += (length - bytePos);
    }

    /**
     * DoFinal()
     * Perform CMAC calculation and return final result
     */
    @Override
    protected final byte[] engineDoFinal() {
        // Only engineInit assigns macValue a non-null value here, so doFinal before init is
        // rejected.
        if (macValue == null) {
            throw new IllegalStateException("CMAC not initialized");
        }
    
        /* Padding is different for last blocks */
        if (cmacState.bufferLength == 16) {
            /* If last block is a complete AES block */
            macValue = CryptoLib.xorBlock(macValue, cmacState.buffer);
            // For a complete last block constantL holds the first subkey, not the raw L.
            macValue = CryptoLib.xorBlock(macValue, cmacState.constantL);
        } else {
            /* Otherwise add padding and add different constant */
            int i = 0;
            // XOR the partial block into the running value in place; the remaining bytes stay
            // untouched, as if zero padded.
            for (; i < cmacState.bufferLength; ++i){
                macValue[i] ^= cmacState.buffer[i];
            }
            /* Padding */
            macValue[i] ^= 0x80;

            // An incomplete last block, including an empty message, uses the second subkey.
            macValue = CryptoLib.xorBlock(macValue, cmacState.subkey2);
        }

        /* Calculate CMAC */
        try {
            // The returned MAC is the same array used as the running value, so a later update
            // chains from it unless reset.
            macValue = cipher.doFinal(macValue);
        }
        catch(RuntimeException e1) {
            throw e1;
        }
        catch (Exception e) {
            macValue = CryptoLib.filledArray(16, (byte) 0);
        }

        /* Reset length of buffer, otherwise block would be added */
        cmacState.bufferLength = 0;
    
        /* Return CMAC */
        return macValue;
    }

    /**
     * GetMacLength()
     * Getter for Mac length.
     */
    @Override
    protected final int engineGetMacLength() {
        /*
         * Always a full AES block; truncation must be performed manually
         * on the MAC value after finalising
         */
        return 16;
    }

    /**
     * Init()
     * Init cmac operation
     */
    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec param) throws InvalidKeyException,
        InvalidAlgorithmParameterException {
        /* Create context for CMAC */
        cmacState = new CmacState();

        // The IV becomes the starting chain value, letting a CMAC continue from a previous result;
        // a non-IvParameterSpec parameter throws ClassCastException.
        if (param != null) {
            /* MAC Value / cipher block buffer - use initial vector as init value */
            macValue = ((IvParameterSpec) param).getIV();
        } 
        else {
            /* macValue = 0 */
            macValue = CryptoLib.filledArray(16, (byte) 0);
        }

        /* Create AES instance to be used for calculations */
        try {
        	// Raw single-block AES; CMAC chaining and padding are done by hand.
        	cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException e) {
        	throw new InvalidAlgorithmParameterException();
        } catch (NoSuchPaddingException e) {
        	throw new InvalidAlgorithmParameterException();
        }

        // Key must be valid for AES; InvalidKeyException propagates to the caller.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        /* Set length of buffer */
        cmacState.bufferLength = 0;
    
        /* Calculate constant L - by encrypting all zeroes */
        Arrays.fill(cmacState.constantL, (byte) 0);

        try {
            // L is AES of the all-zero block under the key.
            cmacState.constantL = cipher.doFinal(cmacState.constantL);
        }
        catch(RuntimeException e1) {
            throw e1;
        }
        catch (Exception e) {
            cmacState.constantL = CryptoLib.filledArray(16, (byte) 0);
        }

        /* Derive the subkey for a complete last block from L */
        int carry = cmacState.constantL[0] & 0x80;
        for (int i = 0; i < 16 - 1; ++i) {
            cmacState.constantL[i] <<= 1;
            if ((cmacState.constantL[i + 1] & 0x80) == 0x80) {
                cmacState.constantL[i] |= 0x01;
            }
        }
        cmacState.constantL[16 - 1] <<= 1;
        if (carry > 0) {
            cmacState.constantL[16 - 1] ^= 0x87;
        }

        /* Derive the subkey for a padded last block from the previous one */
        cmacState.subkey2 =
            Arrays.copyOf(cmacState.constantL, cmacState.constantL.length);

        // Same doubling applied again, giving the subkey for padded blocks.
        carry = cmacState.subkey2[0] & 0x80;
        for (int i = 0; i < 16 - 1; ++i) {
            cmacState.subkey2[i] <<= 1;
            if ((cmacState.subkey2[i + 1] & 0x80) == 0x80) {
                cmacState.subkey2[i] |= 0x01;
            }
        }
        cmacState.subkey2[16 - 1] <<= 1;
        if (carry > 0){
            cmacState.subkey2[16 - 1] ^= 0x87;
        }
    }

    /**
     * Reset()
     * Reset to "init" state (without key).
     */
    @Override
    protected final void engineReset() {
        /* Reset buffer to initial state (all 0x00) */
        macValue = CryptoLib.filledArray(16, (byte) 0);
        // The running value restarts at zero, not at the IV given to engineInit; subkeys are kept.
        cmacState.buffer = CryptoLib.filledArray(16, (byte) 0);

        cmacState.bufferLength = 0;
    }

    /**
     * Update(byte input)
     * Update mac using a single byte.
     */
    @Override
    protected final void engineUpdate(byte input) {
        // Single-byte updates go through the same buffering path.
        byte[] bytes = { input };
        absorb(bytes, bytes.length);
    }

    /**
     * Update(byte[] input, int offset, int len)
     * Update mac with input (portion of a) byte array
     */
    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {
        // Copy so absorb can always start at offset 0 of its input.
        byte[] bytes = Arrays.copyOfRange(input, offset, offset + len);
        absorb(bytes, bytes.length);
    }
}
