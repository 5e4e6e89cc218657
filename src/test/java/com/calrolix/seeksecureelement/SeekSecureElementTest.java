/*
 * Drives SeekSecureElement against the simulated readers in SEService: reader 0 is opened as the
 * SIM and reader 1 as the embedded element. Each test installs a handler for an AID on a reader's
 * card that turns a command into a response. The tests check how exchange completes 6Cxx and 61xx
 * replies, gathers answers over several GET RESPONSE rounds, retries on a reopened channel and
 * reports a missing card. insertCards runs after each test and puts new cards in both readers, so
 * handlers and a removed card do not carry over.
 */
package com.calrolix.seeksecureelement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.standin.CardStandIn;
import com.calrolix.utilities.ByteArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SEService;

@RunWith(RobolectricTestRunner.class)
public class SeekSecureElementTest {
    /**
     * Select targets; PPSE is 14 bytes, matching the 0E length byte in the select below.
     */
    private static final String PPSE = "325041592E5359532E4444463031";
    private static final String EMV = "A0000000041010";

    @After
    public void insertCards() {
        SEService.READERS[0].card = new CardStandIn();
        SEService.READERS[1].card = new CardStandIn();
    }

    private static String hex(byte[] bytes) {
        return ByteArray.bytesToHexString(bytes, "");
    }

    @Test
    public void simOpenExchangeCloseRelease() {
        SeekSecureElement sim = new SeekSecureElement(RuntimeEnvironment.getApplication(), 0);
        sim.open(EMV);
        // The select answer stored for EMV is just the status 90 00, with no data.
        assertArrayEquals(new byte[] { (byte) 0x90, 0 }, sim.getSelectResponse(EMV));
        // 6C04: sent again with Le 04
        assertEquals("9F1701039000", hex(sim.exchange(EMV, ByteArray.hexStrToBytes("80CA9F1700"))));
        // a command with data whose answer has data: 61xx, then GET RESPONSE
        byte[] fci = sim.exchange(PPSE, ByteArray.hexStrToBytes("00A404000E" + PPSE));
        // The 36 bytes are the 34-byte template (tag 6F, length 20 hex = 32, plus its two header
        // bytes) followed by the status.
        assertEquals(36, fci.length);
        // The first 18 bytes are the template tag and length, then tag 84, its length and the
        // 14-byte name.
        assertEquals("6F20840E" + PPSE, hex(fci).substring(0, 36));
        // Hex offset 68 is byte 34, so this checks the final status word.
        assertEquals("9000", hex(fci).substring(68));
        sim.close(EMV);
        // Closing EMV drops its stored select answer.
        assertNull(sim.getSelectResponse(EMV));
        sim.release();
        assertNull(sim.getSelectResponse(PPSE));
        // After release, exchange opens a channel again and still answers.
        assertEquals("9F1701039000", hex(sim.exchange(EMV, ByteArray.hexStrToBytes("80CA9F1704"))));
        // A second release is accepted.
        sim.release();
    }

    @Test
    public void answerLongerThanOneGetResponseIsGathered() {
        // 1100 bytes, more than one GET RESPONSE round returns, filled with the low byte of each
        // index.
        final byte[] data = new byte[1100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        SEService.READERS[1].card.install("A0000001", command -> {
            // Answers the data followed by 90 00; the final byte stays 0 from array creation.
            byte[] r = new byte[data.length + 2];
            System.arraycopy(data, 0, r, 0, data.length);
            r[data.length] = (byte) 0x90;
            return r;
        });
        SeekSecureElement ese = new SeekSecureElement(RuntimeEnvironment.getApplication(), 1);
        // The AID is passed in lower case while the handler was installed in upper case, and the
        // exchange still reaches it.
        byte[] r = ese.exchange("a0000001", ByteArray.hexStrToBytes("8001000001FF"));
        assertEquals(hex(data) + "9000", hex(r));
        ese.release();
    }

    @Test
    public void unsupportedInstructionIsRetriedOnAReopenedChannel() {
        final int[] calls = { 0 };
        SEService.READERS[0].card.install("A0000002", command -> {
            calls[0]++;
            // Every call fails with status 6D00, on the first channel and on the reopened one.
            throw new SeConnectionException(command, "Unexpected instruction.", 0x6D00);
        });
        SeekSecureElement sim = new SeekSecureElement(RuntimeEnvironment.getApplication(), 0);
        // When the retry fails too, exchange returns the status bytes instead of throwing, and the
        // handler ran exactly twice.
        assertEquals("6D00", hex(sim.exchange("A0000002", ByteArray.hexStrToBytes("80FF000000"))));
        assertEquals(2, calls[0]);
        sim.release();
    }

    @Test
    public void missingElementIsReported() {
        // Reader 0 has no card.
        SEService.READERS[0].card = null;
        SeekSecureElement sim = new SeekSecureElement(RuntimeEnvironment.getApplication(), 0);
        try {
            sim.open(EMV);
            fail();
        } catch (SeConnectionException e) {
            assertEquals(SeConnectionException.REASON_SE_NOT_PRESENT, e.getReason());
        }
    }

    @Test
    public void unsupportedClassIsRetriedOnAReopenedChannel() {
        final int[] calls = { 0 };
        SEService.READERS[0].card.install("A0000002", command -> {
            calls[0]++;
            // First answer 6800, every later one 9000.
            return new byte[] { (byte) (calls[0] == 1 ? 0x68 : 0x90), 0 };
        });
        SeekSecureElement sim = new SeekSecureElement(RuntimeEnvironment.getApplication(), 0);
        // Only the second, successful answer is returned, after one reopen.
        assertEquals("9000", hex(sim.exchange("A0000002", ByteArray.hexStrToBytes("84F2000000"))));
        assertEquals(2, calls[0]);
        sim.release();
    }
}
