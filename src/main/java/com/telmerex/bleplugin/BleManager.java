/*
 * Acts as the single BLE listener for the plugin. It owns the BLE controller, turns stored files
 * into BLE projects keyed by device id, and passes incoming writes to a DatagramProcessor whose
 * answers are sent back to the same device. start must run before the other methods, because it
 * creates the per-device maps and the processor and, on first use, the controller. shutdown
 * releases the controller and clears the singleton, so the next getInstance builds a fresh one. A
 * per-device ConnectionState lets removeDevice and disconnectDevice be deferred during an exchange
 * and carried out from onDataSentEvent once the data has been sent.
 */
package com.telmerex.bleplugin;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.core.BleController;
import com.telmerex.ble.core.BleEventListener;
import com.telmerex.ble.core.BleException;
import com.telmerex.ble.core.BleLibTypes.BleMode;
import com.telmerex.ble.core.BleLibTypes.BleState;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;
import com.telmerex.ble.core.ProjectCreationException;
import com.telmerex.ble.core.ProjectLookupException;
import com.telmerex.ble.core.ProjectStateException;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Handles the Ble connections of multiple devices.
 * This class is a singleton.
 */
public class BleManager implements BleEventListener
{
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed object.
     */
    private static volatile BleManager instance = null;
    private DatagramProcessor assembler;

    private BleController bleLib = null;

    /**
     * Updated on each write, each access request and each activation.
     */
    private int activeDeviceId;
    /**
     * A device with no entry counts as ConnectionStateUnknown through getConnectionState.
     */
    private SparseArray<ConnectionState> connectionStates;
    /**
     * Records whether a response has been sent to each device; a device without an entry reads as
     * false.
     */
    private SparseBooleanArray ready;


    private BleManager()
    {
        super();
    }

    public static BleManager getInstance()
    {
        if (BleManager.instance == null)
        {
            synchronized (BleManager.class)
            {
                if (BleManager.instance == null)
                {
                    BleManager.instance = new BleManager();
                }
            }
        }

        return BleManager.instance;
    }

    private static synchronized void resetInstance()
    {
        BleManager.instance = null;
    }

