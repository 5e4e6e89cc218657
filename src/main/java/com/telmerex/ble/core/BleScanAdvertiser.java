package com.telmerex.ble.core;

import java.util.ArrayList;
import java.util.UUID;

/*
Provides the most necessary api methodes for both scanner and advertiser
on different api levels.
 */
public interface BleScanAdvertiser {

    /**
     * Each method returns false when nothing was started or stopped.
     */
    boolean startScan(final ArrayList<UUID> uuids);
    boolean startAdvertising(final ArrayList<UUID> uuids, BleLibTypes.PowerLevel advertisePowerLevel);
    boolean stopScan();
    boolean stopAdvertising();
    boolean restartScan();
}
