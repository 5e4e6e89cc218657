/*
 * Callback that receives one CommandType: SYNCHRONISE, EXCHANGE_SE_DATA or NOP.
 */
package com.telmerex.listener;

import com.elrevia.server.listeners.BaseListener;
import com.telmerex.model.CommandType;

public interface CommandListener extends BaseListener {
    void onCommand(CommandType commandType);
}
