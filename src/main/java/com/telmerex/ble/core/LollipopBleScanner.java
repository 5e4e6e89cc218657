/*
 * Scans and advertises through the API 21 LE scanner and advertiser, which are fetched from the
 * adapter wrapper on every call. The constructor builds one scan callback and one advertise
 * callback, and these forward results, failures and the settings in effect to the listener. The
 * scanning and advertising flags decide whether a stop call reaches the platform and block a
 * second advertise. Calls run directly on the caller's thread; the Handler is only null-checked.
 */
package com.telmerex.ble.core;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provides Advertising and Scanning of Devices over Bluetooth for Api Level >= 21
 */
public class LollipopBleScanner implements BleScanAdvertiser {

    static { BleHandlerSingleton.getInstance(); }

    private boolean scanning = false;
    private boolean advertising = false;
    private final BluetoothAdapterWrapper hardware;
    private ScanCallback scanCallback = null;
    private AdvertiseCallback advertiseCallback = null;
    private final Handler handler = new Handler();
    private ArrayList<UUID> advertiseUuids;
    private ArrayList<UUID> scanUuids;
    private final BleScanAdvertiserListener scanListener;

    public LollipopBleScanner(BluetoothAdapterWrapper adapter, BleScanAdvertiserListener listener) {
        hardware = adapter;
        scanListener = listener;
        scanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public final void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // ALREADY_STARTED means a scan with this callback is still running, so the flag is
                // set to let stopScan stop it. Other error codes leave the flag as startScan set
                // it.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    scanning = true;
                }
                if (scanListener != null) {
                    scanListener.onScanStateChanged(errorCode);
                }

            }

            @Override
            public final void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (scanListener != null) {
                    scanListener.onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        };
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                advertising = false;
                // The flag is cleared on failure and set back to true only when the advertiser
                // reports it is already running, so stopAdvertising can still stop that
                // advertisement.
                if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                    advertising = true;
                }
                if (scanListener == null) return;
                scanListener.onAdvertiseStateChanged(errorCode);
            }

            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                if (scanListener != null) {
                    scanListener.onAdvertiseStarted(settingsInEffect);
                }
            }
        };

    }

    @Override
    public boolean stopScan() {
        BluetoothLeScanner scanner = hardware.getLeScanner();

        if (scanner == null) return false;
        // Returns false without calling the platform when no scanner is available or no scan is
        // recorded.
        if (scanning == false) return false;

        scanner.stopScan(scanCallback);
        scanning = false;

        return true;
    }

    @Override
    public boolean startScan(final ArrayList<UUID> uuids) {
        if (handler == null) return false;

        scanUuids = uuids;

        BluetoothLeScanner scanner = hardware.getLeScanner();

        if (scanner == null) return false;
        // Only the first UUID becomes a filter, so a list of A and B scans for A alone; an empty
        // list makes get(0) throw IndexOutOfBoundsException.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanUuids.get(0))).build();

        // A report delay of 0 delivers each result at once through onScanResult instead of in
        // batches.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();

        List<ScanFilter> arrayList = new ArrayList<>(1);

        arrayList.add(filter);

        scanner.startScan(arrayList, settings, scanCallback);

        // The flag is set as soon as the request is made; a failure arrives later through
        // onScanFailed.
        scanning = true;

        return true;
    }

    @Override
    public boolean startAdvertising(final ArrayList<UUID> uuids, BleLibTypes.PowerLevel advertisePowerLevel) {

        AdvertiseData.Builder dataBuilder;

        BluetoothLeAdvertiser advertiser = hardware.getLeAdvertiser();

        if (advertiser == null) return false;

        // While the flag is set, a new start returns false and the new UUIDs are ignored.
        if (advertising)
            return false;

        dataBuilder = new AdvertiseData.Builder();
        advertiseUuids = uuids;
        AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        builder.setConnectable(true);
        builder.setTxPowerLevel(advertisePowerLevel.getLevel());
        // A timeout of 0 means advertising runs until stopAdvertising is called.
        builder.setTimeout(0);


        // Every UUID is placed in the advertising data together with the TX power level; a payload
        // that does not fit is reported through onStartFailure.
        for (UUID uuid : advertiseUuids) {
            dataBuilder.addServiceUuid(new ParcelUuid(uuid));
        }

        dataBuilder.setIncludeTxPowerLevel(true);

        advertiser.startAdvertising(builder.build(), dataBuilder.build(), advertiseCallback);

        advertising = true;

        return true;
    }

    @Override
    public boolean restartScan() {
        // Needs an earlier startScan and restarts with the same list and the same single filter.
        if (scanUuids == null) return false;
        stopScan();
        return startScan(scanUuids);
    }

    @Override
    public boolean stopAdvertising() {
        BluetoothLeAdvertiser advertiser = hardware.getLeAdvertiser();
        if (advertising == false)
            return false;
        // The flag is cleared before the advertiser check, so with no advertiser available the
        // call returns false but the state still reads as not advertising.
        advertising = false;
        if (advertiser == null)
            return false;
        advertiser.stopAdvertising(advertiseCallback);
        return true;
    }
}
