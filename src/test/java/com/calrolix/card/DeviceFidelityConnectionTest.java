package com.calrolix.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.standin.CardStandIn;
import com.calrolix.utilities.ByteArray;
import com.devicefidelity.lib.SDAPDUConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFidelityConnectionTest {
    private static final String PPSE = "325041592E5359532E4444463031";
    private static final String EMV = "A0000000042020";
    private final SDAPDUConnection sd = SDAPDUConnection.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void insertCard() {
        sd.card = new CardStandIn();
    }

    private static String hex(byte[] bytes) {
        return ByteArray.bytesToHexString(bytes, "");
    }

    @Test
    public void microSdOpenExchangeContactlessRelease() {
        DeviceFidelityConnection card = new DeviceFidelityConnection(activity);
        card.enableContactlessInterface(true);
        assertTrue(sd.isContactlessOn());
        card.open(EMV);
        // pay mode is suspended while the 7816 interface is in use
        assertFalse(sd.isContactlessOn());
        assertArrayEquals(new byte[] { (byte) 0x90, 0 }, card.getSelectResponse(EMV));
        // 6C04: sent again with Le 04
        assertEquals("9F1701039000", hex(card.exchange(EMV, ByteArray.hexStrToBytes("80CA9F1700"))));
        // another AID closes the first; 61xx: one GET RESPONSE
        byte[] fci = card.exchange(PPSE, ByteArray.hexStrToBytes("80D400000100"));
        // 6F2C840E plus the 14-byte directory name comes to 18 bytes, or 36 hex digits.
        assertEquals("6F2C840E" + PPSE, hex(fci).substring(0, 36));
        // The 6F 2C template holds 44 bytes. Adding its tag and length and the status word gives 2
        // + 44 + 2 = 48.
        assertEquals(48, fci.length);
        card.close(PPSE);
        // Closing drops the kept select response.
        assertNull(card.getSelectResponse(PPSE));
        // With no channel open, pay mode is back on.
        assertTrue(sd.isContactlessOn());
        card.enableContactlessInterface(false);
        assertFalse(sd.isContactlessOn());
        card.release();
    }

    @Test
    public void unknownAppletOrMissingCardFailToOpen() {
        DeviceFidelityConnection card = new DeviceFidelityConnection(activity);
        try {
            card.open("A0000000999999");
            fail();
        } catch (SeConnectionException e) {
            assertEquals(SeConnectionException.REASON_APPLET_NOT_PRESENT, e.getReason());
        }
        // With the slot empty, a new connection reports the secure element as absent rather than
        // the applet.
        sd.card = null;
        card = new DeviceFidelityConnection(activity);
        try {
            card.open(EMV);
            fail();
        } catch (SeConnectionException e) {
            assertEquals(SeConnectionException.REASON_SE_NOT_PRESENT, e.getReason());
        }
    }
}
