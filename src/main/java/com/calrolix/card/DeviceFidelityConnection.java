/*
 * Implements SecureElement over an SDAPDUConnection to an SD card. open starts the session once,
 * turns off contactless payment if it is wanted, enables the ISO 7816 interface and selects the
 * applet; close reverses this for the selected AID. All methods share the flags interfaceEnabled
 * and contactlessEnabled and the field selectedAid. exchange reopens when the AID changes.
 * enableContactlessInterface only touches the card while no applet is open; otherwise the wanted
 * state is kept and close applies it. release ends everything and drops the connection.
 */
package com.calrolix.card;

import android.app.Activity;

import com.devicefidelity.lib.APISendEvent;
import com.devicefidelity.lib.SDAPDUConnection;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;

public final class DeviceFidelityConnection implements APISendEvent, SecureElement {
    /**
     * Wanted contactless state. open turns payment mode off while the 7816 interface is in use,
     * and close turns it back on when this is set.
     */
    private boolean contactlessEnabled;
    private SDAPDUConnection connection;
    /**
     * True between a successful open and the matching close; while it is set, open does nothing
     * and enableContactlessInterface only records the flag.
     */
    private boolean interfaceEnabled;
    /**
     * Upper-case AID of the applet currently selected, or null when none is.
     */
    private String selectedAid;
    /**
     * Raw answer to the last SELECT, including its status word; null after close or for
     * RAM_SESSION.
     */
    private byte[] selectResponse;
    private boolean sessionOpened = false;
    private static String versionInfo = "";

    public DeviceFidelityConnection(Activity activity) throws SeConnectionException {
        this.connection = SDAPDUConnection.getInstance();
        // The card path is tried first from the activity, then with the library default; the fixed
        // path is set only if both return false.
        if (!this.connection.setCardPath(activity) && !this.connection.setCardPath()) {
            this.connection.setCardPath("/storage/extSdCard/");
        }
        this.connection.logging(10);
    }

