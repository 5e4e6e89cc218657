package com.telmerex.ble.core;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Handles the Gatt Service stuff that is needed for the Gatt Server (cache and delete gatt service from and to gatt server)
 */
final class GattService {

    static { BleHandlerSingleton.getInstance(); }
    // The Telmerex Characteristics of this Gatt Service
    private ArrayList<TelmerexCharacteristic> characteristics;
    // Gatt Service instance, which is needed by the Android Gatt Server
    private BluetoothGattService gattService;
    // State of the Service. Used as marker that we can handle the Service for the Gatt Server
    private BleTypes.ServiceState                 state;
    // The custom UUID identifies a Gatt Service for the developer
    private UUID customUuid;

    public GattService(UUID uuid, ArrayList<TelmerexCharacteristic> list, UUID customUuid) throws ServiceAddException {
        characteristics = new ArrayList<>(10);
        // Copies the list, so later changes to the caller's list do not touch this service.
        for(TelmerexCharacteristic c: list) {
            characteristics.add(c);
        }

        state = BleTypes.ServiceState.ServiceStateInit;

        if (!createGattService(uuid)) {
            throw new ServiceAddException("Error while create the Bluetooth Service");
        }
        this.customUuid = customUuid;
    }

    /**
     * Creates the Android Gatt Service object with the given UUID
     * @param uuid The UUID of the Android Gatt Service
     * @return false, if the Service is enabled, otherwise true
     */
    private boolean createGattService(UUID uuid) {

        // An Enabled service keeps its current Android object, because the server is still using
        // it.
        if (state == BleTypes.ServiceState.ServiceStateEnabled) return false;

        // The Android characteristics are added in list order.
        gattService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        for(TelmerexCharacteristic c: characteristics) {
            gattService.addCharacteristic(c.getCharacteristic());
        }
        return true;
    }

    /***
     * Returns the UUID of the Service
     * @return The UUID of the Service
     */
    public final UUID getUuid() {
        return gattService.getUuid();
    }

    /**
     * Returns the list of characteristics that belongs to the Service
     * @return The list of characteristics that belongs to the Service
     */
    public final ArrayList<TelmerexCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /**
     * Returns the currently state of the Service
     * @return The currently state of the Service
     */
    public final BleTypes.ServiceState getState() {
        return state;
    }

    /**
     * Sets the state of the Service
     * @param s The new state of the Service
     */
    public final void setState(BleTypes.ServiceState s) {
        state = s;
    }

    /***
     * Returns the custom UUID of the Service
     * @return The custom UUID of the Service
     */
    public final UUID getCustomUuid() {
        return customUuid;
    }

    /**
     * Recreates the Android Gatt Service object with the given UUID.
     * @param uuid The UUID of the Service, which is registered at the Gatt Server
     * @return true, if the Android Gatt Service object was recreated, otherwise false.
     * @throws BleDriverException
     */
    public final boolean recreate(UUID uuid) throws BleDriverException {
        return createGattService(uuid);
    }

    /***
     * Returns the Android Gatt Service object
     * @return The Android Gatt Service object
     */
    public final BluetoothGattService getGattService() {
        return gattService;
    }

    /**
     * Set the custom undefined UUID of the Gatt Service
     * @param uuid The custom undefined UUID of the Gatt Service
     */
    public final void setCustomUuid(UUID uuid) {
        customUuid = uuid;
    }

    @Override
    public final boolean equals(Object obj) {

        if (this == obj) return true;

        if (!(obj instanceof GattService)) return false;

        GattService other = (GattService)obj;

        // Services with the same UUID value are equal.
        return other.gattService.getUuid().equals(gattService.getUuid());
    }

    @Override
    public final int hashCode() {
        return gattService.getUuid().hashCode();
    }

    @Override
    public final String toString() {
        return "Bluetooth Service with UUID" + gattService.getUuid();
    }
}
