package com.telmerex.ble.core;

import android.content.Context;

import com.telmerex.ble.core.BleLibTypes.BleMode;
import com.telmerex.ble.core.BleLibTypes.BleState;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;
import com.telmerex.ble.core.BleTypes.AccessType;
import com.telmerex.ble.core.BleTypes.ServiceState;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.UUID;

/**
 * Wraps BleDriver, translates its driver states into library states and converts service UUIDs
 * into short IDs for the listener.
 */
public final class BleController implements BleCallback {

    static {
        // Runs when the class loads, so the shared Handler is created on whichever thread first
        // touches this class.
        BleHandlerSingleton.getInstance();
    }

    /**
     * Attribute to represent the application context.
     */
    private final Context context;

    /**
     * Attribute to represent the concrete Ble Lib implementation.
     */
    private BleDriver driver;

    /**
     * Attribute to represent the current state of Ble Lib.
     */
    private BleState state;

    /**
     * Attribute to represent the listener object.
     */
    private BleEventListener listener;

    /**
     * Attribute to represent the UUID for the user write service.
     */
    private final UUID writeUuid;
    /**
     * Attribute to represent the UUID for the user read service.
     */
    private final UUID readUuid;

    /**
     * Attribute to represent the current Ble Lib Controller mode.
     */
    private BleMode mode;

    /**
     * Attribute to represent the root uuid for the standard service.
     */
    private UUID rootUuid;

    /**
     * Attribute to represent the mode, which should be set.
     */
    private BleMode requestedMode;

    /**
     * Attribute to represent the second digit of the uuid.
     */
    private String uuidSegment2 = "0001";

    /**
     * Attribute to represent the master uuid digit.
     */
    private String masterSegment3 = "1100";

    /**
     * Attribute to represent the slave uuid digit.
     */
    private String slaveSegment3 = "1000";

    /**
     * Attribute to represent the active uuid digit (current mode).
     */
    private String activeSegment3 = "1000";

    /**
     * Attribute to represent the fourth digit of the uuid.
     */
    private String uuidSegment4 = "8000";

    /**
     * Attribute to represent the suffix digit of the uuid.
     */
    private String uuidSuffix = "E83935499F35";

    /**
     * Attribute to represent the enable flag.
     */
    private boolean enabled = false;

    /**
     * Default constructor for BleController.
     *
     * @param contextValue  the value of the application context
     * @throws BleException on error
     */
    public BleController(final Context contextValue) throws BleException {

        try {
            listener = null;
            this.context = contextValue;
            // The driver is handed this controller as its callback before the UUID fields below
            // have been set.
            this.driver = new BleDriver(context, this);
            this.state = BleState.BleLibStateUnknown;
            writeUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
            readUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

            mode = BleMode.BleLibModeMaster;
            // The root UUID uses service ID 0 and is built for the initial master mode.
            rootUuid = buildUuid(0);

        } catch (final RuntimeException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new BleException("Error during Ble Lib init", exception);
        }
    }

    /**
     * Helper method. Extracts 4 byte service ID from full Bluetooth UUID.
     *
     * @param uuid the value of the uuid
     * @return Short ID.
     */
    private static int toShortId(final UUID uuid) {
        // Keeps the first 32 bits of the UUID, which is the hex field that buildUuid fills with
        // the ID.
        return (int) (uuid.getMostSignificantBits() >> 32);
    }

    /** Updates the internal state and notifies the listener.
     * @param newState the value of the new state
     */
    private void setState(final BleState newState) {
        this.state = newState;
        if (null != listener) {
            // The listener is notified only when one has been set; earlier state changes are not
            // replayed to it.
            listener.onStateChanged(newState);
        }
    }

