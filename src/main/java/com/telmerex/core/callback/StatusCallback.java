package com.telmerex.core.callback;

/**
 * An interface used to acknowledge the completion of requests
 * to retrieve status and notify errors.
 */
public interface StatusCallback {
    /**
     * A method called to notify source when state changes.
     *
     * @param applicationNotRunning Whether the host application was not running when the work began.
     */
    void onStateChanged(boolean applicationNotRunning);

    /**
     * Indicates that the call failed.
     *
     * @param error  The exception that caused the failure.
     * @param applicationNotRunning  Whether the host application was not running when the work began.
     */
    void onFailure(Exception error, boolean applicationNotRunning);
}
