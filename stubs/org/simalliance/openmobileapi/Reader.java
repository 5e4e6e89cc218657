// Stand-in for an Open Mobile API reader: a secure element slot of the phone (see SEService); the
// SIM's chip holds the platform applet of the open-ticket feature.
package org.simalliance.openmobileapi;

import com.calrolix.standin.CardStandIn;
import com.calrolix.standin.OpenTicketApplet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Reader {
    private final String name;
    private final List<Session> sessions = new ArrayList<>();
    /** The secure element in the slot; null when there is none */
    public CardStandIn card = new CardStandIn();

    Reader(String name) {
        this.name = name;
        if (name.equals("SIM1")) {
            card.install(OpenTicketApplet.AID, new OpenTicketApplet());
        }
    }

    public String getName() {
        return name;
    }

    public boolean isSecureElementPresent() {
        return card != null;
    }

    public synchronized Session openSession() throws IOException {
        if (card == null) {
            throw new IOException("Secure element not present");
        }
        Session session = new Session(this, card);
        sessions.add(session);
        return session;
    }

    public void closeSessions() {
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<>(sessions);
        }
        for (Session session : open) {
            session.close();
        }
    }

    synchronized void remove(Session session) {
        sessions.remove(session);
    }
}
