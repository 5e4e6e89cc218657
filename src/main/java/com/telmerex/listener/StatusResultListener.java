package com.telmerex.listener;

import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;

/**
 * Receives the outcome status of an operation with its id and any returned bytes.
 */
public interface StatusResultListener extends BaseListener {
    void onStatusResult(Status status, long operationId, byte[] data);
}
