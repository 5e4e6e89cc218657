// Stand-in for the chip of a secure element (the SIM, the embedded SE, the microSD's chip), which
// the Open Mobile API and DeviceFidelity stand-ins talk to. It holds applets by AID: those
// installed on it (each chip comes with a card manager and a MIFARE service manager), else the project's simulated applets (com.calrolix.apdu, routed as
// SimulatedSeConnection routes them). A SELECT of any other AID answers 6A82. Answers go through
// the T=0 transport: a command with data whose answer has data gets 61xx and the data through
// GET RESPONSE; an Le that does not match the answer's length gets 6Cxx.
package com.calrolix.standin;

import com.calrolix.apdu.ApduProcessor;
import com.calrolix.apdu.SimulatedSeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class CardStandIn {
    private final Map<String, ApduProcessor> applets = new HashMap<>();

    public CardStandIn() {
        install(CardManager.AID, new CardManager());
        install(MifareServiceManager.AID, new MifareServiceManager());
    }

    public synchronized void install(String aid, ApduProcessor applet) {
        applets.put(aid.toUpperCase(), applet);
    }

    /** Selects the applet of the AID: null when the card has none (6A82). */
    public synchronized Selection select(byte[] aid) {
        final String hex = ByteArray.bytesToHexString(aid, "");
        ApduProcessor applet = applets.get(hex);
        if (applet == null) {
            final SimulatedSeConnection simulated = new SimulatedSeConnection();
            try {
                simulated.open(hex);
            } catch (SeConnectionException e) {
                return null;
            }
            applet = command -> simulated.exchange(hex, command);
        }
        return new Selection(applet);
    }

    /** The applet selected on one channel, with the answer waiting for GET RESPONSE. */
    public static final class Selection {
        private final ApduProcessor applet;
        private byte[] pending;

        Selection(ApduProcessor applet) {
            this.applet = applet;
        }

        public synchronized byte[] transmit(byte[] command) {
            if (pending != null && (command[1] & 0xFF) == 0xC0) {
                return getResponse(command.length > 4 ? command[4] & 0xFF : 0);
            }
            pending = null;
            byte[] response;
            try {
                response = applet.process(command);
            } catch (SeConnectionException e) {
                int sw = (e.getStatusWord() != 0) ? e.getStatusWord() : 0x6F00;
                return new byte[] { (byte) (sw >> 8), (byte) sw };
            }
            int length = response.length - 2;
            if (length <= 0 || command.length < 5) {
                return response;
            }
            if (command.length > 5) {
                pending = response;
                return new byte[] { 0x61, (byte) Math.min(length, 256) };
            }
            int le = (command[4] == 0) ? 256 : command[4] & 0xFF;
            if (le != length) {
                return new byte[] { 0x6C, (byte) Math.min(length, 256) };
            }
            return response;
        }

        private byte[] getResponse(int le) {
            int length = pending.length - 2;
            int n = Math.min((le == 0) ? 256 : le, length);
            byte[] out = Arrays.copyOf(pending, n + 2);
            if (n < length) {
                pending = Arrays.copyOfRange(pending, n, pending.length);
                out[n] = 0x61;
                out[n + 1] = (byte) Math.min(length - n, 256);
            } else {
                out[n] = pending[length];
                out[n + 1] = pending[length + 1];
                pending = null;
            }
            return out;
        }
    }
}
