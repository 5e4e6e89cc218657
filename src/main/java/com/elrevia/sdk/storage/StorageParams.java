/*
 * String constants naming persistent-store tables and configuration keys. Each table constant's
 * value equals its own name, and so does each key's except the two GCM keys, whose values drop the
 * KEY_ prefix.
 */
package com.elrevia.sdk.storage;

public interface StorageParams {

	// Table names
	public static final String TABLE_CONFIG = "TABLE_CONFIG";
	public static final String TABLE_CARDS = "TABLE_CARDS";
	public static final String TABLE_BLE = "TABLE_BLE";
	public static final String TABLE_ACTIVE = "TABLE_ACTIVE";

	// Keys
	public static final String KEY_GCM_TOKEN = "GCM_TOKEN";
	public static final String KEY_GCM_UPDATE_REQUIRED = "GCM_UPDATE_REQUIRED";
	public static final String KEY_REGISTERED = "KEY_REGISTERED";
	public static final String KEY_WALLET_INSTANCE_ID = "KEY_WALLET_INSTANCE_ID";
	public static final String KEY_DEBUG_SERVER_URL = "KEY_DEBUG_SERVER_URL";
	public static final String KEY_DEBUG_SERVER_USERNAME = "KEY_DEBUG_SERVER_USERNAME";
	public static final String KEY_DEBUG_SERVER_PASSWORD = "KEY_DEBUG_SERVER_PASSWORD";
	public static final String KEY_DEVICEID = "KEY_DEVICEID";
	public static final String KEY_CARD_STORE_INCOMPATIBLE = "KEY_CARD_STORE_INCOMPATIBLE";
	
	/**
	 * Set apart from the keys; its value, unlike every other constant here, ends in a colon.
	 */
	public static final String QUALIFIER_SEPERATOR = "QUALIFIER:";
}
