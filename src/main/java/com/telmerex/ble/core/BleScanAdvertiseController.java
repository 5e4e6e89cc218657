package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

import java.util.ArrayList;
import java.util.UUID;

public final class BleScanAdvertiseController implements
        BleScanAdvertiserListener {
  private BleDriver stateMachine;
  private BluetoothAdapterWrapper adapterWrapper;
  private GattServerController connectionManager;
  private final BleScanAdvertiser advertiser;
  private DeviceSlot scanController;
  private int rssiThreshold;

  private BleLibTypes.BleMode mode;
  private BleLibTypes.PowerLevel callback;

  static {
    BleHandlerSingleton.getInstance();
  }

  @Override
  public void onDeviceFound(BluetoothDevice device, final int rssi, byte[] scanRecord) {

    // Ignores scan results until a service is enabled, and while a connection is already underway.
    if (!connectionManager.hasEnabledService())
    {
      return;
    }

    {
      try {
        if (stateMachine.getState() == BleTypes.BleState.BleStateConnecting)
        {
          return;
        }
      } catch (BleDriverException ex)
      {
      }
    }

    // RSSI is in dBm, default -70. A weaker result such as -80 restarts scanning; a stronger one
    // stops it and moves to Connecting.
    if (rssi < rssiThreshold) {
      advertiser.restartScan();
      return;
    }
    else
    {
      advertiser.stopScan();
      try {
        stateMachine.setState(BleTypes.BleState.BleStateConnecting);
      } catch (BleDriverException ex) {
        return;
      }

    }

    scanController.setBluetoothDevice(device);

    // Connection runs only after the device is stored, since tryStartConnection reads it back from
    // scanController.
    tryStartConnection();
  }

  private boolean tryStartConnection() {
    BleDeviceInfo deviceInfo = scanController.getDeviceInfo();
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
      try
      {
        // A failed connect returns the state machine to Disconnected, or to ErrorGeneral without
        // notifying listeners if that transition is refused.
        stateMachine.setState(BleTypes.BleState.BleStateDisconnected);
      }
      catch (BleDriverException e)
      {
        stateMachine.setStateSilently(BleTypes.BleState.BleStateErrorGeneral);
      }

    }
    return false;
  }

  private void resetAdvertiser()
  {
    advertiser.stopScan();
  }

  @Override
  public void onScanStateChanged(int status)
  {
    try
    {
      // Status 1 is treated as scan started; any other value forces ErrorGeneral silently.
      if (status == 1) {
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
      // Only status 3 counts as advertising; any other value forces ErrorGeneral.
      if (status == 3) {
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

  public BleScanAdvertiseController(BleDriver stateMachine, DeviceSlot scan_controller, BluetoothAdapterWrapper adapter, GattServerController connectionManager, BleLibTypes.BleMode mode, BleLibTypes.PowerLevel callback)
  {
    this.adapterWrapper = adapter;
    this.rssiThreshold = -70;
    this.connectionManager = connectionManager;
    this.stateMachine = stateMachine;
    this.scanController = scan_controller;
    this.mode = mode;
    this.callback = callback;
    // The scanner gets this object as its listener, so its callbacks arrive in the methods above.
    this.advertiser = new LollipopBleScanner(this.adapterWrapper, this);
  }

  public void startSlaveScan(ArrayList<UUID> serviceUuidList) throws BleDriverException {
    try
    {
      this.advertiser.startAdvertising(serviceUuidList, this.callback);
    } catch (UnsupportedOperationException ex) {
      throw new BleDriverException(ex);
    }
  }

  public void setCallback(BleLibTypes.PowerLevel callback) {
    this.callback = callback;
  }

  public void setMode(BleLibTypes.BleMode mode){
    this.mode = mode;
  }

  public void startScan(ArrayList<UUID> serviceUuidList) throws BleDriverException {
    // A mode that is neither Master nor Slave does nothing. Master scanning always stops the
    // previous scan first.
    switch (this.mode)
    {
      case BleLibModeMaster:

        this.resetAdvertiser();
        boolean status = this.advertiser.startScan(serviceUuidList);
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
        this.startSlaveScan(serviceUuidList);
        break;
    }
  }

  public void restart() {
    this.start();
  }

  public void start() {
    switch (this.mode)
    {
      case BleLibModeMaster:
        this.resetAdvertiser();
        break;
      case BleLibModeSlave:
        this.advertiser.stopAdvertising();
        break;
    }
  }

  public void setRssiThreshold(int threshold) {
    this.rssiThreshold = threshold;
  }

  public void stop() {
    if (this.mode == BleLibTypes.BleMode.BleLibModeMaster)
    {
      this.resetAdvertiser();
    }
  }

  public void disconnect() throws AttException {
    try {
      BleDeviceInfo deviceInfo = this.scanController.getDeviceInfo();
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
      // Runs even when disconnect throws, so the connection manager is always reset.
      connectionManager.reset();
    }
  }
}
