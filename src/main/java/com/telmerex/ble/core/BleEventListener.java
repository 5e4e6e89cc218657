package com.telmerex.ble.core;

import java.util.UUID;

/**
 * This is a callback interface which is providing methods to be called by Bluetooth events.
 */
public interface BleEventListener {
    /**
     * This callback is providing detail informations on Bluetooth states.
     * @param state the state that is called
     * See BleLibTypes.BleState for details
     */
    void onStateChanged(BleLibTypes.BleState state);

    /**
     * This callback is providing informations on successful device enabling.
     * @param appId the id of the device
     * See toShortId for details
     */
    void onServiceEnabled(int appId);

    /**
     * This callback is providing informations on service disabling.
     * @param appId the id of the service
     * See toShortId for details
     */
    void onServiceDisabled(int appId);

    /**
     * This callback is providing informations on data write.
     *
     * @param appId the id
     * @param data the data
     * @param uuid the uuid
     */
    void onDataSentEvent(int appId, byte[] data, UUID uuid);

    /**
     * @param appId Application id
     * @param uuid Uuid
     * @return true if the access is accepted.
     */
    boolean onAccessRequested(int appId, UUID uuid);

    /**
     * This callback is providing confirmation for data written by a device.
     *
     * @param appId the id
     * @param data the data
     * @param uuid the uuid
     */
    void onDataWritten(int appId, byte[] data, UUID uuid);
}
