package com.telmerex.core.callback;

/**
 * An interface used to acknowledge the completion of requests
 * to retrieve status and notify errors.
 */
public interface StatusCallback {
    /**
     * A method called to notify source when state changes.
     *
     * @param enabled New state of feature.
     */
    void onStateChanged(boolean enabled);

    /**
     * Indicates that the call failed.
     *
     * @param error  The exception that caused the failure.
     * @param retry  The state of continuous retry for the failed action.
     */
    void onFailure(Exception error, boolean retry);
}
