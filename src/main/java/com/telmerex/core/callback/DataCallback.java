package com.telmerex.core.callback;

/**
 * An interface used to acknowledge the completion of an
 * asynchronous request for data and pass arbitrary data back to caller.
 */
public interface DataCallback {
    /**
     * Indicates that the request failed.
     *
     * @param error The exception that caused the failure.
     */
    void onFailure(Exception error);

    /**
     * Called when requested data call succeeds.
     *
     * @param data The data requested by the call.
     */
    void onData(final byte[] data);
}
