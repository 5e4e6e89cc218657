package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 * Callbacks from the scanner and advertiser. Status ints are compared as raw values by
 * BleScanAdvertiseController.
 */
public abstract interface BleScanAdvertiserListener {

  public abstract void onScanStateChanged(int result);

  public abstract void onAdvertiseStateChanged(int result);

  public abstract void onAdvertiseStarted(AdvertiseSettings settings);

  public abstract void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
