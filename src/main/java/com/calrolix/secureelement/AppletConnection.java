package com.calrolix.secureelement;

/**
 * Sends APDUs to one application of a secure element.
 */
public class AppletConnection {

	private final SecureElement element;
	private final String aid;

	/**
	 * Holds no channel itself: every call names the element and the AID again.
	 */
	public AppletConnection(SecureElement element, String aid) {
		this.element = element;
		this.aid = aid;
	}

	/** @return the AID of the application */
	public final String getAid() {
		return aid;
	}

	/** Sends a command APDU to the application and returns its response. */
	public final byte[] transmit(byte[] command) throws SeConnectionException {
		return element.exchange(aid, command);
	}

	/** Closes the channel to the application. */
	public final void close() throws SeConnectionException {
		element.close(aid);
	}
}
