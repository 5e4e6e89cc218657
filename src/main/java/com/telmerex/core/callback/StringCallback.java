package com.telmerex.core.callback;

/**
 * An interface used to return the current value of a arbitrary string to caller.
 */
public interface StringCallback {
    /**
     * @param value The current value of the string.
     */
    void onValue(String value);
}