    @Override
    public void onServiceEnabled(int deviceId)
    {
        byte[] enabled = new byte[] { PluginTypes.PluginProjectState.pluginProjectStateEnabled };

        SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeProjectState, enabled);
    }

    @Override
    public void onDataWritten(int deviceId, byte[] data, UUID dataCharUuid)
    {
        // Recorded as the active device; the response below goes to deviceId itself.
        this.activeDeviceId = deviceId;

        // A null result means no response is sent for this write, and the ready flag stays
        // unchanged.
        byte[] responseData = this.assembler.processCommand(data, deviceId);

        if (responseData != null)
        {
            /* send the response to the mobile device */
            try
            {
                this.bleLib.setData(deviceId, responseData, 0);
            } catch (BleException e)
            {
                throw new SeConnectionException(e);
            }
            // Set only after setData succeeds; if setData throws, the error leaves as
            // SeConnectionException and the flag is not set.
            this.ready.put(deviceId, true);
        }
    }

    public void setTxPower(PowerLevel powerLevel) throws PluginException
    {
        try
        {
            this.bleLib.setPowerLevel(powerLevel);
        }
        catch (Exception e)
        {
            LogManager.getInstance().writeToLog("setTxPower failed: " + e.getLocalizedMessage() + ": " + e.getCause(), LogManager.PLUGIN_TAG);
            throw new PluginException(e);
        }
    }

    @Override
    public void onStateChanged(BleState state)
    {
        int resultCode;

        // Any state not listed maps to PluginBLEStateErrorGeneral.
        switch (state)
        {
            case BleLibStateUnknown:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateUnknown;
                break;
            case BleLibStateInitDone:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateInitDone;
                break;
            case BleLibStateDisabled:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateDisabled;
                break;
            case BleLibStateEnabled:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateEnabled;
                break;
            case BleLibStateErrorNotSupported:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateErrorNotSupported;
                break;
            case BleLibStateErrorNotActivated:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateErrorNotActivated;
                break;
            default:
                resultCode = PluginTypes.PluginBLEState.PluginBLEStateErrorGeneral;
                break;
        }

        // Without a registered listener the state change is dropped, not queued.
        if (null != SettingsManager.getInstance().getSdkListener())
        {
            // resultCode is narrowed to one byte, so only its low eight bits reach the UI.
            byte[] result = new byte[] { (byte) resultCode };

            SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeBluetoothState, result);
        }
    }

    public void setConnectionState(ConnectionState connectionState, int deviceId)
    {
        this.connectionStates.put(deviceId, connectionState);
    }

    @Override
    public boolean onAccessRequested(int deviceId, UUID dataCharUuid)
    {
        this.activeDeviceId = deviceId;

        // Access is allowed only after a response has been sent to this device; for unknown ids
        // SparseBooleanArray returns false.
        return this.ready.get(deviceId);
    }

    public void start() throws SeConnectionException
    {
        // These are recreated on every start, so any earlier connection states and ready flags are
        // discarded.
        this.connectionStates = new SparseArray<>();
        this.ready = new SparseBooleanArray();
        this.assembler = new DatagramProcessor();
        try
        {
            // The controller is built only once per instance; a repeated start keeps the existing
            // controller together with its listener, mode and RSSI threshold.
            if (null == this.bleLib)
            {
                this.bleLib = new BleController(SettingsManager.getInstance().getContext());
                this.bleLib.setListener(this);
                this.bleLib.setMode(BleMode.BleLibModeSlave);
                this.bleLib.setRssiThreshold(SettingsManager.MIN_RSSI_VALUE);
            }
        }
        catch (BleException e)
        {
            throw new SeConnectionException(e);
        }

        final FileStore fileStore = new FileStore();
        ArrayList<ProjectFile> entries = fileStore.listEntries();
        try
        {
            for (int i = 0; i < entries.size(); ++i)
            {
                // Each stored fileId is parsed as hex into a device id, so "0000002A" gives 42. A
                // fileId shorter than eight hex digits gives 0 through readIntSafe.
                this.addDevice(ByteUtils.hexToInt(entries.get(i).getFileId()));
            }
        } catch (Exception e)
        {
            throw new SeConnectionException(e);
        }
    }

    @Override
    public void onServiceDisabled(int deviceId)
    {
        byte[] disabled = new byte[] { PluginTypes.PluginProjectState.PluginProjectStateDisabled };
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(PluginTypes.PluginMessageType.PluginMessageTypeProjectState, disabled);
    }

    @Override
    public void onDataSentEvent(int deviceId, byte[] data, UUID dataCharUuid)
    {
        // The state is read before it is overwritten below, so the deferred action performed is
        // the one requested during the exchange.
        final ConnectionState connectionState = this.getConnectionState(deviceId);
        // Set to Done first and whatever the outcome, so the call below and later calls for this
        // device are no longer deferred.
        this.setConnectionState(ConnectionState.ConnectionStateDone, deviceId);
        try
        {
            if (connectionState == ConnectionState.ConnectionStateWaitForDisable)
            {
                this.disconnectDevice(deviceId);
            }
            else if (connectionState == ConnectionState.ConnectionStateWaitForRemoving)
            {
                this.removeDevice(deviceId);
            }
        } catch (Exception ignored) { }
    }

    public synchronized void shutdown()
    {
        try
        {
            // If release throws, the clearing and the singleton reset below are skipped, but the
            // processor is still set to null after the catch.
            this.bleLib.release();
            this.bleLib = null;
            this.connectionStates.clear();
            this.ready.clear();
            BleManager.resetInstance();
        } catch (BleException ignored) { }

        this.assembler = null;
    }

    /**
     * Only Unknown (no entry) and Done allow an immediate remove or disconnect; either WaitFor
     * state makes the request defer again.
     */
    public boolean isConnectable(int deviceId)
    {
        final ConnectionState connectionState = this.getConnectionState(deviceId);
        switch (connectionState)
        {
            case ConnectionStateUnknown:
            case ConnectionStateDone:
                return true;
            default:
                return false;
        }

    }

    public ConnectionState getConnectionState(int deviceId)
    {
        final ConnectionState connectionState = this.connectionStates.get(deviceId);

        return (connectionState == null) ? ConnectionState.ConnectionStateUnknown : connectionState;
    }

    public boolean isBleSupported() throws PluginException
    {
        boolean isBleSupported;

        try
        {
            isBleSupported = this.bleLib.isBleEnabled();
        }
        catch (Exception e) {
            LogManager.getInstance().writeToLog("BLE support check failed: " + e.getLocalizedMessage() + ": " + e.getCause(), LogManager.PLUGIN_TAG);
            throw new PluginException(e);
        }

        return isBleSupported;
    }

    public void setActiveDeviceId(int deviceId)
    {
        this.activeDeviceId = deviceId;
    }

    /**
     * Creates a project for the device with the given unique device id.
     * A project that cannot be created is ignored.
     *
     * @param deviceId unique device id
     * @return the result of the BLE library, true if the project could not be created
     * @throws SeConnectionException on any other BLE library error
     */
    public synchronized boolean addDevice(int deviceId) throws SeConnectionException
    {
        boolean isAdded = true;
        try
        {
            isAdded = this.bleLib.addProject(deviceId);
        } catch (ProjectCreationException ignored)
        {
        } catch (BleException e)
        {
            throw new SeConnectionException(e);
        }

        return isAdded;
    }

    public synchronized boolean removeDevice(int deviceId) throws SeConnectionException
    {
        // While an exchange is pending, the removal is recorded and false is returned;
        // onDataSentEvent calls this method again after setting the state to Done.
        if (!this.isConnectable(deviceId))
        {
            this.setConnectionState(ConnectionState.ConnectionStateWaitForRemoving, deviceId);
            return false;
        }

        // A project in the wrong state, or one that is not found, is ignored and reported as
        // removed (true).
        boolean isRemoved = true;
        try
        {
            isRemoved = this.bleLib.removeProject(deviceId);
        } catch (ProjectStateException | ProjectLookupException ignored)
        {
        } catch (BleException e)
        {
            throw new SeConnectionException(e);
        }

        return isRemoved;
    }

    public synchronized boolean activateDevice(int deviceId) throws SeConnectionException
    {
        // The active id is updated before starting, so it changes even when startProject fails.
        this.setActiveDeviceId(deviceId);

        boolean isStarted = true;
        try
        {
            // A ProjectStateException leaves isStarted true; other BLE errors become
            // SeConnectionException.
            isStarted = this.bleLib.startProject(deviceId);
        } catch (ProjectStateException ignored)
        {
        } catch (BleException e)
        {
            throw new SeConnectionException(e);
        }

        return isStarted;
    }

    public synchronized boolean disconnectDevice(int deviceId) throws SeConnectionException
    {
        // Deferred in the same way as removeDevice, but with WaitForDisable, so that
        // onDataSentEvent stops the project instead of removing it.
        if (!this.isConnectable(deviceId))
        {
            this.setConnectionState(ConnectionState.ConnectionStateWaitForDisable, deviceId);
            return false;
        }

        // Projects in the wrong state, or not found, count as stopped.
        boolean isStopped = true;
        try
        {
            isStopped = this.bleLib.stopProject(deviceId);
        } catch (ProjectStateException | ProjectLookupException ignored)
        {
        } catch (BleException e)
        {
            throw new SeConnectionException(e);
        }

        return isStopped;
    }

    public void setMinRssi(int minRssi) throws PluginException
    {
        try
        {
            // Any failure is logged and then rethrown wrapped in PluginException, as in setTxPower
            // and isBleSupported.
            this.bleLib.setRssiThreshold(minRssi);
        }
        catch (Exception e) {
            LogManager.getInstance().writeToLog("setMinRSSI failed: " + e.getLocalizedMessage() + ": " + e.getCause(), LogManager.PLUGIN_TAG);
            throw new PluginException(e);
        }
    }

    /**
     * Unknown and Done allow immediate actions; the two WaitFor values record which action
     * onDataSentEvent must perform.
     */
    public enum ConnectionState
    {
        ConnectionStateUnknown,
        ConnectionStateDone,
        ConnectionStateWaitForRemoving,
        ConnectionStateWaitForDisable
    }
}
