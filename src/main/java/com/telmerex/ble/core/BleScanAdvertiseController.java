/*
 * Controls Bluetooth LE discovery and links it to GATT connection and the shared BleDriver state.
 * In master mode startScan runs a scan; each onDeviceFound result is checked against the RSSI
 * threshold, stored in the DeviceSlot, and handed to the GattServerController to connect. In slave
 * mode startScan advertises instead, and the listener callbacks turn platform results into driver
 * states. Set the mode, power level and threshold before calling startScan or startAdvertising,
 * because those methods read the fields when they run.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;

import java.util.ArrayList;
import java.util.UUID;

public final class BleScanAdvertiseController implements
        BleScanAdvertiserListener {
  /**
   * Shared driver state; every callback reports its outcome here, and failed transitions fall back
   * to setStateSilently.
   */
  private BleDriver stateMachine;
  private BluetoothAdapterWrapper adapterWrapper;
  /**
   * Gates onDeviceFound through hasEnabledService and isOpen, then performs connect, disconnect
   * and reset.
   */
  private GattServerController connectionManager;
  private final BleScanAdvertiser scanAdvertiser;
  /**
   * Holds the device chosen by onDeviceFound; tryStartConnection and disconnect read it back.
   */
  private DeviceSlot deviceSlot;
  /**
   * Minimum RSSI in dBm that a found device must reach before a connection is tried; set to -70 by
   * the constructor.
   */
  private int rssiThreshold;

  private BleLibTypes.BleMode mode;
  private BleLibTypes.PowerLevel powerLevel;

  static {
    // Calls BleHandlerSingleton.getInstance once, when this class is first initialised.
    BleHandlerSingleton.getInstance();
  }

  @Override
  public void onDeviceFound(BluetoothDevice device, final int rssi, byte[] scanRecord) {

    // Without an enabled GATT service there is nothing to connect to, so the result is ignored.
    if (!connectionManager.hasEnabledService())
    {
      return;
    }

    {
      try {
        // A connection is already in progress, so further scan hits are dropped. If getState
        // throws, the exception is swallowed and the device is still handled.
        if (stateMachine.getState() == BleTypes.BleState.BleStateConnecting)
        {
          return;
        }
      } catch (BleDriverException ex)
      {
      }
    }

    // For example, with the default threshold of -70, a device at -80 restarts the scan, while one
    // at -65 goes on to connect.
    if (rssi < rssiThreshold) {
      scanAdvertiser.restartScan();
      return;
    }
    else
    {
      // The scan is stopped before the state moves to Connecting. If that transition is refused,
      // the device is not stored and no connection starts.
      scanAdvertiser.stopScan();
      try {
        stateMachine.setState(BleTypes.BleState.BleStateConnecting);
      } catch (BleDriverException ex) {
        return;
      }

    }

    deviceSlot.setBluetoothDevice(device);

    // Connection runs only after the device is stored, since tryStartConnection reads it back from
    // deviceSlot.
    tryStartConnection();
  }

  /**
   * Returns the result of connect, or false when no device is stored or the GATT server is not
   * open.
   */
  private boolean tryStartConnection() {
    BleDeviceInfo deviceInfo = deviceSlot.getDeviceInfo();
    if (!deviceInfo.hasDevice())
    {
      return false;
    }
    if (!connectionManager.isOpen())
    {

      return false;
    }
    try
    {
      return connectionManager.connect(deviceInfo);
    }
    catch (AttException ex)
    {
      // After a failed connect the state drops to Disconnected. If that change is also refused,
      // ErrorGeneral is forced without a check.
      try
      {
        stateMachine.setState(BleTypes.BleState.BleStateDisconnected);
      }
      catch (BleDriverException e)
      {
        stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
      }

    }
    return false;
  }

  private void stopScan()
  {
    scanAdvertiser.stopScan();
  }

  @Override
  public void onScanStateChanged(int status)
  {
    try
    {
      // A scan that failed because one is already running counts as scanning; any other
      // failure forces ErrorGeneral silently.
      if (status == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
        stateMachine.setState(BleTypes.BleState.BleStateScanning);
      } else {
        stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
      }
    }
    catch (BleDriverException ex)
    {
      stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
    }
  }

  @Override
  public void onAdvertiseStarted(AdvertiseSettings settingsInEffect)
  {
    try {
      stateMachine.setState(BleTypes.BleState.BleStateAdvertising);
    } catch (BleDriverException ex) {
      stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
    }
  }

  @Override
  public void onAdvertiseStateChanged(int status)
  {
    try
    {
      // Only an advertisement that is already running counts as advertising; any other failure
      // forces ErrorGeneral.
      if (status == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
        stateMachine.setState(BleTypes.BleState.BleStateAdvertising);
      } else {
        stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
      }
    }
    catch (BleDriverException ex)
    {
      stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
    }
  }

  /**
   * The scanner is created last and gets this controller as its listener, so every other field is
   * set before any callback can arrive.
   */
  public BleScanAdvertiseController(BleDriver stateMachine, DeviceSlot deviceSlot, BluetoothAdapterWrapper adapter, GattServerController connectionManager, BleLibTypes.BleMode mode, BleLibTypes.PowerLevel powerLevel)
  {
    this.adapterWrapper = adapter;
    this.rssiThreshold = -70;
    this.connectionManager = connectionManager;
    this.stateMachine = stateMachine;
    this.deviceSlot = deviceSlot;
    this.mode = mode;
    this.powerLevel = powerLevel;
    this.scanAdvertiser = new LollipopBleScanner(this.adapterWrapper, this);
  }

  /**
   * A platform UnsupportedOperationException is rethrown as a BleDriverException, so callers
   * handle only driver errors.
   */
  public void startAdvertising(ArrayList<UUID> serviceUuidList) throws BleDriverException {
    try
    {
      this.scanAdvertiser.startAdvertising(serviceUuidList, this.powerLevel);
    } catch (UnsupportedOperationException ex) {
      throw new BleDriverException(ex);
    }
  }

  public void setPowerLevel(BleLibTypes.PowerLevel powerLevel) {
    this.powerLevel = powerLevel;
  }

  public void setMode(BleLibTypes.BleMode mode){
    this.mode = mode;
  }

  /**
   * Despite its name, this method advertises in slave mode. Any setState failure propagates to the
   * caller as a BleDriverException.
   */
  public void startScan(ArrayList<UUID> serviceUuidList) throws BleDriverException {
    switch (this.mode)
    {
      case BleLibModeMaster:

        // Stopping first means a repeated call restarts the scan rather than stacking a second
        // one.
        this.stopScan();
        boolean status = this.scanAdvertiser.startScan(serviceUuidList);
        if (status)
        {
          this.stateMachine.setState(BleTypes.BleState.BleStateScanning);
        }
        else
        {
          this.stateMachine.setState(BleTypes.BleState.BleStateErrorGeneral);
        }
        break;
      case BleLibModeSlave:
        this.startAdvertising(serviceUuidList);
        break;
    }
  }

  public void stopScanOrAdvertising() {
    switch (this.mode)
    {
      case BleLibModeMaster:
        this.stopScan();
        break;
      case BleLibModeSlave:
        this.scanAdvertiser.stopAdvertising();
        break;
    }
  }

  public void setRssiThreshold(int threshold) {
    this.rssiThreshold = threshold;
  }

  /**
   * Only a master-mode scan is stopped; an active advertisement keeps running.
   */
  public void stop() {
    if (this.mode == BleLibTypes.BleMode.BleLibModeMaster)
    {
      this.stopScan();
    }
  }

  /**
   * Any failure while disconnecting is wrapped in an AttException. The finally block resets the
   * connection manager whether or not disconnect succeeded.
   */
  public void disconnect() throws AttException {
    try {
      BleDeviceInfo deviceInfo = this.deviceSlot.getDeviceInfo();
      if (deviceInfo != null)
      {
        if (deviceInfo.hasDevice())
        {
          this.connectionManager.disconnect();
        }
      }
    } catch (Exception ex) {
      throw new AttException(ex);
    }
    finally
    {
      connectionManager.reset();
    }
  }
}
