// Stand-in for the DeviceFidelity In2Pay microSD library and its card in the phone's microSD slot:
// a chip (com.calrolix.standin.CardStandIn) reached through the 7816 interface of a session, and
// the card's contactless mode, on while auto RF is on and pay mode is enabled (PayDisable suspends
// pay mode for the rest of the session).
package com.devicefidelity.lib;

import android.app.Activity;

import com.calrolix.standin.CardStandIn;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;

public class SDAPDUConnection {
    /** Where the slot is mounted */
    public static final String SLOT_PATH = "/storage/extSdCard/";
    private static final SDAPDUConnection INSTANCE = new SDAPDUConnection();

    /** The card's chip; null when the slot is empty */
    public CardStandIn card = new CardStandIn();
    private String cardPath;
    private int logLevel;
    private boolean session;
    private boolean interface7816;
    private boolean payEnabled = true;
    private boolean autoRfOn;
    private CardStandIn.Selection selection;

    public static SDAPDUConnection getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isContactlessOn() {
        return autoRfOn && payEnabled;
    }

    public boolean setCardPath(Activity activity) {
        return setCardPath(SLOT_PATH);
    }

    public boolean setCardPath() {
        return setCardPath(SLOT_PATH);
    }

    /** @return whether a card is found at the path */
    public synchronized boolean setCardPath(String path) {
        cardPath = path;
        return card != null && SLOT_PATH.equals(path);
    }

    public synchronized void logging(int level) {
        logLevel = level;
    }

    public synchronized void openSession() throws IOException {
        if (card == null || !SLOT_PATH.equals(cardPath)) {
            throw new IOException("No card at " + cardPath);
        }
        if (!session) {
            payEnabled = true;
        }
        session = true;
    }

    public synchronized void closeSession() throws IOException {
        requireSession();
        disable7816Interface();
        session = false;
    }

    public synchronized void enable7816Interface() throws IOException {
        requireSession();
        interface7816 = true;
    }

    public synchronized void disable7816Interface() throws IOException {
        requireSession();
        interface7816 = false;
        selection = null;
    }

    public synchronized void PayEnable() throws IOException {
        requireSession();
        payEnabled = true;
    }

    public synchronized void PayDisable() throws IOException {
        requireSession();
        payEnabled = false;
    }

    public synchronized void setAutoRfOn(boolean on) throws IOException {
        requireSession();
        autoRfOn = on;
    }

    /**
     * Asks for the applet's CDI and transaction log, which the library hands to a registered
     * APISendEvent; none is registered here.
     */
    public synchronized void getCdiAndTransactionLogRecordAsync(int record, byte[] aid) throws IOException {
        requireSession();
    }

    /** SELECT by name picks the applet; other commands go to the selected one. */
    public synchronized byte[] exchangeData(byte[] command) throws IOException {
        requireSession();
        if (!interface7816) {
            throw new IOException("The 7816 interface is disabled");
        }
        if (ByteArray.getShortBE(command, 0) == 0x00A4 && command[2] == 4) {
            byte[] aid = new byte[command[4] & 0xFF];
            System.arraycopy(command, 5, aid, 0, aid.length);
            selection = card.select(aid);
            return (selection == null) ? new byte[] { 0x6A, (byte) 0x82 } : new byte[] { (byte) 0x90, 0 };
        }
        if (selection == null) {
            return new byte[] { 0x69, (byte) 0x85 };
        }
        return selection.transmit(command);
    }

    private void requireSession() throws IOException {
        if (!session) {
            throw new IOException("Invalid session");
        }
    }
}
