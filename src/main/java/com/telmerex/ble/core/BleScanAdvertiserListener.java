package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Callbacks from the scanner and advertiser. The status ints are the error codes of the platform's
 * ScanCallback.onScanFailed and AdvertiseCallback.onStartFailure.
 */
public abstract interface BleScanAdvertiserListener {

  public abstract void onScanStateChanged(int result);

  public abstract void onAdvertiseStateChanged(int result);

  public abstract void onAdvertiseStarted(AdvertiseSettings settings);

  /**
   * rssi is the received signal strength in dBm, which the controller compares with its threshold.
   */
  public abstract void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
