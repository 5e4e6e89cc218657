/*
 * Single callback receiving a message from the reader as an int type and raw bytes.
 */
package com.elrevia.sdk.listeners;

public interface SeUIListener {
	void onReceiveMessageFromReader(int messageType, byte[] data);
}
