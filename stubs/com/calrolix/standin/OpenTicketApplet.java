// Stand-in for the SIM's platform applet (A00000035700FF) that keeps whether the wallet's
// open-ticket feature is authorised: 80 F4 01 01 authorises it, 80 F4 01 00 withdraws it.
package com.calrolix.standin;

import com.calrolix.apdu.ApduProcessor;

public final class OpenTicketApplet implements ApduProcessor {
    public static final String AID = "A00000035700FF";
    private boolean openTicket;

    public synchronized boolean isOpenTicketAuthorized() {
        return openTicket;
    }

    @Override
    public synchronized byte[] process(byte[] command) {
        if (command[0] != (byte) 0x80 || command[1] != (byte) 0xF4) {
            return new byte[] { 0x6D, 0 };
        }
        if (command[2] != 1 || (command[3] & 0xFE) != 0) {
            return new byte[] { 0x6A, (byte) 0x86 };
        }
        openTicket = command[3] == 1;
        return new byte[] { (byte) 0x90, 0 };
    }
}
