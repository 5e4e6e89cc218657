package com.calrolix.secureelement;

/**
 * Provides extended information about SeConnection exceptions.
 * 
 * @see SecureElement
 */
@SuppressWarnings("serial")
public class SeConnectionException extends RuntimeException {
	
	/** The Secure Element is not present */
	public static final byte REASON_SE_NOT_PRESENT = 1;
	/** The destination application is missing on the Secure Element */
	public static final byte REASON_APPLET_NOT_PRESENT = 2;
	/** The Secure Element or the destination applet could not process the request */
	public static final byte REASON_APPLET_BUSY = 3;
	/** Critical errors */
	public static final byte REASON_CRITIAL = 0;
	/** Unexpected errors */
	public static final byte REASON_UNEXPECTED = 4;
	/** Security exception */
	public static final byte SECURITY_EXCEPTION = 5;

	/** @hide */
	private byte[] commandApdu;
	/** @hide */
	private byte reason = REASON_UNEXPECTED;
	/** @hide */
	private int statusWord;
	/** @hide */
	private Throwable throwable;
	
	public SeConnectionException(Throwable cause) {
		// cause must not be null. It is kept only in throwable, so getCause() stays null.
		super(cause.getMessage());
		throwable = cause;
	}

	/**
	 * Without a reason argument, reason stays REASON_UNEXPECTED. Without a status word, it is 0.
	 */
	public SeConnectionException(byte[] commandApdu, String detailedMessage) {
		super(detailedMessage);
		this.commandApdu = commandApdu;
	}

	public SeConnectionException(byte[] commandApdu, String detailedMessage, byte reason) {
		super(detailedMessage);
		this.reason = reason;
		this.commandApdu = commandApdu;
	}

	public SeConnectionException(byte[] commandApdu, String detailedMessage, int statusWord) {
		super(detailedMessage);
		this.statusWord = statusWord;
		this.commandApdu = commandApdu;
	}

	public SeConnectionException(byte[] commandApdu, String detailedMessage, int statusWord, byte reason) {
		super(detailedMessage);
		this.reason = reason;
		this.statusWord = statusWord;
		this.commandApdu = commandApdu;
	}

	/**
	 * May be null. Most throw sites pass no command. Returns the stored array itself.
	 */
	public byte[] getCommandApdu() {
		return commandApdu;
	}

	/** One of the REASON_ constants or {@link #SECURITY_EXCEPTION} */
	public byte getReason() {
		return reason;
	}

	/** Card answer */
	public int getStatusWord() {
		return statusWord;
	}
	
	/** @hide */
	public Throwable getThrowable() {
		// Non-null only when built from the Throwable constructor.
		return throwable;
	}
}
