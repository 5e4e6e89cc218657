package com.calrolix.wallet;

import com.calrolix.lokplatform.Platform;
import com.calrolix.lokplatform.PlatformException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

/**
 * The wallet of the platform, kept on the UICC.
 */
public final class Wallet {

	/** Command to the platform applet: 80 F4, P1 the feature, P2 01 to authorise or 00 not. */
	private static final byte CLA = (byte) 0x80;
	private static final byte INS_AUTHORIZE_FEATURE = (byte) 0xF4;
	private static final byte FEATURE_OPEN_TICKET = 0x01;

	private final Platform platform;

	public Wallet(Platform platform) {
		this.platform = platform;
	}

	/** @return whether the platform of the wallet still stands */
	public final boolean isEnabled() {
		return platform.isCurrent();
	}

	/**
	 * Authorises or withdraws the open-ticket feature in the platform applet on the UICC.
	 * @param aid the platform applet
	 * @throws SeConnectionException the UICC or the applet refused
	 */
	public final void authorizeOpenTicketFeature(String aid, boolean enable)
			throws SeConnectionException, PlatformException {
		// The UICC is element 0, opened once per platform and kept.
		SecureElement uicc = platform.getSecureElement(0);
		// Five bytes: P2 01 authorises, 00 withdraws, and the last byte is Le 00.
		byte[] command = { CLA, INS_AUTHORIZE_FEATURE, FEATURE_OPEN_TICKET, (byte) (enable ? 1 : 0), 0 };
		try {
			byte[] response = uicc.exchange(aid, command);
			// The status word is read from the last two bytes of the response.
			int sw = ByteArray.getShortBE(response, response.length - 2);
			if (sw != 0x9000) {
				throw new SeConnectionException(command, "The open-ticket feature was refused.", sw);
			}
		} finally {
			// The channel is closed whether the applet refused or the exchange threw.
			uicc.close(aid);
		}
	}
}
