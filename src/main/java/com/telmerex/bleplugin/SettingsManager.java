/*
 * Holds plugin-wide runtime state in a lazily created singleton: the context and its default
 * shared preferences, the SDK listener, the BLE file-selection mode, a first-in first-out message
 * queue, the device id and a fixed version number. Text settings are validated here, and RSSI and
 * power level are passed on to BleManager rather than stored. release resets the singleton, so
 * state set before it does not carry over to the next getInstance.
 */
package com.telmerex.bleplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmerex.ble.core.BleLibTypes;
import com.telmerex.ble.extensions.SdkListener;

import java.util.Date;
import java.util.LinkedList;

public class SettingsManager {
    public enum BLECommunicationModes {
        BLECommunicationModePreselectFile,
        BLECommunicationModeAllFiles

    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static SettingsManager instance = null;
    private BLECommunicationModes communicationMode = null;

    private Context context;
    private SharedPreferences preferences;
    private SdkListener sdkListener;
    private LinkedList<byte[]> messageQueue = new LinkedList<byte[]>();
    private byte[] deviceId;
    private byte[] versionNumber;
    private Date lastApduTime;

    public static final String COMMUNICATION_MODE_PRESELECT_FILE = "preselected_file";
    public static final String COMMUNICATION_MODE_ALL_FILES      = "all_files";

    public static final int MIN_RSSI_VALUE = -60;

    private SettingsManager(){
        final String versionNumberString = "1.0.3.0";
        String[] split = versionNumberString.split("\\.");

        versionNumber = new byte[4];
        int count = split.length > 4 ? 4 : split.length;
        for(int i = 0; i < count; i++) {
            versionNumber[i] = (byte)Integer.parseInt(split[i]);
        }
        communicationMode = BLECommunicationModes.BLECommunicationModeAllFiles;
    }

    /**
     * Synchronized on the class, like the creation block in getInstance.
     */
    private synchronized static void resetInstance() {
        instance = null;
    }

    public static SettingsManager getInstance(){
        if(instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager();
                }
            }
        }
        return instance;
    }

    public void addMessageToQueue(byte[] msg){
        messageQueue.add(msg);
    }

    public void clearMessageQueue(){
        messageQueue.clear();
    }

    public BLECommunicationModes getBLECommunicationMode(){
        return communicationMode;
    }

    public Context getContext(){
        return context;
    }

    public Date getLastAPDUTime(){
        return lastApduTime;
    }

    /**
     * Returns messages oldest first; an empty queue yields an empty array, never null.
     */
    public byte[] getNextMessageFromQueue(){
        if(messageQueue.size() == 0)
            return new byte[0];
        return messageQueue.removeFirst();
    }

    public SdkListener getSdkListener(){
        return sdkListener;
    }

    /**
     * Returns a copy, so callers cannot change the stored id; it is null until an id is loaded or
     * set.
     */
    public byte[] getUniqueDeviceID(){
        return (deviceId == null) ? null : deviceId.clone();
    }

    public byte[] getVersionNumber(){
        return (versionNumber == null) ? null : versionNumber.clone();
    }

    /**
     * Requires setContext first, as it reads the preferences set there; an absent or empty stored
     * id leaves deviceId unchanged.
     */
    public void loadDeviceId(){
        String id = preferences.getString("deviceId", "");
        if (!id.equalsIgnoreCase("")) {
            deviceId = android.util.Base64.decode(id, android.util.Base64.DEFAULT);
        }
    }

    /**
     * Drops the queue and clears the singleton reference; code still holding this instance keeps
     * its other fields.
     */
    public void release(){
        messageQueue = null;

        SettingsManager.resetInstance();
    }

    public void setBLECommunicationMode(BLECommunicationModes communicationMode) throws PluginException {
        this.communicationMode = communicationMode;
    }

    /**
     * Matches the two mode names ignoring case, so "PRESELECTED_FILE" selects the preselect mode;
     * null is ignored and any other text throws -102.
     */
    public void setBLECommunicationModeAsString(String mode)  throws PluginException{
        if(mode == null)
            return;

        BLECommunicationModes newMode;

        if(mode.equalsIgnoreCase(COMMUNICATION_MODE_PRESELECT_FILE))
            newMode = BLECommunicationModes.BLECommunicationModePreselectFile;
        else if(mode.equalsIgnoreCase(COMMUNICATION_MODE_ALL_FILES))
            newMode = BLECommunicationModes.BLECommunicationModeAllFiles;
        else
            throw new PluginException(-102 ,"CONFIG_PARAM_UPDATED: fileselectionmode is not a useful value: " + mode);

        setBLECommunicationMode(newMode);
    }

    public void setContext(Context context){
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Keeps a copy and persists the id Base64-encoded under "deviceId", the key loadDeviceId
     * reads; apply writes to disk asynchronously, and null is ignored.
     */
    public void setDeviceId(byte[] deviceId) {
        if( deviceId == null)
            return;

        this.deviceId = deviceId.clone();
        preferences.edit().putString("deviceId", android.util.Base64.encodeToString(deviceId,android.util.Base64.DEFAULT)).apply();
    }

    public void setLastAPDUTime(Date date){
        lastApduTime = date;
    }

    /**
     * Maps high, medium, low and ultralow, in any case, to a BleLib power level and passes it to
     * BleManager; null does nothing and other text throws -102.
     */
    public void setPowerLevelAsString(String powerLevelString) throws PluginException {
        if (powerLevelString != null) {
            BleLibTypes.PowerLevel pl = null;
            if (powerLevelString.equalsIgnoreCase("high")) {
                pl = BleLibTypes.PowerLevel.BleLibPowerLevelHigh;

            } else if (powerLevelString.equalsIgnoreCase("medium")) {
                pl = BleLibTypes.PowerLevel.BleLibPowerLevelMedium;

            } else if (powerLevelString.equalsIgnoreCase("low")) {
                pl = BleLibTypes.PowerLevel.BleLibPowerLevelLow;

            } else if (powerLevelString.equalsIgnoreCase("ultralow")) {
                pl = BleLibTypes.PowerLevel.BleLibPowerLevelUltraLow;
            } else {
                throw new PluginException(-102, "PowerLevel has an unknown value: " + powerLevelString);
            }
            BleManager.getInstance().setTxPower(pl);
        }
    }

    /**
     * Parses a decimal integer, for example "-70" to -70, and passes it to BleManager as the
     * minimum RSSI; null does nothing and non-numeric text throws -102.
     */
    public void setRSSIAsString(String rssiString) throws PluginException {
        if (rssiString != null) {
            int rssi;
            try {
                rssi = Integer.parseInt(rssiString);
            } catch (NumberFormatException e) {
                throw new PluginException(-102, "RSSI cannot be converted to an integer value: " + rssiString);
            }
            BleManager.getInstance().setMinRssi(rssi);
        }
    }

    public void setSdkListener(SdkListener listener){
        this.sdkListener = listener;
    }

}
