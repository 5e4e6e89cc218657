/*
 * Callback a LogManager invokes whenever its log text changes or is cleared.
 */
package com.telmerex.bleplugin;

public interface LogManagerListener {
    void logHasChanged();
}
