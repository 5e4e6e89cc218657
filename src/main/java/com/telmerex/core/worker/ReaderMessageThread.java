/*
 * Delivers one reader message to a SeUIListener from its own thread, so the listener runs off the
 * caller's thread. run first checks whether the message type is the Bluetooth state type and, if
 * so, maps the first data byte to a BLE plugin state. It then forwards the type and data unchanged
 * to the listener.
 */
package com.telmerex.core.worker;

import com.elrevia.sdk.enums.BLEPluginTypes;
import com.elrevia.sdk.enums.PluginMessageTypes;
import com.elrevia.sdk.listeners.SeUIListener;

/**
 * Passes reader messages to the SeUIListener on a separate thread.
 */
public final class ReaderMessageThread extends Thread {

    private SeUIListener listener;
    private int messageType;
    private byte[] messageData;

    public ReaderMessageThread(SeUIListener listener, int messageType, byte[] messageData) {
        this.listener = listener;
        this.messageType = messageType;
        this.messageData = messageData;
    }


    public final void run() {
        if (messageType == PluginMessageTypes.BLUETOOTH_STATE.getType()) {
            // For Bluetooth state messages the data must hold at least one byte, since
            // messageData[0] is read; when the lookup returns null the switch is skipped.
            BLEPluginTypes type = BLEPluginTypes.getTypeFromState(messageData[0]);

            if (type != null) {
                switch (type) {
                    case PLUGIN_BLESTATE_CONNECTED:
                        break;
                    case PLUGIN_BLESTATE_DISCONNECTED:
                        break;
                    case PLUGIN_BLESTATE_NOT_ACTIVATED:
                        break;
                    case PLUGIN_BLESTATE_NOT_SUPPORTED:
                        break;
                    case PLUGIN_BLESTATE_ERROR:
                        break;
                    case PLUGIN_BLESTATE_INIT_DONE:
                        break;
                    case PLUGIN_BLESTATE_UNKNOWN:
                        break;
                }
            }
        }

        // With a null listener the message is dropped; otherwise it is forwarded whether or not it
        // was a Bluetooth state.
        if (listener != null) {
            listener.onReceiveMessageFromReader(messageType, messageData);
        }
    }
}
