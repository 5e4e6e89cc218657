// Stand-in for the MIFARE service manager applet (A0000003964D6634) of a secure element's chip
// (CardStandIn): it keeps which service objects, named by 8-byte ids, have their MIFARE emulation
// activated. 80 51 P1 00 Lc=08 {id} deactivates one, P1 01 activates one, P1 02 (no id)
// deactivates all.
package com.calrolix.standin;

import com.calrolix.apdu.ApduProcessor;
import com.calrolix.utilities.ByteArray;

import java.util.Set;
import java.util.TreeSet;

public final class MifareServiceManager implements ApduProcessor {
    public static final String AID = "A0000003964D6634";
    private final Set<String> active = new TreeSet<>();

    /** The ids (hex) of the activated service objects */
    public synchronized Set<String> active() {
        return new TreeSet<>(active);
    }

    @Override
    public synchronized byte[] process(byte[] command) {
        if (command[0] != (byte) 0x80 || command[1] != 0x51) {
            return new byte[] { 0x6D, 0 };
        }
        int length = (command.length > 4) ? command[4] & 0xFF : 0;
        if (command[2] == 2 && length == 0) {
            active.clear();
        } else if ((command[2] == 0 || command[2] == 1) && length == 8 && command.length >= 13) {
            byte[] id = new byte[8];
            System.arraycopy(command, 5, id, 0, 8);
            if (command[2] == 1) {
                active.add(ByteArray.bytesToHexString(id, ""));
            } else {
                active.remove(ByteArray.bytesToHexString(id, ""));
            }
        } else {
            return new byte[] { 0x6A, (byte) 0x86 };
        }
        return new byte[] { (byte) 0x90, 0 };
    }
}
