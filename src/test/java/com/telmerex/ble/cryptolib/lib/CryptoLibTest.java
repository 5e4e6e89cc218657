package com.telmerex.ble.cryptolib.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// CryptoLib logs through an Android Handler: it runs under Robolectric
@RunWith(RobolectricTestRunner.class)
public class CryptoLibTest {
    /**
     * The leading 01 byte keeps leading zero bytes, which BigInteger would drop, and keeps out a
     * sign byte; it is then cut off. Example: "00ff" becomes {01, 00, ff}, then {00, ff}.
     */
    static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    static final byte[] KEY = hex("2b7e151628aed2a6abf7158809cf4f3c");
    static final byte[] MESSAGE = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
            + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

    /** RFC 4493, section 4: the empty message and messages of 16, 40 and 64 bytes. */
    @Test
    public void cmacGivesRfc4493Vectors() throws Exception {
        Mac cmac = Mac.getInstance("CmacAes128", new CmacProvider());
        cmac.init(new SecretKeySpec(KEY, "AES"));
        String[] expected = {"bb1d6929e95937287fa37d129b756746", "070a16b46b4d4144f79bdd9dd04a287c",
                "dfa66747de9ae63030ca32611497c827", "51f0bebf7e3b9d92fc49741779363cfe"};
        int[] lengths = {0, 16, 40, 64};
        for (int i = 0; i < 4; i++) {
            // doFinal resets the Mac, so each length is computed from a fresh start.
            cmac.update(MESSAGE, 0, lengths[i]);
            assertArrayEquals(hex(expected[i]), cmac.doFinal());
        }
        // the same message fed in uneven pieces
        cmac.update(MESSAGE, 0, 7);
        cmac.update(MESSAGE, 7, 30);
        cmac.update(MESSAGE, 37, 3);
        assertArrayEquals(hex(expected[2]), cmac.doFinal());
    }

    /** FIPS-197 appendix C.1 for ECB; CBC decrypts what it encrypts, chained from the IV. */
    @Test
    public void aesEcbAndCbc() throws Exception {
        CryptoLib lib = new CryptoLib();
        lib.setKey(hex("000102030405060708090a0b0c0d0e0f"));
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), lib.ecbEncrypt(hex("00112233445566778899aabbccddeeff")));

        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] cipher = lib.cbcEncrypt(MESSAGE, iv);
        // The first CBC block is the ECB encryption of the first plaintext block XOR the IV.
        assertArrayEquals(lib.ecbEncrypt(CryptoLib.xorBlock(Arrays.copyOf(MESSAGE, 16), iv)), Arrays.copyOf(cipher, 16));
        assertArrayEquals(MESSAGE, lib.cbcDecrypt(cipher, iv));

        try {
            // A 15-byte key is rejected.
            lib.setKey(new byte[15]);
            fail();
        } catch (CryptoException expected) {
        }
        try {
            // Input that is not a whole number of 16-byte blocks is rejected.
            lib.ecbEncrypt(new byte[15]);
            fail();
        } catch (CryptoException expected) {
        }
    }

    /** The first use of the crypto library may come from a worker thread without a Looper. */
    @Test
    public void logIsMadeOnAWorkerThread() throws Exception {
        // The constructor runs on a new thread with no Looper. get() rethrows any failure as
        // ExecutionException, which fails the test.
        FutureTask<CryptoLog> log = new FutureTask<>(CryptoLog::new);
        new Thread(log).start();
        log.get();
    }
}
