package com.telmerex.core.callback;

/**
 * A generic callback used to acknowledge the completion of actions or notify
 * of errors.
 */
public interface ResultCallback {
    /**
     * Indicates that the call succeeded.
     */
    void onSuccess();

    /**
     * Indicates that the call failed.
     *
     * @param error The exception that caused the failure.
     */
    void onFailure(Exception error);
}