    /**
     * Builds the Uuid for one service with the given service ID.
     * @param id value
     * @return Uuid
     * @throws BleException on error
     */
    private UUID buildUuid(final int id) throws BleException {
        // Service UUIDs have the form IIII-0001-MMMM-8000-E83935499F35, where M is 1100 for master
        // or 1000 for slave; for example id 0x2A and master give 002A-0001-1100-8000-E83935499F35.
        try {
            final Formatter formatter = new Formatter();
            // At least four hex digits; an ID above 0xFFFF yields a longer first field, and a
            // negative one a full 32-bit value.
            formatter.format("%04X", id);

            String modeString;
            if (mode == BleMode.BleLibModeMaster) {
                modeString = masterSegment3;
            } else if (mode == BleMode.BleLibModeSlave) {
                modeString = slaveSegment3;
            } else {
                throw new BleException("Wrong Mode");
            }

            // Writing the active segment here means every UUID built afterwards follows the
            // current mode.
            activeSegment3 = modeString;

            final StringBuilder uuidString = new StringBuilder();
            uuidString.append(formatter.toString());
            uuidString.append("-");
            uuidString.append(uuidSegment2);
            uuidString.append("-");
            uuidString.append(activeSegment3);
            uuidString.append("-");
            uuidString.append(uuidSegment4);
            uuidString.append("-");
            uuidString.append(uuidSuffix);
            return UUID.fromString(uuidString.toString());
        } catch (final Exception exception) {
            throw new BleException(exception);
        }
    }

    /**
     * This method is used to stop Ble Lib threads.
     *
     * @throws BleException on error
     */
    public final void release() throws BleException {

        try {
            driver.shutdown();
            // Any later driver call on this controller throws NullPointerException after release.
            driver = null;
        } catch (final Exception exception) {
            throw new BleException("Error during Ble Lib release", exception);
        }
    }

    /**
     * This method is used to set the server rssi threshold.
     *
     * @throws BleException on error
     * @param value value
     */
    public final void setRssiThreshold(final int value) throws BleException {
        // Accepts RSSI values from -100 to 0 inclusive; for example -70 is passed on and 5 is
        // rejected.
        if (value <= 0 && value >= -100) {
            driver.setScanParameter(value);
        } else {
            throw new BleException("RSSI value out of range");
        }
    }

    /** Sets the RF master or slave mode.
     * @param value BleLibModeSlave or BleLibModeMaster
     * @throws BleException on error
     */
    public final void setMode(final BleMode value) throws BleException {

        // Stored before the driver call, so that onModeChanged accepts only the mode that was
        // asked for here.
        requestedMode = value;
        try {
            driver.setMode(value);
        } catch (final Exception exception) {
            throw new BleException("Error during Ble Lib init", exception);
        }
    }