    public final void close(String aid) throws SeConnectionException {
        if (aid != null) {
            try {
                aid = aid.toUpperCase();
                // Both sides are upper case, so the match ignores letter case; any AID other than
                // the selected one is ignored.
                if (this.selectedAid != null && aid.equals(this.selectedAid)) {
                    this.connection.disable7816Interface();
                    this.interfaceEnabled = false;
                    this.selectResponse = null;
                    // Restores contactless payment after leaving the 7816 interface and asks for
                    // the CDI and transaction log of the AID just closed.
                    if (this.contactlessEnabled) {
                        this.connection.PayEnable();
                        this.connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(this.selectedAid));
                    }
                    this.selectedAid = null;
                }
            } catch (IOException e) {
                throw new SeConnectionException(null, "Failed to close the connection to the card.", SeConnectionException.REASON_UNEXPECTED);
            }
        }
    }

    public final void enableContactlessInterface(boolean enable) throws SeConnectionException {
        try {
            // Skipped while an applet is open or when the state is unchanged; the flag is still
            // updated, so close applies it later.
            if (!this.interfaceEnabled && this.contactlessEnabled != enable) {
                if (enable) {
                    this.connection.openSession();
                    this.connection.setAutoRfOn(true);
                    // When an AID is still selected, its CDI and transaction log are requested
                    // asynchronously after RF is turned on.
                    if (this.selectedAid != null) {
                        this.connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(this.selectedAid));
                    }
                } else {
                    this.connection.openSession();
                    this.connection.setAutoRfOn(false);
                }
            }
            this.contactlessEnabled = enable;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SeConnectionException(null, "Failed to enable/disable contactless interface.", SeConnectionException.REASON_UNEXPECTED);
        }
    }

    /**
     * Switching to a different AID closes the current one first, so each exchange runs against the
     * applet named by aid.
     */
    public final byte[] exchange(String aid, byte[] command) throws SeConnectionException {
        aid = aid.toUpperCase();
        if (!(this.selectedAid == null || aid.equals(this.selectedAid))) {
            close(this.selectedAid);
        }
        // Opens only when nothing is selected; a successful open sets selectedAid to this aid.
        if (this.selectedAid == null) {
            open(aid);
        }
        try {
            byte[] response = this.connection.exchangeData(command);
            // Assumes a response of at least two bytes. SW1 0x6C means wrong Le, and the
            // command is resent with Le taken from SW2. SW1 0x61 means more data is available
            // and is followed by one GET RESPONSE (00 C0 00 00 SW2).
            byte sw1 = response[response.length - 2];
            if (0x6C == sw1) {
                // The caller's command array is changed in place: a status of 6C 20 sets its Le
                // byte to 0x20 before the resend, and the caller sees the new value.
                command[4] = response[response.length - 1];
                response = this.connection.exchangeData(command);
            } else if (0x61 == sw1) {
                response = this.connection.exchangeData(new byte[]{0, (byte) 0xC0, 0, 0, response[response.length - 1]});
            }
            // Status words other than 6C and 61, including errors, are returned unchanged.
            return response;
        } catch (IOException e) {
            throw new SeConnectionException(command, "Failed to exchange APDU with the card.", SeConnectionException.REASON_UNEXPECTED);
        }
    }

    public final byte[] getSelectResponse(String aid) {
        // The aid argument is ignored; the answer comes from the last SELECT made by open.
        return this.selectResponse;
    }

    public final int getType() {
        return 2;
    }

    public final void open(String aid) throws SeConnectionException {
        // Does nothing when the 7816 interface is already enabled, whatever aid is passed.
        if (!this.interfaceEnabled) {
            String message;
            // The session is opened once per object. An exception whose message is exactly
            // "Invalid session" gets one retry; any other failure throws with
            // REASON_SE_NOT_PRESENT.
            if (!this.sessionOpened) {
                try {
                    this.connection.openSession();
                    this.sessionOpened = true;
                } catch (IOException e) {
                    throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
                } catch (Exception e2) {
                    message = e2.getMessage();
                    if (message == null || message.compareTo("Invalid session") != 0) {
                        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
                    }
                    try {
                        this.connection.openSession();
                        this.sessionOpened = true;
                    } catch (Exception e4) {
                        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", SeConnectionException.REASON_SE_NOT_PRESENT);
                    }
                }
            }
            try {
                if (this.contactlessEnabled) {
                    // Contactless payment is turned off before the 7816 interface is enabled;
                    // close turns it back on.
                    this.connection.PayDisable();
                }
                this.connection.enable7816Interface();
                this.interfaceEnabled = true;
                // RAM_SESSION enables the interface without selecting an applet.
                if (aid.equals("RAM_SESSION")) {
                    this.selectResponse = null;
                } else {
                    byte[] aidBytes = ByteArray.hexStrToBytes(aid);
                    // SELECT by name: 00 A4 04 00, then Lc, then the AID; a 7-byte AID gives a
                    // 12-byte command.
                    byte[] command = new byte[aidBytes.length + 5];
                    command[0] = 0;
                    command[1] = (byte) 0xA4;
                    command[2] = 4;
                    command[3] = 0;
                    command[4] = (byte) aidBytes.length;
                    System.arraycopy(aidBytes, 0, command, 5, aidBytes.length);
                    this.selectResponse = this.connection.exchangeData(command);
                    // Status word from the last two bytes of the response
                    int statusWord = ((this.selectResponse[this.selectResponse.length - 2] & 0xff) << 8)
                            + (this.selectResponse[this.selectResponse.length - 1] & 0xff);
                    // Any status word other than 0x9000 fails the select.
                    if (0x9000 != statusWord) {
                        throw new SeConnectionException(command, "Failed to select the Applet.", statusWord, SeConnectionException.REASON_APPLET_NOT_PRESENT);
                    }
                }
                // Stored upper case so that close and exchange can compare it with their
                // upper-cased AID.
                this.selectedAid = aid.toUpperCase();
            } catch (Exception e3) {
                // Any failure here tears down the whole session and drops the SDAPDUConnection
                // reference, so this object cannot be reused afterwards. A failed select keeps its
                // status word.
                release();
                throw (e3 instanceof SeConnectionException) ? (SeConnectionException) e3 : new SeConnectionException(null, "Failed to connect to the card.", SeConnectionException.REASON_UNEXPECTED);
            }
        }
    }

    public final void release() {
        try {
            // close(null) does nothing, so with no AID selected this only tears down the
            // connection.
            close(this.selectedAid);
        } catch (SeConnectionException e0) {
        }
        // A second release finds the connection null and only resets the session flag.
        if (this.connection == null) {
            this.sessionOpened = false;
            return;
        }
        // Each teardown step swallows its IOException so the later steps still run, and the
        // finally block drops the connection even if closeSession fails.
        try {
            this.connection.disable7816Interface();
        } catch (IOException e) {
        }
        try {
            this.connection.PayDisable();
        } catch (IOException e2) {
        }
        try {
            this.connection.closeSession();
        } catch (IOException e3) {
        } finally {
            this.sessionOpened = false;
            this.connection = null;
        }
    }

    public final String toString() {
        return "Device Fidelity In2Pay " + versionInfo;
    }
}
