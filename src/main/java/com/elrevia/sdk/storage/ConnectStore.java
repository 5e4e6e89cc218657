/*
 * Joins BLEStore, CardStore and WalletConfig without adding methods, so one implementation serves
 * all three.
 */
package com.elrevia.sdk.storage;

public interface ConnectStore extends BLEStore, CardStore, WalletConfig {
	
}