    /** Sets the RF power level.
     * @param level the value of the level
     * @return Ble Success or Error
     * @throws BleException on error
     */
    public final boolean setPowerLevel(final PowerLevel level) throws BleException {
        try {
            driver.setPowerLevel(level);
            return true;
        } catch (final RuntimeException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw new BleException(exception);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onStateChanged(final BleTypes.BleState newState) {

        switch (newState) {
            case BleStateIdle:
                break;
            case BleStateWaitForRadio:
                break;
            case BleStateInitDone:

                // The listener is told about init first; a failure while clearing the queue then
                // moves the state on to error.
                setState(BleState.BleLibStateInitDone);
                try {
                    driver.clearQueue();
                } catch (final BleDriverException exception) {
                    setState(BleState.BleLibStateErrorGeneral);
                }
                break;
            case BleStateDisabled:
                // The enabled flag makes listeners hear about each enable or disable once, not on
                // every repeated driver state.
                if (enabled) {
                    setState(BleState.BleLibStateDisabled);
                    enabled = false;
                }
                break;
            case BleStateAdvertising:
            // Advertising and scanning both count as enabled.
            case BleStateScanning:
                if (!enabled) {
                    setState(BleState.BleLibStateEnabled);
                    enabled = true;
                }
                break;
            case BleStateConnecting:
                break;
            case BleStateConnected:
                break;
            case BleStateDisconnecting:
                break;
            case BleStateDisconnected:
                break;
            case BleStateReset:
                break;
            case BleStateErrorNotSupported:

                setState(BleState.BleLibStateErrorNotSupported);
                break;
            case BleStateErrorNotActivated:

                setState(BleState.BleLibStateErrorNotActivated);
                break;
            case BleStateErrorGeneral:
            case BleStateErrorGattServerNotFound:

                setState(BleState.BleLibStateErrorGeneral);
                break;
            case BleStateBleAdapterReady:
                break;
            default:

                setState(BleState.BleLibStateErrorGeneral);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDataReceived(final GattService service) {
        if (null != listener) {
            listener.onServiceEnabled(toShortId(service.getUuid()));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onRequest(
            final GattService service,
            final TelmerexCharacteristic characteristic,
            final UUID currentUuid,
            final int offset) {
        if (null != listener) {
            return listener.onAccessRequested(toShortId(service.getUuid()), currentUuid);
        }
        return false;
    }

    /** Is called by BleDriver to inform about a mode change.
     *
     * If the mode is the requested one, the root uuid is rebuilt for it and every service
     * gets the uuid of the new mode; enabled services are disconnected first.
     *
     * @param newMode value
     **/
    @Override
    public final void onModeChanged(final BleMode newMode) {

        // A mode change nobody requested, including one arriving before any setMode call, is
        // ignored.
        if (newMode != requestedMode) {
            return;
        }
        mode = newMode;

        try {

            // Rebuilt first so that every service below gets the root UUID of the new mode.
            rootUuid = buildUuid(0);

            // Find all connected devices (export to local)
            List<GattService>  connectedDevices = driver.getConnectedDevices();

            for (GattService connectedDevice: connectedDevices) {

                final int appId = toShortId(connectedDevice.getUuid());

                //disconnect when needed
                if (connectedDevice.getState() == ServiceState.ServiceStateEnabled) {
                    driver.disableService(connectedDevice.getUuid());
                }

                // Keeps the service's short ID and changes only the mode segment of its UUID.
                connectedDevice.recreate(buildUuid(appId));
                connectedDevice.setCustomUuid(rootUuid);
            }
        } catch (final BleException exceptionLocal) {
            // Any failure partway leaves the remaining services with UUIDs from the old mode.
            setState(BleState.BleLibStateErrorGeneral);
        } catch (final BleDriverException exception) {
            setState(BleState.BleLibStateErrorGeneral);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onEventCompleted(final GattService service) {
                // disconnected
        if (null != listener) {
            listener.onServiceDisabled(toShortId(service.getUuid()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onNotification(
            final GattService service,
            final TelmerexCharacteristic characteristic,
            final UUID currentUuid,
            final int offset) {
        if (null != listener) {
            listener.onDataSentEvent(
                    toShortId(service.getUuid()),
                    characteristic.getData(), currentUuid);
        }
    }

    /** Checks if Bluetooth 4.0 (BLE) is supported on the current hardware.
     * @return Ble Success or Error
     */
    public final boolean isBleEnabled() {
        // Reports whether the hardware supports BLE, not whether Bluetooth is switched on.
        return driver.isLeSupported();
    }

    /**
     * Adds a new project to the GATT server with a UUID built from the given ID. The project consists of a
     * characteristic for reading and one for writing bytes.
     *
     * @param id the id
     *
     * @return true if the Project was added properly
     *
     * @throws BleException on error
     */
    public final synchronized boolean addProject(final int id) throws BleException {

        try {
            final UUID serviceUuid = buildUuid(id);
            // define the write- and read- chacteristic
            final TelmerexCharacteristic serviceWrite =
                    new TelmerexCharacteristic(writeUuid, serviceUuid, AccessType.BleAccessWriteOnly);
            final TelmerexCharacteristic serviceRead =
                    new TelmerexCharacteristic(readUuid, serviceUuid, AccessType.BleAccessReadOnly);

            final ArrayList<TelmerexCharacteristic> characteristics = new ArrayList<TelmerexCharacteristic>(2);
            characteristics.add(serviceWrite);
            characteristics.add(serviceRead);

            // The service is registered beneath the root UUID of the current mode.
            driver.startSession(serviceUuid, characteristics, rootUuid);
        } catch (final ProjectAlreadyExistsException exception) {
            // ProjectCreationException is a BleException, so callers can catch either type.
            throw new ProjectCreationException("Project already exists", exception);
        } catch (final BleDriverException exception) {
            throw new BleException("Failed to add Project", exception);
        } catch (final ServiceAddException exception) {
            throw new BleException("Failed to add service", exception);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResponse(
            final GattService service,
            final TelmerexCharacteristic characteristic,
            final UUID currentUuid,
            final int offset) {

        if (null != listener) {
            listener.onDataWritten(toShortId(service.getUuid()),
                    characteristic.getData(), currentUuid);
        }
    }

    /**
     * Removes a project from the GATT server.
     *
     * @param id the id
     *
     * @return true if project was removed properly
     *
     * @throws BleException on error
     */
    public final synchronized boolean removeProject(final int id) throws BleException {

        try {
            final UUID serviceUuid = buildUuid(id);
            driver.cancelOperation(serviceUuid);
        } catch (final ProjectNotFoundException exception) {
            throw new ProjectLookupException("Project not found", exception);
        } catch (final ProjectWrongStateException exception) {
            throw new ProjectStateException("Project has wrong state", exception);
        } catch (final BleDriverException exception) {
            throw new BleException("Error", exception);
        }
        return true;
    }

    /**
     * Initiates bonding to the GATT server assigned to the project with the given ID.
     *
     * @param id the id
     *
     * @return true if bonding was initiated properly
     *
     * @throws BleException on error
     */
    public final synchronized boolean startProject(final int id) throws BleException {

        // Built outside the try, so a UUID error is thrown as a plain BleException.
        final UUID serviceUuid = buildUuid(id);

        try {
            driver.connect(serviceUuid);
        } catch (final ProjectNotFoundException exception) {
            throw new ProjectLookupException("Project not found", exception);
        } catch (final ProjectWrongStateException exception) {
            throw new ProjectStateException("Project has wrong state", exception);
        } catch (final BleDriverException exception) {
            throw new BleException("Error", exception);
        }
        return true;
    }

    /**
     * Terminates an ongoing session / bonding procedure.
     *
     * @param id the id
     *
     * @return true if project was stopped
     *
     * @throws BleException on error
     */
    public final synchronized boolean stopProject(final int id) throws BleException {

        try {
            final UUID serviceUuid = buildUuid(id);
            driver.disableService(serviceUuid);
        } catch (final ProjectNotFoundException exception) {
            throw new ProjectLookupException("Project not found", exception);
        } catch (final ProjectWrongStateException exception) {
            throw new ProjectStateException("Project has wrong state", exception);
        } catch (final BleDriverException exception) {
            throw new BleException("Error", exception);
        }
        return true;
    }

    /**
     * Sends data to an ongoing session / connection.
     *
     * @param id the id
     * @param data the connection data
     * @param length the length of the data
     *
     * @return true if the data was sent
     *
     * @throws BleException on error
     */
    public final boolean setData(final int id, final byte[] data, final int length) throws BleException {

        final UUID serviceUuid = buildUuid(id);
        try {
            return driver.sendData(
                    serviceUuid, readUuid, data, length);
        } catch (final Exception exception) {
            throw new BleException("Failed to set Data", exception);
        }
    }

    /**
     * @param newListener the value of the listener object
     * @return true if listener was set
     * @throws BleException on error
     */
    public final boolean setListener(final BleEventListener newListener) throws BleException {

        // A null listener is rejected, so a listener once set cannot be cleared.
        if (null == newListener) {
            throw new BleException("Caller object is not valid");
        }

        listener = newListener;
        return true;
    }
}
