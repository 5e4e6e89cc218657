// Stand-in for the card manager (issuer security domain, A000000003000000) of a secure element's
// chip (CardStandIn): GET DATA 9F7F answers the chip's CPLC (card production life cycle data, 42
// bytes), whose IC fabrication date, IC serial number and IC batch identifier (bytes 10 to 17) are
// drawn when the chip is made. Other commands answer 6D00.
package com.calrolix.standin;

import com.calrolix.apdu.ApduProcessor;

import java.security.SecureRandom;
import java.util.Arrays;

public final class CardManager implements ApduProcessor {
    public static final String AID = "A000000003000000";
    private final byte[] cplc = new byte[42];

    public CardManager() {
        byte[] identity = new byte[8];
        new SecureRandom().nextBytes(identity);
        System.arraycopy(identity, 0, cplc, 10, 8);
    }

    /** The chip's CPLC */
    public byte[] cplc() {
        return cplc.clone();
    }

    @Override
    public byte[] process(byte[] command) {
        if ((command[0] & 0xFC) != 0x80 || command[1] != (byte) 0xCA) {
            return new byte[] { 0x6D, 0 };
        }
        if (command[2] != (byte) 0x9F || command[3] != 0x7F) {
            return new byte[] { 0x6A, (byte) 0x88 };
        }
        byte[] response = Arrays.copyOf(new byte[] { (byte) 0x9F, 0x7F, 42 }, 3 + 42 + 2);
        System.arraycopy(cplc, 0, response, 3, 42);
        response[45] = (byte) 0x90;
        return response;
    }
}
