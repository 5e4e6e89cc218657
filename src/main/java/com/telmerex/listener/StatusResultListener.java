package com.telmerex.listener;

import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;

/**
 * Receives the outcome status of an operation with its elapsed time and any returned bytes.
 */
public interface StatusResultListener extends BaseListener {
    void onStatusResult(Status status, long elapsedTime, byte[] data);
}
