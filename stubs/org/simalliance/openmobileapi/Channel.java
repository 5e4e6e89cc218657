// Stand-in for an Open Mobile API logical channel to one selected applet (see SEService).
package org.simalliance.openmobileapi;

import com.calrolix.standin.CardStandIn;

import java.io.IOException;

public class Channel {
    private final Session session;
    private final CardStandIn.Selection selection;
    private boolean closed;

    Channel(Session session, CardStandIn.Selection selection) {
        this.session = session;
        this.selection = selection;
    }

    public byte[] transmit(byte[] command) throws IOException {
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("Channel is closed");
            }
        }
        return selection.transmit(command);
    }

    /** The SELECT that opened the channel succeeded: 90 00 */
    public byte[] getSelectResponse() {
        // This is always 90 00, unlike Open Mobile API, which gives the applet's own SELECT
        // response.
        return new byte[] { (byte) 0x90, 0x00 };
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        session.remove(this);
    }
}
