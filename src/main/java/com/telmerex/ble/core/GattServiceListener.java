package com.telmerex.ble.core;

import java.util.UUID;

/**
 * Callbacks from GattServerController; they are called on the thread that delivers the GATT server
 * events.
 */
public interface GattServiceListener {

    /**
     * Informs when a Service is added.Gatt Server
     * @param gatService The Service which was added
     */
    void onServiceAdded(GattService gatService);

    /**
     * Informs when a Service is removed from Gatt Server
     * @param gatService The Service which was removed
     */
    void onServiceRemoved(GattService gatService);
    /**
     * Gets trigered on a incoming read request.
     * @param gatService The Service thats containes the characteristic which should be read
     * @param characteristic The characteristic which should be read
     * @param device The UUID of the device which sends the read request
     * @param offset The offset from where it starts reading
     * @return true,if the an incoming read requet should be accepted, otherwise false.
     */
    boolean onReadRequest(GattService gatService, TelmerexCharacteristic characteristic, UUID device,int offset);
    /***
     * Informs when the read request is completed by the remote device.
     * @param gatService The Service which contains the read characteristic
     * @param c The read characteristic
     * @param device  The UUID of the device which sends the read request
     * @param offset  The offset from where it starts reading
     */
    void onReadCompleted(GattService gatService, TelmerexCharacteristic c, UUID device, int offset);

    /**
     * Informs about an incomming write request.
     * @param gatService The service which contains the characteristic the writes to
     * @param c The characteristic the writes to
     * @param device  The UUID of the device which sends the write request
     * @param offset  The offset from where it starts writing
     */
    void onWriteRequest(GattService gatService, TelmerexCharacteristic c, UUID device, int offset);

    /**
     * Called only for requests with status 0, with the new state or the previous one for
     * intermediate states.
     */
    void onConnectionStateChanged(BleTypes.ConnectionState state);
}
