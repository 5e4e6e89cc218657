package com.elrevia.params;

/**
 * The list of status codes that can be returned from the libs. Check the programmers guide for full status code description.
 */
public class StatusCodes {

	/**
	 * Response code for GCM token authentication failure
	 */
	public static final int GCM_AUTH_FAILED = 89000;

	/**
	 * OK status code
	 */
	public static final int OK = 29000;

	/**
	 * The wallet is already registered
	 */
	public static final int WALLET_ALREADY_REGISTERED = 49000;

	/**
	 * Registration ID not found
	 */
	public static final int REG_ID_NOT_FOUND = 49100;

	/**
	 * Registration State confirmation token is invalid
	 */
	public static final int REG_ID_INVALID_TOKEN = 49200;

	/**
	 * when error code not found
	 */
	public static final int REG_ID_UNKNOWN = 69001;

	/**
	 * Registration State has invalid state
	 */
	public static final int REG_ID_UNKNOWN_STATE = 69000;

	/**
	 * Synchronisation failed
	 */
	public static final int SYNC_FAILED = 69100;

	/**
	 * Push retries exceeded
	 */
	public static final int PUSH_RETRIES_EXCEEDED = 69200;

	/**
	 * Sending the SMS failed
	 */
	public static final int SMS_FAILED = 69300;

	/**
	 * TECHNICAL ERROR. Status code text contains more information.
	 */
	public static final int TECHNICAL_ERROR = 69900;
	
	/**
	 * Negative codes, unlike the positive ones, are not listed as coming from the server.
	 */
	public static final int CERTIFICATE_NOT_VALID= -999;

	/** Code returned by the server in case of unauthorised */
	public static final int UNAUTHORISED_CODE = 401;

	/**
	 * Negative, so it cannot collide with the positive status codes or the HTTP 401 above.
	 */
	public static final int SERVER_INVALID_RESPONSE = -1;

}
