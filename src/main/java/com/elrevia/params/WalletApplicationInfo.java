package com.elrevia.params;

/**
 * What the device tells the server of each wallet application it holds when it synchronises.
 */
public class WalletApplicationInfo {

	private final String walletAppId;
	private final int qualifier;
	private final String metadataVersion;

	/**
	 * The triple WalletApplication.getWalletAppInfo builds; metadataVersion may be null.
	 */
	public WalletApplicationInfo(final String walletAppId, final int qualifier, final String metadataVersion) {
		this.walletAppId = walletAppId;
		this.qualifier = qualifier;
		this.metadataVersion = metadataVersion;
	}
}
