package com.calrolix.e.b;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;

/**
 * Sends APDUs to one application of a secure element.
 */
public class a {

	private final SecureElement element;
	private final String aid;

	public a(SecureElement element, String aid) {
		this.element = element;
		this.aid = aid;
	}

	/** @return the AID of the application */
	public final String a() {
		return aid;
	}

	/** Sends a command APDU to the application and returns its response. */
	public final byte[] a(byte[] command) throws SeConnectionException {
		return element.exchange(aid, command);
	}

	public final byte[] transmit(byte[] command) throws SeConnectionException {
		return a(command);
	}

	/** Closes the channel to the application. */
	public final void b() throws SeConnectionException {
		element.close(aid);
	}

	public final void close() throws SeConnectionException {
		b();
	}
}
