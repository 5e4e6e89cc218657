/*
 * Callback that receives a success flag, a result string and a type string.
 */
package com.telmerex.listener;

import com.elrevia.server.listeners.BaseListener;

public interface StringResultListener extends BaseListener {
    void onStringResult(boolean success, String result, String type);
}
