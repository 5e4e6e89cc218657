/*
 * Stands in for the platform adapter when running on an emulator. Its state starts as STATE_OFF
 * and no method here changes it. As a result, isEnabled returns false, and neither getter supplies
 * an advertiser or a scanner.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.UUID;

public final class EmulatedAdapter {
  static {
    BleHandlerSingleton.getInstance();
  }

  private boolean enabled = true;
  private int state = BluetoothAdapter.STATE_OFF;

  EmulatedAdapter() {
  }
  public BluetoothLeAdvertiser getLeAdvertiser()
  {
    // Returns null whether or not the state is STATE_ON.
    if(this.getState() != BluetoothAdapter.STATE_ON)
    {
      return null;
    }
    // The emulated adapter provides no advertiser.
    this.isEnabled();
    return null;
  }

  public int getState()
  {
    return this.state;
  }

  public boolean isEnabled()
  {
    if(this.getState() != BluetoothAdapter.STATE_ON)
    {
      return false;
    }
    return this.enabled;
  }

  @Deprecated
  public boolean startLeScan(BluetoothAdapter.LeScanCallback callback)
  {
    return this.startLeScan(null, callback);
  }

  @Deprecated
  public boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback)
  {
    // Success means only that a callback was given. No scan runs and no results are delivered.
    return callback != null;
  }

  public BluetoothLeScanner getLeScanner()
  {
    // The emulated adapter provides no scanner.
    this.getState();
    return null;
  }

  @Deprecated
  public void stopLeScan(BluetoothAdapter.LeScanCallback callback)
  {
  }
}
