/*
 * Callback pair: success, or failure with the SeConnectionException behind it.
 */
package com.elrevia.sdk.listeners;

import com.calrolix.secureelement.SeConnectionException;

public interface BLEListener {
	void success();
	void failure(SeConnectionException cause);
}
