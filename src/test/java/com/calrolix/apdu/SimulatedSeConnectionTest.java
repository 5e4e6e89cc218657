/*
 * Drives the simulated secure element through exchange alone. The first test selects the payment
 * directory and takes the listed AID from its FCI. It then selects that application and runs
 * processing options, a record read, PIN verification and PUT/GET DATA. The other tests block the
 * PIN, try an unknown AID, and check that writing the directory's application template replaces it
 * rather than appending.
 */
package com.calrolix.apdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TlvParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SimulatedSeConnectionTest {
    private static final String PPSE = "325041592E5359532E4444463031";
    private final SimulatedSeConnection se = new SimulatedSeConnection();

    private byte[] send(String aid, String hex) {
        return se.exchange(aid, ByteArray.hexStrToBytes(hex));
    }

    private String hex(String aid, String command) {
        return ByteArray.bytesToHexString(send(aid, command), "");
    }

    /**
     * Error status words arrive as a thrown SeConnectionException, so this returns that
     * exception's status word. Success and refusal can then be compared the same way.
     */
    private int sw(String aid, String command) {
        try {
            byte[] r = send(aid, command);
            return ByteArray.getShortBE(r, r.length - 2);
        } catch (SeConnectionException e) {
            return e.getStatusWord();
        }
    }

    @Test
    public void paymentDirectoryThenListedApplication() {
        byte[] fci = send(PPSE, "00A404000E" + PPSE + "00");
        final List<String> aids = new ArrayList<>();
        // Walks the TLV tree, leaving out the last two bytes, which are the status word. The
        // constructed templates 6F, A5, BF0C and 61 are parsed again from their values, and each
        // 4F value is collected as an AID.
        new TlvParser() {
            @Override
            public void onElement(int tag, int len, byte[] buf, int off) {
                if (tag == 0x4F) aids.add(ByteArray.bytesToHexString(buf, off, len, ""));
                else if (tag == 0x6F || tag == 0xA5 || tag == 0xBF0C || tag == 0x61) parse(buf, off, len);
            }
        }.parse(fci, 0, fci.length - 2);
        assertEquals(List.of("A0000000031010"), aids);

        String aid = aids.get(0);
        // For a 7-byte AID the FCI is 6F 0B (7 + 4), then 84 07, the AID, an empty A5 and 90 00,
        // which makes 15 bytes.
        assertEquals("6F0B8407" + aid + "A5009000", hex(aid, "00A4040007" + aid + "00"));
        assertEquals(0x9000, sw(aid, "80A8000002830000"));
        assertEquals("800000000001000978121010005AA0400304B0009000", hex(aid, "00B2015C00"));

        // VERIFY: a wrong PIN counts the tries down, the right one restores them
        assertEquals(0x63C2, sw(aid, "002000800824123500FFFFFFFF"));
        assertEquals(0x63C1, sw(aid, "002000800824123500FFFFFFFF"));
        assertEquals("9F1701019000", hex(aid, "80CA9F1700"));
        assertEquals(0x9000, sw(aid, "0020008008241234FFFFFFFFFF"));
        assertEquals("9F1701039000", hex(aid, "80CA9F1700"));

        // PUT DATA then GET DATA of a two-byte tag; a one-byte tag
        assertEquals(0x9000, sw(aid, "80DADF48015A"));
        assertEquals("DF48015A9000", hex(aid, "80CADF4800"));
        assertEquals("C90208269000", hex(aid, "80CA00C900"));
    }

    @Test
    public void pinBlockedAfterThreeWrongTriesAndUnknownApplet() {
        String aid = "A0000000049999";
        // The tries left go 2, 1, 0, giving 63C2, 63C1 and 63C0.
        for (int tries = 2; tries >= 0; tries--)
            assertEquals(0x63C0 | tries, sw(aid, "0020008008FFFFFFFFFFFFFFFF"));
        // Once the PIN is blocked, even the right PIN is refused with 6A86.
        assertEquals(0x6A86, sw(aid, "0020008008241234FFFFFFFFFF"));
        try {
            send("A0000000059999", "00A4040000");
            fail();
        } catch (SeConnectionException e) {
            assertEquals(SeConnectionException.REASON_APPLET_NOT_PRESENT, e.getReason());
        }
    }

    @Test
    public void paymentDirectoryPutDataReplacesTheApplicationTemplate() {
        // Reads the directory FCI before any change, to compare with later reads.
        String fci = hex(PPSE, "80D4000000");
        try {
            for (int i = 0; i < 2; i++) {
                // The template is written twice, so any growth from the second write would show.
                assertEquals(0x9000, sw(PPSE, "80D20000034F0100"));
                // the 18 kept bytes of the FCI, then the data: no zeros pile up
                assertEquals(fci.substring(0, 36) + "4F01009000", hex(PPSE, "80D4000000"));
            }
        } finally {
            // Restores the directory's original data even when an assertion fails, and the final
            // comparison checks the restore.
            assertEquals(0x9000, sw(PPSE, "80D2040000"));
        }
        assertEquals(fci, hex(PPSE, "80D4000000"));
    }
}
