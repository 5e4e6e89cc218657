package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.telmerex.ble.core.BleLibTypes.BleMode;
import com.telmerex.ble.core.BleLibTypes.PowerLevel;
import com.telmerex.ble.core.BleTypes.AdapterState;
import com.telmerex.ble.core.BleTypes.BleState;
import com.telmerex.ble.core.BleTypes.ConnectionState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * Base Controller Class
 * 
 *
 */
final class BleDriver implements GattServiceListener {

	static {
		// Loading the class makes the handler singleton before any driver exists.
		BleHandlerSingleton.getInstance();
	}
	/** Global state of Bluetooth LE adapter */
	private BleState state;
	
	/** Last known state of the Bluetooth adapter */
	private AdapterState adapterState;
	
	/** Callback to application */
	private BleCallback callback;
	
	/** Desired mode of Bluetooth LE adapter */
	private BleMode mode;
	
	/** Current mode of Bluetooth LE adapter */
	private BleMode currentMode;
	
	/** Power level of Bluetooth LE adapter */
	private PowerLevel powerLevel;
	
	/** Indicator of explicit support of Bluetooth LE */
	private boolean hasLeFeature;
	
	/** Device Slot */
	private DeviceSlot deviceSlot;
	
	/** Android context */
	private Context context;
	
	/** Android bluetooth manager */
	private BluetoothManager bluetoothManager;
	
	/** Wrapper for the bluetooth adapter */
	private BluetoothAdapterWrapper radioMonitor;
	
	/** Receiver for bluetooth adapter state changes */
	private BroadcastReceiver stateReceiver;
	
	/** LE controller */
	private BleScanAdvertiseController leController;
	
	/** Manager of GATT services */
	private GattServerController connectionManager;
	
