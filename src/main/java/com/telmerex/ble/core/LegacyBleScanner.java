/*
 * Scans for BLE devices through the adapter's pre-API-21 LeScanCallback. Start and stop requests
 * are posted to a Handler, so the adapter calls and the scanning flag update run on the thread of
 * the Handler's looper. Each advertisement received is parsed, and the device reaches the listener
 * only when its service UUID is in the list given to startScan. Advertising is not offered and
 * throws.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Handles Scan operations on Bluetooth Devices with Api level < 21.
 *
 */
public class LegacyBleScanner implements BluetoothAdapter.LeScanCallback, BleScanAdvertiser {

    static { BleHandlerSingleton.getInstance(); }

    private final Handler handler = new Handler();
    private final BluetoothAdapterWrapper adapter;
    private       boolean scanning = false;
    private final AdvertisementParser advertisementParser;
    private final BleScanAdvertiserListener scanListener;
    private       ArrayList<UUID> scanUuids;

    public LegacyBleScanner(BluetoothAdapterWrapper wrapper, BleScanAdvertiserListener listener) {
        adapter             = wrapper;
        advertisementParser = new AdvertisementParser();
        scanListener        = listener;
    }

    @Override
    public boolean stopScan() {
        if (handler == null) return false;
        // The scanning flag turns true only when the posted start runs, so a stop requested before
        // that returns false and posts nothing.
        if (scanning == false) return false;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                adapter.stopLeScan(LegacyBleScanner.this);
                scanning = false;
            }
        });
        // True means the stop was queued, not that the adapter has already stopped.
        return true;
    }

    @Override
    public boolean startScan(ArrayList<UUID> uuids) {
        if (handler == null) return false;
        scanUuids = uuids;
        handler.post(new Runnable() {
            @Override
            public final void run() {
                adapter.startLeScan(LegacyBleScanner.this);
                scanning = true;
            }
       });
        return  true;
    }

    @Override
    public boolean startAdvertising(ArrayList<UUID> uuids, BleLibTypes.PowerLevel advertisePowerLevel) {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public boolean restartScan() {
        // Needs an earlier startScan and reuses its UUID list; both requests go to the same
        // Handler, so the stop runs before the new start.
        if (scanUuids == null) return false;
        stopScan();
        return startScan(scanUuids);
    }

    @Override
    public boolean stopAdvertising() {
        throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
        // Results arriving before startScan stored a list are dropped.
        if (scanUuids == null) return;
        if (advertisementParser == null) return;
        if (scanListener == null) return;
        advertisementParser.parse(data);
        if (!advertisementParser.hasServiceUuid()) return;
        if (!scanUuids.contains(advertisementParser.getServiceUuid())) return;
        scanListener.onDeviceFound(device, rssi, data);
    }
}
