/*
 * Checked exception naming a missing wallet application by id and qualifier, the same pair
 * CardStore.retrieveStoredWalletApplication takes; getMessage returns null.
 */
package com.elrevia.sdk.exceptions;

public class WalletApplicationNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String walletAppId;
	
	private int qualifier;
	
	public WalletApplicationNotFoundException(String walletAppId, int qualifier) {
		this.walletAppId = walletAppId;
		this.qualifier = qualifier;
	}
	
	public int getQualifier() {
		return qualifier;
	}
	
	public String getWalletAppId() {
		return walletAppId;
	}

}
