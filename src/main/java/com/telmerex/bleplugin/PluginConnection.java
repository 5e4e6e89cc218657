/*
 * Adapts the command processing to the secure element BlePlugin interface. The constructor wires
 * up SettingsManager, file storage, BLE and a CommandProcessor, exchange forwards request bytes to
 * that processor, and release tears them down. Most other interface methods do nothing or return
 * fixed values.
 */
package com.telmerex.bleplugin;

import android.content.Context;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.extensions.SdkListener;

public class PluginConnection implements com.calrolix.secureelement.BlePlugin {

    private CommandProcessor commandProcessor;

    public PluginConnection(Context context, SdkListener callback) throws SeConnectionException {

        // setContext must come first, since loadDeviceId reads the shared preferences it sets up,
        // and the listener must be set before the config reads below use it.
        SettingsManager.getInstance().setContext(context);
        SettingsManager.getInstance().loadDeviceId();
        SettingsManager.getInstance().setSdkListener(callback);

        FileStore filestorage = new FileStore();
        filestorage.initStorage();

        BleManager.getInstance().start();
        commandProcessor = new CommandProcessor();

        // Each startup setting is read through the SdkListener's getConfigParam. A rejected value
        // is swallowed and leaves the current setting in place, while a missing fileselectionmode
        // selects all files.
        try {
            String param = SettingsManager.getInstance().getSdkListener().getConfigParam("fileselectionmode");
            if (param != null)
                SettingsManager.getInstance().setBLECommunicationModeAsString(param);
            else
                SettingsManager.getInstance().setBLECommunicationMode(SettingsManager.BLECommunicationModes.BLECommunicationModeAllFiles);
        } catch (Exception e) {
        }

        try {
            String param = SettingsManager.getInstance().getSdkListener().getConfigParam("rssi");
            SettingsManager.getInstance().setRSSIAsString(param);

        } catch (Exception e) {}

        try {
            String param  = SettingsManager.getInstance().getSdkListener().getConfigParam("powerlevel");
            SettingsManager.getInstance().setPowerLevelAsString(param);

        } catch (Exception e) {}

    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void open(String aid) throws SeConnectionException {

    }

    @Override
    public void enableContactlessInterface(boolean state) throws SeConnectionException {

    }

    @Override
    public byte[] getSelectResponse(String aid) {
        return new byte[0];
    }

    @Override
    public byte[] exchange(String aid, byte[] bytes) throws SeConnectionException {
        // Once release has run the processor is gone, so requests get -102 instead of being
        // processed.
        if( commandProcessor == null) {
            return JsonCodec.statusResponse(-102);
        }
        return commandProcessor.processRequest(bytes);
    }

    @Override
    public void close(String aid) throws SeConnectionException {

    }

    @Override
    public void release() {
        // Stops BLE first, then releases the processor and its file store, then resets the
        // SettingsManager singleton so the next getInstance builds a new one.
        BleManager.getInstance().shutdown();
        if( commandProcessor != null) {
            commandProcessor.release();
            commandProcessor = null;
        }

        SettingsManager.getInstance().release();
    }

    public boolean isCallingBackSupported() {
        return false;
    }

    public boolean isWakeupOnEventSupported() {
        return false;
    }

    public void registerListener(String s, VendorListener vendorListener) {

    }

    public void deregisterListener(String s) {

     }
}
