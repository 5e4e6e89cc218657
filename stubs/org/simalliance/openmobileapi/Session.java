// Stand-in for an Open Mobile API session on a reader's secure element (see SEService).
package org.simalliance.openmobileapi;

import com.calrolix.standin.CardStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Opens logical channels by selecting applets on the reader's card, keeps track of them, and on
 * close shuts each channel before removing itself from the reader.
 */
public class Session {
    private final Reader reader;
    private final CardStandIn card;
    private final List<Channel> channels = new ArrayList<>();
    private boolean closed;

    Session(Reader reader, CardStandIn card) {
        this.reader = reader;
        this.card = card;
    }

    /** Selects the applet on a new logical channel; an AID the card lacks answers 6A82. */
    public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        CardStandIn.Selection selection = card.select(aid);
        if (selection == null) {
            throw new NoSuchElementException("SELECT answered 6A82");
        }
        Channel channel = new Channel(this, selection);
        channels.add(channel);
        return channel;
    }

    public void closeChannels() {
        List<Channel> open;
        synchronized (this) {
            open = new ArrayList<>(channels);
        }
        for (Channel channel : open) {
            channel.close();
        }
    }

    public void close() {
        closeChannels();
        synchronized (this) {
            closed = true;
        }
        reader.remove(this);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    synchronized void remove(Channel channel) {
        channels.remove(channel);
    }
}
