package com.calrolix.card;

import android.app.Activity;

import com.devicefidelity.lib.APISendEvent;
import com.devicefidelity.lib.SDAPDUConnection;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;

/**
 * Bridges the SeConnection contract onto an SDAPDUConnection: at most one AID is selected at a
 * time, and the contactless (pay) mode is suspended while the 7816 interface is enabled and
 * restored when it is closed.
 */
public final class DeviceFidelityConnection implements APISendEvent, SecureElement {
    private boolean contactlessEnabled;
    private SDAPDUConnection connection;
    private boolean interfaceEnabled;
    private String selectedAid;
    private byte[] selectResponse;
    private boolean sessionOpened = false;
    private static String versionInfo = "";

    public DeviceFidelityConnection(Activity activity) throws SeConnectionException {
        this.connection = SDAPDUConnection.getInstance();
        // Tries the activity-based card path first, then the no-argument form, and only falls back
        // to a fixed external storage path when both return false.
        if (!(!this.connection.setCardPath(activity) ? this.connection.setCardPath() : true)) {
            this.connection.setCardPath("/storage/extSdCard/");
        }
        this.connection.logging(10);
    }

    /**
     * Does nothing for a null AID or one that is not the currently selected AID (compared
     * upper-cased). Closing the selected AID restores contactless mode if it was enabled before
     * open.
     */
    public final void close(String str) throws SeConnectionException {
        if (str != null) {
            try {
                str = str.toUpperCase();
                if (this.selectedAid != null && str.equals(this.selectedAid)) {
                    this.connection.disable7816Interface();
                    this.interfaceEnabled = false;
                    this.selectResponse = null;
                    if (this.contactlessEnabled) {
                        this.connection.PayEnable();
                        // Runs before selectedAid is cleared below because it needs the AID bytes.
                        this.connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(this.selectedAid));
                    }
                    this.selectedAid = null;
                }
            } catch (IOException e) {
                throw new SeConnectionException(null, "Failed to close the connection to the card.", (byte) 4);
            }
        }
    }

    public final void enableContactlessInterface(boolean z) throws SeConnectionException {
        try {
            // While the 7816 interface is in use only the flag is recorded. The RF setting is
            // applied on the next enable call made with the interface closed.
            if (!this.interfaceEnabled && this.contactlessEnabled != z) {
                if (z) {
                    this.connection.openSession();
                    this.connection.setAutoRfOn(true);
                    if (this.selectedAid != null) {
                        this.connection.getCdiAndTransactionLogRecordAsync(-1, ByteArray.hexStrToBytes(this.selectedAid));
                    }
                } else {
                    this.connection.openSession();
                    this.connection.setAutoRfOn(false);
                }
            }
            // Set even when no call was made, so close can later restore the requested mode.
            this.contactlessEnabled = z;
        } catch (Exception e) {
            e.printStackTrace();
            throw new SeConnectionException(null, "Failed to enable/disable contactless interface.", (byte) 4);
        }
    }

    /**
     * Switching to a different AID closes the current one first, so each exchange runs against the
     * applet named by str.
     */
    public final byte[] exchange(String str, byte[] bArr) throws SeConnectionException {
        str = str.toUpperCase();
        if (!(this.selectedAid == null || str.equals(this.selectedAid))) {
            close(this.selectedAid);
        }
        if (this.selectedAid == null) {
            open(str);
        }
        try {
            byte[] exchangeData = this.connection.exchangeData(bArr);
            // Assumes a response of at least two bytes. SW1 0x6C (108) means wrong Le, and the
            // command is resent with Le taken from SW2. SW1 0x61 (97) means more data is available
            // and is followed by one GET RESPONSE (00 C0 00 00 SW2).
            byte b = exchangeData[exchangeData.length - 2];
            if (108 == b) {
                // Modifies the caller's array in place and assumes it has at least five bytes.
                bArr[4] = exchangeData[exchangeData.length - 1];
                exchangeData = this.connection.exchangeData(bArr);
            } else if (97 == b) {
                exchangeData = this.connection.exchangeData(new byte[]{(byte) 0, (byte) -64, (byte) 0, (byte) 0, exchangeData[exchangeData.length - 1]});
            }
            return exchangeData;
        } catch (IOException e) {
            throw new SeConnectionException(bArr, "Failed to exchange APDU with the card.", (byte) 4);
        }
    }

    /**
     * The AID argument is ignored. This returns the response of the last select, or null after
     * close or for RAM_SESSION.
     */
    public final byte[] getSelectResponse(String str) {
        return this.selectResponse;
    }

    public final int getType() {
        return 2;
    }

    /**
     * Does nothing while the interface is already enabled. A first openSession failing with the
     * exact message "Invalid session" is retried once; any other failure aborts.
     */
    public final void open(String str) throws SeConnectionException {
        if (!this.interfaceEnabled) {
            String message;
            if (!this.sessionOpened) {
                try {
                    this.connection.openSession();
                    this.sessionOpened = true;
                } catch (IOException e) {
                    throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", (byte) 1);
                } catch (Exception e2) {
                    message = e2.getMessage();
                    if (message == null || message.compareTo("Invalid session") != 0) {
                        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", (byte) 1);
                    }
                    try {
                        this.connection.openSession();
                        this.sessionOpened = true;
                    } catch (Exception e4) {
                        throw new SeConnectionException(null, "Unable to connect to In2Pay SD card", (byte) 1);
                    }
                }
            }
            try {
                if (this.contactlessEnabled) {
                    this.connection.PayDisable();
                }
                this.connection.enable7816Interface();
                this.interfaceEnabled = true;
                // RAM_SESSION enables the interface without sending a SELECT.
                if (str.equals("RAM_SESSION")) {
                    this.selectResponse = null;
                } else {
                    byte[] hexStrToBytes = ByteArray.hexStrToBytes(str);
                    // SELECT by name: 00 A4 04 00, Lc = AID length, then the AID bytes. For
                    // example, a 7-byte AID gives a 12-byte command.
                    byte[] bArr = new byte[(hexStrToBytes.length + 5)];
                    bArr[0] = (byte) 0;
                    bArr[1] = (byte) -92;
                    bArr[2] = (byte) 4;
                    bArr[3] = (byte) 0;
                    bArr[4] = (byte) hexStrToBytes.length;
                    System.arraycopy(hexStrToBytes, 0, bArr, 5, hexStrToBytes.length);
                    this.selectResponse = this.connection.exchangeData(bArr);
                    // Status word from the last two bytes of the response
                    int short16 = ((this.selectResponse[this.selectResponse.length - 2] & 0xff) << 8)
                            + (this.selectResponse[this.selectResponse.length - 1] & 0xff);
                    // 36864 is 0x9000. Any other status word fails the select.
                    if (36864 != short16) {
                        throw new SeConnectionException(bArr, "Failed to select the Applet.", short16, (byte) 2);
                    }
                }
                this.selectedAid = str.toUpperCase();
            } catch (Exception e3) {
                // Any failure here tears down the whole session and drops the SDAPDUConnection
                // reference, so this object cannot be reused afterwards. A failed select keeps its
                // status word.
                release();
                throw (e3 instanceof SeConnectionException) ? (SeConnectionException) e3 : new SeConnectionException(null, "Failed to connect to the card.", (byte) 4);
            }
        }
    }

    /**
     * Each teardown step ignores its own IOException so the later steps still run. Once connection
     * is null, later calls that use it will fail.
     */
    public final void release() {
        try {
            close(this.selectedAid);
        } catch (SeConnectionException e0) {
        }
        if (this.connection == null) {
            this.sessionOpened = false;
            return;
        }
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
