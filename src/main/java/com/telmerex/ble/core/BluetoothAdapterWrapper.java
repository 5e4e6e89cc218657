/*
 * Gives the driver one view of the Bluetooth adapter, whether on a real device or an emulator.
 * Each call goes either to the platform BluetoothAdapter or to an EmulatedAdapter, depending on a
 * flag set once when the class loads. getAdapterState converts the raw adapter state into a
 * BleTypes.AdapterState.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

public final class BluetoothAdapterWrapper {
  /**
   * Exactly one of adapter and emulatedAdapter is set by the constructor; the other stays null,
   * and useEmulator decides which one is used.
   */
  private BluetoothAdapter adapter = null;
  private EmulatedAdapter emulatedAdapter = null;
  private BluetoothManager manager = null;

  /**
   * Evaluated once at class initialisation, so every instance in the process takes the same path.
   */
  private static final boolean useEmulator = EmulatorDetector.isEmulator();

  public BluetoothLeAdvertiser getLeAdvertiser() {
    return useEmulator ? emulatedAdapter.getLeAdvertiser() :
            adapter.getBluetoothLeAdvertiser();
  }

  public BluetoothLeScanner getLeScanner() {
    return useEmulator ? emulatedAdapter.getLeScanner() :
            adapter.getBluetoothLeScanner();
  }

  public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
    // On the emulator the callback is replaced with null, and EmulatedAdapter.startLeScan then
    // returns false.
    return useEmulator ? emulatedAdapter.startLeScan(null) :
            adapter.startLeScan(callback);
  }

  public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
    if (useEmulator)
    {
      emulatedAdapter.stopLeScan(null);
    } else
    {
      adapter.stopLeScan(callback);
    }
  }

  public BluetoothAdapterWrapper(BluetoothManager manager) {
    this.manager = manager;
    if (useEmulator)
    {
      emulatedAdapter = new EmulatedAdapter();
    } else
    {
      adapter = manager.getAdapter();
    }
  }

  public boolean isMultipleAdvertisementSupported() {
    // On the emulator, the enabled flag stands in for multi-advertisement support.
    return useEmulator ? emulatedAdapter.isEnabled() :
            adapter.isMultipleAdvertisementSupported();
  }

  /**
   * Platform states other than off, on and the two transitions map to BleAdapterStateUnknown
   * rather than null.
   */
  public BleTypes.AdapterState getAdapterState() {
    int state = useEmulator ? emulatedAdapter.getState() : adapter.getState();
    BleTypes.AdapterState newState = null;
    switch (state) {
      case BluetoothAdapter.STATE_OFF:
        newState = BleTypes.AdapterState.BleAdapterStateOff;
        break;

      case BluetoothAdapter.STATE_TURNING_OFF:
        newState = BleTypes.AdapterState.BleAdapterStateTurningOff;
        break;

      case BluetoothAdapter.STATE_ON:
        newState = BleTypes.AdapterState.BleAdapterStateOn;
        break;

      case BluetoothAdapter.STATE_TURNING_ON:
        newState = BleTypes.AdapterState.BleAdapterStateTurningOn;
        break;

      default:
        newState = BleTypes.AdapterState.BleAdapterStateUnknown;
        break;
    }

    return newState;
  }
}
