/*
 * Holds byte constants in three nested groups: BLE adapter states, per-project enabled state and
 * message kinds.
 */
package com.telmerex.bleplugin;

public class PluginTypes {
    /**
     * Values skip 0x04 and 0x05, and the error states start at 0x06.
     */
    public static class PluginBLEState{
        public static final byte PluginBLEStateUnknown =                 0x00;
        public static final byte PluginBLEStateInitDone =                0x01;
        public static final byte PluginBLEStateDisabled =                0x02;
        public static final byte PluginBLEStateEnabled =                 0x03;
        public static final byte PluginBLEStateErrorNotSupported =       0x06;
        public static final byte PluginBLEStateErrorNotActivated =       0x07;
        public static final byte PluginBLEStateErrorGeneral =            0x08;
    }

    public static class PluginProjectState{
        public static final byte PluginProjectStateDisabled =            0x00;
        public static final byte pluginProjectStateEnabled =             0x01;
    }

    /**
     * Message kind codes, numbered in sequence from 0x00 to 0x04.
     */
    public static class PluginMessageType{
        public static final byte PluginMessageTypeIdcMessage =           0x00;
        public static final byte PluginMessageTypeBluetoothState =       0x01;
        public static final byte PluginMessageTypeProjectState =         0x02;
        public static final byte PluginMessageTypeIdcPolling =           0x03;
        public static final byte PluginMessageTypeIdcFileWasRead =       0x04;
    }

}