	/**
	 * Create controller and register for adapter state changes
	 * 
	 * @param context Android context to work with
	 * @param callback callback to application
	 * @throws BleDriverException
	 */
	public BleDriver(Context context, BleCallback callback) throws BleDriverException {
		// Initialize context and bluetooth adapter
		stateReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(
				Context context,
				Intent intent) {
				// getAction() is read without a null check, so a non-null intent without an action
				// would throw here; the filter registered below only admits the state-changed
				// action.
				if ((intent != null) &&
					(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) &&
					(handleAdapterState())) {
					// A broadcast receiver has no caller to report errors to, so they are turned
					// into the general error state.
					try {
						processState();
					}
					catch (BleDriverException bleException) {
						setStateSilently(BleState.BleStateErrorGeneral);
					}
				}
			}
		};
		this.context = context;
		if (this.context == null) {
			// Checked after the receiver object exists but before anything is registered, so this
			// throw leaves nothing registered.
			throw new BleDriverException("Context not vaild");
		}
		bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			throw new BleDriverException("No Bluetooth Support found");
		}
		// One adapter wrapper and one device slot are shared by the connection manager and the LE
		// controller.
		radioMonitor = new BluetoothAdapterWrapper(bluetoothManager);
		deviceSlot = new DeviceSlot();
		connectionManager = new GattServerController(this.context, bluetoothManager, radioMonitor, deviceSlot, this);
		// The receiver is registered before the callback is checked, so a null callback throws
		// with the receiver still registered and nothing left to unregister it.
		this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Register callback instance 
		this.callback = callback;
		if (callback == null) {
			throw new BleDriverException("Callback Object is not valid");
		}
		// Initialize members
		currentMode = BleMode.BleLibModeMaster;
		// The desired mode is the current one until setMode asks for another
		mode = BleMode.BleLibModeMaster;
		powerLevel = PowerLevel.BleLibPowerLevelHigh;
		// Nothing runs until the first adapter report moves the machine on.
		state = BleState.BleStateWaitForRadio;
		// Unknown makes the first differing adapter report count as a change.
		adapterState = AdapterState.BleAdapterStateUnknown;
		// Read once at construction; isLeSupported() uses this cached value unless the override is
		// active.
		hasLeFeature = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// Initialize LE controller 
		leController = new BleScanAdvertiseController(this, deviceSlot, radioMonitor, connectionManager, currentMode, powerLevel);
	}

	/**
	 * Update current bluetooth adapter state
	 * 
	 * @return true if state has changed
	 */
	private boolean handleAdapterState() {
		// Every path past the unchanged check reports a change and lets processState run.
		boolean enforceStateMachine = true;
		// Update adapter state 
		AdapterState tmpAdapterState = radioMonitor.getAdapterState();
		// Repeated broadcasts or setMode calls with an unchanged adapter state do nothing, unless
		// the adapter is on and another mode was asked for: that mode is applied at once.
		if ((tmpAdapterState == adapterState) && ((currentMode == mode) || (adapterState != AdapterState.BleAdapterStateOn))) {
			// Do not update state machine because nothing has changed 
			return false;
		}
		// Update adapter state 
		adapterState = tmpAdapterState;
		// Check if LE is supported
		if (!isLeSupported()) {
			// Update state machine
			state = BleState.BleStateErrorNotSupported;
			// processState has no case for ErrorNotSupported, so the application only receives
			// onStateChanged with it.
			return enforceStateMachine;
		}
		// Check new adapter state
		switch (adapterState) {
			// Delegate state if adapter is turning on
			case BleAdapterStateTurningOn: {
				// Turning on goes back to waiting; processState does nothing until the adapter is
				// on.
				state = BleState.BleStateWaitForRadio;
				break;
			}
			// Delegate state if adapter is on
			case BleAdapterStateOn: {
				// Change mode if requested and supported
				if (currentMode != mode) {
					// The adapter state is queried again rather than reusing adapterState, so the
					// mode only switches if the radio is still on at this moment.
					boolean radioStateChangedSuccessfully = (radioMonitor.getAdapterState() == AdapterState.BleAdapterStateOn);
					boolean modeChanged = false;
					if ((radioStateChangedSuccessfully) && (isLeSupported())) {
						switch (mode) {
							case BleLibModeMaster: {
								modeChanged = true;
								break;
							}
							case BleLibModeSlave: {
								// Slave mode needs multiple advertisement support; without it the
								// requested mode is kept in mode but currentMode stays unchanged.
								if (radioMonitor.isMultipleAdvertisementSupported()) {
									modeChanged = true;
								}
								break;
							}
							// Any other mode never becomes current.
							default: {
							}
						}
					}
					// The LE controller is switched before the GATT role, and the application is
					// told only after both have been updated.
					if (modeChanged) {
						currentMode = mode;
						leController.setMode(currentMode);
						connectionManager.setGattRole(currentMode);
						if (callback != null) {
							callback.onModeChanged(currentMode);
						}
					}
				}
				// State machine action
				state = BleState.BleStateBleAdapterReady;
				break;
			}
			// Delegate state if adapter is turning off
			case BleAdapterStateTurningOff: {
				state = BleState.BleStateTurningOff;
				break;
			}
			// Delegate state if adapter is off
			case BleAdapterStateOff: {
				// Off without a preceding turning-off state means the radio went away abruptly and
				// triggers the forced cleanup path; an orderly turn-off goes straight to the
				// not-activated error state.
				if (state != BleState.BleStateTurningOff) {
					state = BleState.BleStateTurningOffForced;
					break;
				}
				// This branch can never be reached, because any state other than turning off
				// already left the switch above.
				if (state == BleState.BleStateTurningOffForced) {
					return enforceStateMachine;
				}
				state = BleState.BleStateErrorNotActivated;
				break;
			}
			// No action by default
			default: {
			}
		}
		return enforceStateMachine;
	}
	
	/**
	 * Enforce state machine to operate on requests
	 * 
	 * @throws BleDriverException
	 */
	private void processState() throws BleDriverException {
		// Unknown marks "no transition"; a case that sets newState moves the machine on, otherwise
		// state is kept.
		BleState newState = BleState.BleStateUnknown;
		try {
			switch (state) {
				case BleStateWaitForRadio: {
					// Waiting for adapter and do nothing until it is ready
					break;
				}
				// InitDone moves to Idle, and the idle check below starts scanning in the same
				// call if a service is enabled.
				case BleStateInitDone: {
					// Connection Manager is ready, enable scanning
					newState = BleState.BleStateIdle;
					break;
				}
				// The state stays Connected; scanning resumes only after a disconnect moves it
				// back to idle.
				case BleStateConnected: {
					// Disable controller and stop scanning
					leController.stop();
					// Clear current service
					connectionManager.clearCurrent();
					break;
				}
				// The state stays Disabled until a connection report or another setState.
				case BleStateDisabled: {
					// No service left enabled: stop scanning or advertising
					leController.stopScanOrAdvertising();
					break;
				}
				// Ready is a one-shot state: after the GATT server opens, the machine passes
				// through init done and then idle on later cycles.
				case BleStateBleAdapterReady: {
					// Initialize GATT server
					connectionManager.open();
					// Proceed with successfully initialized state
					newState = BleState.BleStateInitDone;
					break;
				}
				// The state stays TurningOff; the later Off report turns it into
				// ErrorNotActivated.
				case BleStateTurningOff: {
					// Update services
					connectionManager.disableEnabledServices();
					// Stop scanning or advertising
					leController.stopScanOrAdvertising();
					// Disable and close controller
					leController.disconnect();
					// Close connection manager
					connectionManager.close();
					break;
				}
				// Cleanup errors are ignored here, but the connection manager is always closed and
				// the machine ends in the not-activated error state.
				case BleStateTurningOffForced: {
					try {
						// Update services
						connectionManager.disableEnabledServices();
						// Stop scanning or advertising
						leController.stopScanOrAdvertising();
					}
					catch (AttException attException) {
						// Errors while turning off are ignored
					}
					finally {
						// Close connection manager
						connectionManager.close();
					}
					// Update state machine
					state = BleState.BleStateErrorNotActivated;
					break;
				}
				// Reset ends in WaitForRadio. With the adapter unchanged, handleAdapterState then
				// reports no change, so the machine runs again only on an adapter change, a mode
				// request, or a connection or service event.
				case BleStateReset: {
					try {
						// Clear services
						connectionManager.clearServices();
						// Stop scanning or advertising
						leController.stopScanOrAdvertising();
						// Disable controller
						leController.disconnect();
						// Close connection manager
						connectionManager.close();
					}
					catch (AttException attException) {
						// Errors while resetting are ignored
					}
					finally {
						// Close connection manager
						connectionManager.close();
					}
					// Update state machine
					newState = BleState.BleStateWaitForRadio;
					break;
				}
				default: {
					// Do nothing for all other states by default
				}
			}
			// Check if given state machine action has not run into error
			if (newState != BleState.BleStateUnknown) {
				state = newState;
			}
			// Notify state machine change
			if (callback != null) {
				// The callback sees the state before the disconnected-to-idle rewrite, so
				// listeners observe disconnected while the stored state becomes idle.
				callback.onStateChanged(state);
			}
			// Update state machine to enable next event cycles if connection manager indicates disconnected devices
			if (state == BleState.BleStateDisconnected) {
				state = BleState.BleStateIdle;
			}
			// Update state machine to enable next event cycles if connection manager indicates enabled devices 
			if ((state == BleState.BleStateIdle) && (connectionManager.hasEnabledService())) {
				// Scanning restarts only from idle and only when at least one service is enabled.
				leController.startScan(connectionManager.getEnabledServiceUuids());
			}
		}
		catch (AttException attException) {
			// Callers only ever see BleDriverException, and the state may already have moved when
			// it is thrown.
			throw new BleDriverException(attException);
		}
		catch (ProjectNotFoundException projectNotFoundException) {
			throw new BleDriverException(projectNotFoundException);
		}
		catch (ProjectWrongStateException projectWrongStateException) {
			throw new BleDriverException(projectWrongStateException);
		}
	}

	/**
	 * Reset the Low Energy module to leave state machine
	 * 
	 * @throws BleDriverException
	 */
	public final void shutdown() throws BleDriverException {
		// The reset runs through the state machine before the receiver is unregistered; if the
		// reset throws, the receiver stays registered.
		setState(BleState.BleStateReset);
		context.unregisterReceiver(stateReceiver);
	}

	/**
	 * Set the RSSI scan parameter
	 * 
	 * @param rssi
	 */
	public final void setScanParameter(int rssi) {
		// The threshold is passed on as given, without a range check.
		leController.setRssiThreshold(rssi);
	}

	/**
	 * Start or restart controller with desired mode
	 * 
	 * @param mode
	 * @throws BleDriverException
	 */
	public final void setMode(final BleMode mode) throws BleDriverException {
		// Stored before the adapter is checked, so a mode asked for while the radio is off is
		// applied once it is on.
		this.mode = mode;
		if (handleAdapterState()) {
			processState();
		}
	}

	/**
	 * Set new power level of controller without restart
	 * 
	 * @param powerLevel
	 */
	public final void setPowerLevel(PowerLevel powerLevel) {
		// The power level is handed to the LE controller at once; the stored powerLevel field is
		// not updated.
		leController.setPowerLevel(powerLevel);
	}

	/**
	 * Connection state changed. Progress state machine 
	 */
	@Override
	public final void onConnectionStateChanged(ConnectionState connectionState) {
		// Connection states other than connected or disconnected leave state as it is, but they
		// still run one cycle of the state machine.
		BleState newState = state;
		switch (connectionState) {
			case BleConnectionStateConnected: {
				newState = BleState.BleStateConnected;
				break;
			}
			case BleConnectionStateDisconnected: {
				newState = BleState.BleStateDisconnected;
				break;
			}
			default: {
			}
		}
		// Connection reports overwrite any state, error and reset states included.
		state = newState;
		try {
			processState();
		}
		catch (BleDriverException bleException) {
			// Callback-driven errors cannot be thrown to a caller, so they are turned into the
			// general error state.
			setStateSilently(BleState.BleStateErrorGeneral);
		}
	}

	/**
	 * State machine changed. Progress state machine to accept new requests
	 * 
	 * @param newState
	 * @throws BleDriverException
	 */
	protected final void setState(final BleState newState) throws BleDriverException {
		// The state is changed before processState runs and stays changed if it throws.
		state = newState;
		processState();
	}

	/**
	 * Service added <br>
	 * Start scanning for enabled services
	 */
	@Override
	public final void onServiceAdded(GattService service) {
		// Called for every added service, whatever the machine state; the scan lists only enabled
		// services.
		if (callback != null) {
			callback.onDataReceived(service);
		}
		try {
			leController.startScan(connectionManager.getEnabledServiceUuids());
		}
		catch (BleDriverException bleException) {
			setStateSilently(BleState.BleStateErrorGeneral);
		}
	}

	/**
	 * Forward request to application
	 * 
	 * @param service
	 * @param characteristic
	 * @param value
	 * @param messageId
	 * @return true if handled by application
	 */
	@Override
	public final boolean onReadRequest(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId) {
		// Without a callback the request counts as not handled.
		boolean handled = false;
		if (callback != null) {
			handled = callback.onRequest(service, characteristic, value, messageId);
		}
		return handled;
	}

	/**
	 * Connect with given endpoint
	 * 
	 * @param handle
	 * @throws BleDriverException
	 */
	public final void connect(final UUID handle) throws BleDriverException {
		// Only the connection manager changes here; the state machine does not run.
		connectionManager.enableService(handle);
	}

	/**
	 * Forward notification to application
	 */
	@Override
	public final void onReadCompleted(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId) {
		if (callback != null) {
			callback.onNotification(service, characteristic, value, messageId);
		}
	}

	/**
	 * Register new service with given characteristics
	 * 
	 * @param handle
	 * @param rxTx
	 * @param targetHandle
	 * @throws ProjectAlreadyExistsException
	 * @throws ServiceAddException
	 */
	public final void startSession(
		UUID handle,
		ArrayList<TelmerexCharacteristic> rxTx,
		UUID targetHandle) throws ProjectAlreadyExistsException, ServiceAddException {
		GattService service = new GattService(handle, rxTx, targetHandle);
		connectionManager.addService(service);
	}

	/**
	 * Send data via characteristic
	 * 
	 * @param service
	 * @param characteristic
	 * @param data
	 * @param messageId
	 * @return
	 * @throws BleDriverException
	 */
	public final boolean sendData(
		UUID service,
		UUID characteristic,
		byte[] data,
		int messageId) throws BleDriverException {
		return connectionManager.updateCharacteristic(service, characteristic, data, messageId);
	}

	/**
	 * Disconnect controller and remove service with given handle
	 * 
	 * @param handle
	 */
	public final void cancelOperation(final UUID handle) throws BleDriverException {
		// disconnect takes no handle: the whole LE controller disconnects, whichever service the
		// link served.
		leController.disconnect();
		connectionManager.removeService(handle);
	}

	/**
	 * Disable service with given handle
	 * 
	 * @param handle
	 */
	public final void disableService(final UUID handle) throws BleDriverException {
		connectionManager.disableService(handle);
	}

	/**
	 * Enable services that are ready
	 */
	public final void clearQueue() throws BleDriverException {
		// Only the connection manager changes here; the state machine does not run.
		connectionManager.enableReadyServices();
	}

	/**
	 * Set new State and ignore errors of the state machine
	 * 
	 * @param newState
	 */
	protected final void setStateSilently(final BleState newState) {
		// Errors are dropped, so the state is whatever processState left, which may be newState.
		state = newState;
		try {
			processState();
		}
		catch (BleDriverException bleException) {
		}
	}

	/**
	 * Accessor to get registered services
	 * 
	 * @return
	 */
	public final ArrayList<GattService> getConnectedDevices() {
		return connectionManager.getServices();
	}

	/**
	 * Get current state of State Machine
	 * 
	 * @return
	 * @throws BleDriverException
	 */
	protected final BleState getState() throws BleDriverException {
		// Never throws, despite the declaration.
		return state;
	}

	/**
	 * Service removed. Disable controller if no service is enabled
	 */
	@Override
	public final void onServiceRemoved(GattService service) {
		if (callback != null) {
			callback.onEventCompleted(service);
		}
		// Nothing to do while reset is in progress
		if (state == BleState.BleStateReset) {
			return;
		}
		try {
			// No enabled service left
			if (!connectionManager.hasEnabledService()) {
				// Disabled makes processState stop scanning or advertising.
				state = BleState.BleStateDisabled;
				processState();
			}
		}
		catch (BleDriverException bleException) {
			setStateSilently(BleState.BleStateErrorGeneral);
		}
	}

	/**
	 * Forward response to application
	 */
	@Override
	public final void onWriteRequest(
		GattService service,
		TelmerexCharacteristic characteristic,
		UUID value,
		int messageId) {
		if (callback != null) {
			callback.onResponse(service, characteristic, value, messageId);
		}
	}

	/**
	 * Check if LE is supported
	 * 
	 * @return
	 */
	public final boolean isLeSupported() {
		boolean supported = false;
		// The override takes precedence over the reported system feature.
		if (LeSupportOverride.isActive()) {
			supported = true;
		}
		else if (hasLeFeature) {
			supported = true;
		}
		return supported;
	}
}
