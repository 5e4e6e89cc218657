/*
 * Callback that receives a success flag and the resulting bytes.
 */
package com.telmerex.listener;

import com.elrevia.server.listeners.BaseListener;

public interface BytesResultListener extends BaseListener {
    void onBytesResult(boolean success, byte[] result);
}
