/*
 * Reads a unique identifier from a secure element applet by sending one fixed command and
 * formatting part of the reply as hex.
 */
package com.telmerex.core.technology;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

public final class UidReader extends com.calrolix.secureelement.AppletConnection {

    private  com.calrolix.secureelement.SecureElement element;


    public UidReader(com.calrolix.secureelement.SecureElement e, String aid) {
        super(e, aid);
        this.element = e;
    }

    public final String getUid() {
        String uid = null;
        byte[] result = null;
        try {
            element.open(getAid());
            byte[] apdu = new byte[]{(byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00};
            result = transmit(apdu);
        } catch (SeConnectionException e) {
        } catch (UnsatisfiedLinkError e) {
            result = null;
        }
            // Bytes 13 to 20 of the reply become the uid as 16 hex characters, so a reply must
            // hold at least 21 bytes. If the open or the exchange fails, result stays null and no
            // uid is formed.
            if (result != null) {
                byte[] rawUid = new byte[8];
                System.arraycopy(result, 13, rawUid, 0, 8);
                uid = ByteArray.bytesToHexString(rawUid);
            }
        // close() runs on every path, including after failures, then null is returned when no uid was
        // read.
        close();
        return uid;
    }
}
