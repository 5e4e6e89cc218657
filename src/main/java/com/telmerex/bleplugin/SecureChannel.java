/*
 * Runs a challenge-response handshake with a peer, then protects messages with the session keys
 * derived from it. startAuthentication must come first and produces an encrypted random challenge.
 * verifyAuthentication checks the peer's answer, derives encryption and MAC keys, and moves the
 * channel to authenticated. After that, encrypt, decrypt and computeShortMac share one chaining
 * vector that each call replaces, so both sides must make the same calls in the same order. reset
 * clears the session and returns the channel to not authenticated.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.cryptolib.lib.CryptoException;
import com.telmerex.ble.cryptolib.lib.CryptoLib;

import java.nio.charset.Charset;
import java.util.Arrays;

final class SecureChannel
{
    private CryptoLib cipher;
    private byte[] sessionEncKey;
    private byte[] sessionMacKey;
    /**
     * Holds the 16 random bytes from the last startAuthentication; verifyAuthentication expects
     * the peer to echo them back.
     */
    private byte[] challenge;
    /**
     * Starts as a copy of initLabel after authentication, then becomes the last ciphertext block,
     * or the last full CMAC, of each call.
     */
    private byte[] chainingVector;

    private byte[] initLabel;
    private byte[] encKeyLabel;
    private byte[] macKeyLabel;

    public enum ChannelState
    {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }

    private ChannelState state;

    public SecureChannel() throws SeConnectionException
    {
        initLabel = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        encKeyLabel = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
        macKeyLabel = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
        try
        {
            this.cipher = new CryptoLib();
        } catch (CryptoException e)
        {
            throw new SeConnectionException(e);
        }
        this.state = ChannelState.eCS_file_not_authenticated;
    }

    public final void reset()
    {
        this.initLabel = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        this.state = ChannelState.eCS_file_not_authenticated;
        this.sessionEncKey = null;
        this.sessionMacKey = null;
        this.challenge = null;
        this.chainingVector = null;
    }

    public final byte[] startAuthentication(byte[] aid) throws PluginDataException
    {
        byte[] challengeEnc;
        try
        {
            this.challenge = CryptoLib.generateRandom(16);
            // The aid is the handshake key and stays set until verifyAuthentication installs the
            // session keys.
            this.cipher.setKey(aid);
            challengeEnc = this.cipher.ecbEncrypt(this.challenge);
            this.state = ChannelState.eCS_file_challenge;
            return challengeEnc;
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) 1, e);
        }
    }

    public final byte[] computeShortMac(byte[] data, int length) throws PluginDataException
    {
        byte[] cmacFinal;
        try
        {
            this.cipher.cmacUpdateWithIv(data, length, this.chainingVector);
            cmacFinal = this.cipher.cmacFinal();
            this.chainingVector = cmacFinal;
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) -128, e);
        }
        byte[] shortMac = new byte[8];
        // Only the first 8 bytes are returned, but the full 16-byte CMAC is kept as the next
        // chaining vector.
        System.arraycopy(cmacFinal, 0, shortMac, 0, 8);
        return shortMac;
    }

    public final byte[] verifyAuthentication(byte[] verificationData) throws PluginDataException
    {
        byte[] plainChallenge;
        if (this.state != ChannelState.eCS_file_challenge)
        {
            throw new PluginDataException((byte) 1);
        }
        // The state drops back before any check, so every failure below requires a new
        // startAuthentication.
        this.state = ChannelState.eCS_file_not_authenticated;

        // decrypt challenge_response
        byte[] challengeResponse;
        try
        {
            // Decrypted with the aid key and initLabel as IV; the plaintext holds the peer's
            // challenge in bytes 0-15 and our challenge in bytes 16-31.
            challengeResponse = this.cipher.cbcDecrypt(verificationData, this.initLabel);
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) 1, e);
        }

        // extract plain_challenge and data_to_encrypt
        plainChallenge = new byte[16];
        System.arraycopy(challengeResponse, 0, plainChallenge, 0, 16);
        byte[] dataToEnc = new byte[16];
        System.arraycopy(challengeResponse, 16, dataToEnc, 0, 16);
        if (!Arrays.equals(this.challenge, dataToEnc))
        {
            throw new PluginDataException((byte) -128);
        }

        // encrypt plain_challenge
        try
        {
            // The peer's challenge, encrypted under the aid key, is what the method returns.
            plainChallenge = this.cipher.ecbEncrypt(plainChallenge);
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) 1, e);
        }

        // derive session keys
        // key = plain_challenge XOR data_to_encrypt
        byte[] keyEnc = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            // challengeResponse still holds the peer's plain challenge here, because
            // plainChallenge was replaced by its ciphertext above.
            keyEnc[i] = (byte) (challengeResponse[i] ^ dataToEnc[i]);
        }

        try
        {
            this.cipher.setKey(keyEnc);
            this.sessionEncKey = this.cipher.ecbEncrypt(this.encKeyLabel);
            this.sessionMacKey = this.cipher.ecbEncrypt(this.macKeyLabel);
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) 1, e);
        }
        if (this.initLabel != null)
        {
            this.chainingVector = this.initLabel.clone();
        }

        // set session keys into crypto module
        try
        {
            // The CMAC context gets the key derived from encKeyLabel, and the block cipher gets
            // the one derived from macKeyLabel.
            this.cipher.setCmacKey(this.sessionEncKey, this.chainingVector);
            this.cipher.setKey(this.sessionMacKey);
        } catch (CryptoException e)
        {
            throw new PluginDataException((byte) 1, e);
        }
        this.state = ChannelState.eCS_file_authenticated;
        return plainChallenge;
    }

    public final byte[] decrypt(byte[] dataEnc) throws PluginDataException
    {
        // Input shorter than one 16-byte block is rejected.
        if (dataEnc.length < 16)
        {
            throw new PluginDataException((byte) 1);
        }
        try
        {
            byte[] iv = new byte[16];
            // The last ciphertext block is copied before decrypting and becomes the IV for the
            // next message, continuing CBC across calls.
            System.arraycopy(dataEnc, dataEnc.length - 16, iv, 0, 16);
            byte[] plain = this.cipher.cbcDecrypt(dataEnc, this.chainingVector);
            this.chainingVector = iv;
            return plain;
        } catch (Exception e)
        {
            throw new PluginDataException((byte) 1, e);
        }
    }

    public final byte[] encrypt(byte[] data) throws PluginDataException
    {
        try
        {
            byte[] enc = this.cipher.cbcEncrypt(data, this.chainingVector);
            byte[] iv = new byte[16];
            System.arraycopy(enc, enc.length - 16, iv, 0, 16);
            this.chainingVector = iv;
            return enc;
        } catch (Exception e)
        {
            throw new PluginDataException((byte) 1, e);
        }
    }
}
