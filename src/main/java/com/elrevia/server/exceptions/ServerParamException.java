package com.elrevia.server.exceptions;

/**
 * Thrown when the server URL, the client id or the client secret has not been set. Each flag tells
 * whether that parameter is present.
 */
public class ServerParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerParamException(final boolean urlSet, final boolean idSet, final boolean secretSet) {
		// With only the URL set, the message reads "Server parameters missing: client id client
		// secret".
		super("Server parameters missing:" + (urlSet ? "" : " URL") + (idSet ? "" : " client id")
				+ (secretSet ? "" : " client secret"));
	}
}
