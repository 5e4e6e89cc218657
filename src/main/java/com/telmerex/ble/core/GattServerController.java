package com.telmerex.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Handles the Gatt Server related stuff
 */
public final class GattServerController extends  BluetoothGattServerCallback {

    static { BleHandlerSingleton.getInstance(); }

    private Context                     context;
    private DeviceSlot                     deviceSession;
    private BluetoothManager            bluetoothManager;
    private BluetoothAdapterWrapper     hardware;
    private BluetoothGattServer         gattServer              = null;
    private GattServiceListener         listener;
    private ArrayList<GattService>      services;
    /**
     * The read flags carry one long read across several requests; the write flags carry one
     * prepared write until onExecuteWrite commits it.
     */
    private boolean                     readInProgress          = false;
    private boolean                     readAllowed             = false;
    private boolean                     writeInProgress         = false;
    private boolean                     writePrepared           = false;
    private int                         readOffset              = 0;
    private GattService                 currentService          = null;
    private TelmerexCharacteristic        currentCharacteristic   = null;
    private TelmerexCharacteristic        pendingWriteCharacteristic   = null;
    private BleTypes.ConnectionState    connectionState;

    private BleLibTypes.BleMode gattRole                 = BleLibTypes.BleMode.BleLibModeMaster;

    public GattServerController(Context context, BluetoothManager manager, BluetoothAdapterWrapper hardware,DeviceSlot deviceSlot, GattServiceListener listener) {
        this.context    = context;
        bluetoothManager= manager;
        deviceSession   = deviceSlot;
        this.hardware   = hardware;
        services        = new ArrayList<>(50);
        this.listener   = listener;
        currentService  = null;
        currentCharacteristic = null;
        pendingWriteCharacteristic = null;
        readAllowed     = false;
        readInProgress  = false;
        readOffset      = 0;
        writePrepared   = false;
        writeInProgress = false;
        gattRole        = BleLibTypes.BleMode.BleLibModeMaster;
        connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
    }

    /**
     * Returns the first characteristic with the given UUID, or null when the service has none.
     */
    private static TelmerexCharacteristic findCharacteristic(GattService gatt, UUID id ) {

        for (TelmerexCharacteristic c : gatt.getCharacteristics()) {
            if (c.getUuid().equals(id)) return c;
        }
        return null;
    }

    /**
     * Clears every read and write marker before answering, so the next request from the client
     * starts a fresh operation.
     */
    private void sendErrorResponse(int id, int error) {
        currentCharacteristic = null;
        currentService = null;
        readAllowed     = false;
        readInProgress  = false;
        readOffset      = 0;
        writePrepared   = false;
        writeInProgress = false;
        pendingWriteCharacteristic = null;
        gattServer.sendResponse(deviceSession.getDeviceInfo().getDevice(), id, error, 0, null);
    }

    private void sendResponse(int id, int offset, byte[] data) {
        gattServer.sendResponse(deviceSession.getDeviceInfo().getDevice(), id, BluetoothGatt.GATT_SUCCESS, offset, data);
    }

    /**
     * Success here only means the request was queued; the service becomes Enabled later, in
     * onServiceAdded.
     */
    private boolean addServiceToServer(GattService service) throws AttException {


        boolean success;

        try {
            BluetoothGattService bService = service.getGattService();

            if (bService == null) throw new AttException("Gatt service is null");

            success = gattServer.addService(bService);
        } catch (Exception e ) {
            throw new AttException(e);
        }
        if (success == false) throw new AttException("Error while add Gatt Service");


        return success;
    }

    /**
     * The listener hears about the removal only after the server reports success.
     */
    private boolean removeGattService(GattService service) throws AttException {

        boolean success;

        try {
            success = gattServer.removeService(service.getGattService());
        } catch (Exception e) {
            throw new AttException(e);
        }

        if (success == false) throw new AttException("Error during Gatt Service removal");

        if (listener != null) listener.onServiceRemoved(service);

        return success;
    }

    /**
     * Checks the service from the last request first, then falls back to the list.
     */
    private GattService findService(UUID id) {
        if (currentService != null && currentService.getUuid().equals(id)) return currentService;

        return findServiceInList(id);

    }

    private GattService findServiceInList(UUID id) {

        for (GattService s : services) {
            if (s.getUuid().equals(id)) return s;
        }
        return null;
    }

    /**
     * Opens the Gatt Server. The open() methode must be called before the server can do anything. (add services, remove services etc.)
     * @throws AttException
     */
    public final void open() throws AttException {
        connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;
        if (gattServer != null) {
            return;
        }

        int retry = 0;

        // At most five open attempts are made; from the third attempt on, each one that still
        // returns null is followed by a 100 ms pause.
        while (gattServer == null) {
            try {
                gattServer = bluetoothManager.openGattServer(context, this);
            } catch (Exception e) {
                throw new AttException(e);
            }
            if (++retry > 4) {
                break;
            }
            // The Gatt Server instance can still be null here, so pause briefly before the later attempts
            if (retry > 2) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        }

        // If we get here and the Server is still null we are not able
        // to setup a Gatt Server
        if (gattServer == null) {
            throw new AttException("No Gatt Server found");
        }

        // If there exist any service on the server delete them.
        gattServer.clearServices();
    }

    public final void setGattRole(BleLibTypes.BleMode type) {
        gattRole = type;
    }

    /**
     * Only records the service as Added; nothing reaches the GATT server until enableService is
     * called.
     */
    public final void addService(GattService service) throws ProjectAlreadyExistsException {

        for (GattService s : services) {
            if (s.getUuid().equals(service.getUuid()) ) {
                throw new ProjectAlreadyExistsException("Service already found.");
            }
        }
        service.setState(BleTypes.ServiceState.ServiceStateAdded);
        services.add(service);

    }

    /**
     * Accepts Added, Disabled or Enabled_BLE_not_ready. When the adapter is off or the server is
     * closed, the service is parked as Enabled_BLE_not_ready so enableReadyServices can add it
     * later.
     */
    public final void enableService(UUID id) throws AttException, ProjectNotFoundException, ProjectWrongStateException {

        GattService service = findServiceInList(id);

        if (service == null) {
            throw new ProjectNotFoundException("Service " + id + "not found");
        }

        BleTypes.ServiceState state = service.getState();

        if (state != BleTypes.ServiceState.ServiceStateAdded && state != BleTypes.ServiceState.ServiceStateDisabled && state != BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready) {
            throw new ProjectWrongStateException("Service in wrong state: " + state);
        }

        if (isAdapterOn() && isOpen()) {
            addServiceToServer(service);
        } else {
            service.setState(BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
        }
    }


    public final boolean connect(BleDeviceInfo info) throws AttException {

        boolean rc;

        if (gattServer == null) {
            throw new AttException("No Valid GATT Server found");
        }
        if (info == null) {
            throw new AttException("No Valid device found");
        }

        if (info.hasDevice() == false) {
            throw new AttException("No Valid device found");
        }

        try {
           rc =  gattServer.connect(info.getDevice(), false);
        } catch (Exception e) {
            throw new AttException(e);
        }

        if (rc == false) {
            throw new AttException("Error while conneting to device.");
        }

        // The device is stored only after the connect call succeeds, so a failed attempt keeps the
        // previous session.
        deviceSession.setDeviceInfo(info);

        return rc;
    }

    /**
     * Writes the value into the characteristic and swaps its buffers so later reads return it. The
     * service must already be Enabled.
     */
    public final boolean updateCharacteristic(UUID service, UUID characteristic, byte[] data, int offset) throws ProjectNotFoundException, ProjectWrongStateException, BleError {

        GattService gService = findServiceInList(service);

        if (gService == null) {
            throw new ProjectNotFoundException("Service not found");
        }

        if (gService.getState() != BleTypes.ServiceState.ServiceStateEnabled) {
            throw new ProjectWrongStateException("Service in wrong state");
        }

        TelmerexCharacteristic c = null;

        Iterator<TelmerexCharacteristic> it = gService.getCharacteristics().iterator();

        while (it.hasNext()) {

            c = it.next();

            if (!c.getUuid().equals(characteristic)) {
                c = null;
                continue;
            }
            break;
        }

        if (c == null) {
            throw new BleError("Characteristic not found" );
        }

        // The data goes into the write buffer first; swapBuffers makes it visible only after the
        // whole write has been done.
        c.write(data, offset);


        c.swapBuffers();

        return true;
    }
    public final void close() {

        if (gattServer == null) return;

        try {
            gattServer.close();
        } catch (Exception e) { }

        connectionState = BleTypes.ConnectionState.BleConnectionStateDisconnected;

        gattServer = null;
    }

    /**
     * The state is set to Disabled even when the server is closed; removal from the server happens
     * only while it is open and the service is on it (Enabled, not parked).
     */
    public final void disableService(UUID id) throws BleDriverException {
        GattService service = findServiceInList(id);

        if (service == null) {
            throw new ProjectNotFoundException("Service not found");
        }

        if (service.getState() != BleTypes.ServiceState.ServiceStateEnabled && service.getState() != BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready) {
            throw new ProjectWrongStateException("Service has wrong state");
        }

        boolean served = (service.getState() == BleTypes.ServiceState.ServiceStateEnabled);
        service.setState(BleTypes.ServiceState.ServiceStateDisabled);

        if (isOpen() == false || served == false) return;

        removeGattService(service);
    }

    /**
     * A service that is Enabled is taken off the server before it is dropped from the list.
     */
    public final void removeService(UUID id) throws BleDriverException {
        GattService service = findServiceInList(id);

        if (service == null) {
            throw new ProjectNotFoundException("Service not found");
        }

        if (service.getState() == BleTypes.ServiceState.ServiceStateEnabled) {
            disableService(id);
        }

        services.remove(service);
    }

    public final boolean hasEnabledService() {

        for (GattService s : services) {
            if (s.getState() == BleTypes.ServiceState.ServiceStateEnabled) {
                return true;
            }
        }
        return false;
    }

    public final boolean isAdapterOn() {

        if (hardware.getAdapterState() != BleTypes.AdapterState.BleAdapterStateOn ) {
            return false;
        }
        return true;
    }

    /**
     * Clears all request state and resets every characteristic, but keeps the services and their
     * states.
     */
    public final void reset() {
        currentService          = null;

        currentCharacteristic   = null;
        pendingWriteCharacteristic   = null;

        writePrepared           = false;
        writeInProgress         = false;
        readInProgress          = false;

        readOffset              = 0;
        readAllowed             = false;
        connectionState         = BleTypes.ConnectionState.BleConnectionStateDisconnected;

        Iterator<GattService> is = services.iterator();

        while (is.hasNext()) {

            GattService s = is.next();

            Iterator<TelmerexCharacteristic> ic = s.getCharacteristics().iterator();

            while (ic.hasNext()) {
                ic.next().reset();
            }
        }

    }

    /**
     * Enabled services are taken off the server and then marked Enabled_BLE_not_ready, so
     * enableReadyServices can put them back later, for example after the adapter is switched on
     * again.
     */
    public final void disableEnabledServices() throws BleDriverException {
        Iterator<GattService> it = services.iterator();
        while (it.hasNext()) {
            GattService s = it.next();
            if (s.getState() == BleTypes.ServiceState.ServiceStateEnabled) {
                disableService(s.getUuid());
                s.setState(BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready);
            }
        }
    }

    public final ArrayList<GattService> getServices() {
        return services;
    }

    /**
     * Does nothing while the adapter is off, so parked services keep their Enabled_BLE_not_ready
     * state.
     */
    public final void enableReadyServices() throws BleDriverException {

        if (isAdapterOn() == false) {
            return;
        }

        Iterator<GattService> i = services.iterator();

        while (i.hasNext()) {

            GattService s = i.next();
            if (s.getState() == BleTypes.ServiceState.ServiceStateEnabled_BLE_not_ready) {
                enableService(s.getUuid());
            }
        }
    }

    /**
     * Several services may share a custom UUID; each UUID appears only once in the result.
     */
    public final ArrayList<UUID> getEnabledServiceUuids() {
        ArrayList<UUID> list = new ArrayList<>(services.size());

        Iterator<GattService> i = services.iterator();

        while (i.hasNext()) {
            GattService s = i.next();

            if (s.getState() == BleTypes.ServiceState.ServiceStateEnabled) {
                if (list.contains(s.getCustomUuid()) == false) {
                    list.add(s.getCustomUuid());
                }
            }
        }

        return list;
    }

    /**
     * Disables all enabled services and removes all services from the list
     * @throws BleDriverException
     */
    public final void clearServices() throws BleDriverException {

        if (gattServer == null) {
            throw new AttException("No Valid GATT Server found");
        }

        Iterator<GattService> it = services.iterator();

        while (it.hasNext()) {
           GattService s = it.next();

           if (s.getState() == BleTypes.ServiceState.ServiceStateEnabled) {
               disableService(s.getUuid());
           }
        }

        services.clear();
    }

    public final void disconnect() throws AttException {

        BleDeviceInfo info = deviceSession.getDeviceInfo();

        if (gattServer == null) {
            throw new AttException("No Valid GATT Server found");
        }

        if (info == null) {
            throw new AttException("No Valid device found");
        }

        if (info.hasDevice() == false) {
            throw new AttException("No Valid device found");
        }

        try {
            gattServer.cancelConnection(info.getDevice());
        } catch (Exception e) {
            throw new AttException(e);
        }

        deviceSession.clearDevice();
    }

    public final boolean isOpen() {
        return  (gattServer != null);
    }

    public final void clearCurrent() {
        currentCharacteristic = null;
        pendingWriteCharacteristic = null;
        currentService = null;
    }

    @Override
    public final void onCharacteristicReadRequest(BluetoothDevice device, int reqId, int offset, BluetoothGattCharacteristic characteristic) {

        boolean          isLongRead     = false;
        byte[]           chunk;
        GattService      service        = null;
        TelmerexCharacteristic current = null;
        BleDeviceInfo    info           = deviceSession.getDeviceInfo();

        // Requests from any device other than the one in the session are ignored and get no
        // response.
        if (info == null) return;
        if (device == null) return;

        if (info.getDevice().equals(device) == false) return;

        try {
            service = findService(characteristic.getService().getUuid());

            // When gattService is null, the incoming connection is not valid
            if (service == null) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }
            // When the service is not in the enabled state,
            // the incoming connection is not authorized
            if (service.getState() != BleTypes.ServiceState.ServiceStateEnabled) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }

            // When we get here the incoming connection in valid and allowed on this service

            // After we validate the connection and the service, we have to find the
            // characteristic that the client want to read
            UUID characteristicUuid = characteristic.getUuid();

            // The cached characteristic is reused only if it belongs to the service that was just
            // looked up.
            if (currentCharacteristic != null &&
                currentCharacteristic.getUuid().equals(characteristicUuid) &&
                service.getCharacteristics().contains(currentCharacteristic)) {
                    current = currentCharacteristic;
            } else {
                current = findCharacteristic(service, characteristicUuid);
            }

            // If the requested characteristic is not in the service we throw the same error
            // as if the handle is invalid
            if (current == null) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }

            currentService = service;
            currentCharacteristic = current;



            // When the offset is bigger then the length of the characteristic,
            // the client trying to read beyond the characteristic length
            if (offset > current.getLength()) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidOffset);
            }

            // We have to detect here if the offset + 22 is beyond the length
            // of the characteristic. If yes, this is the last read request from the client
            if ((offset + 22) > current.getLength()) {
                isLongRead = false;
            } else {
                isLongRead = true;
            }

            // If we did not already determined the read conditions for this read request then do it now
            // readInProgress indicates if we are already check the conditions; a read at offset 0
            // starts a new read operation, even when an earlier long read was left unfinished
            if (!readInProgress || offset == 0) {
                readInProgress = true;
                readOffset = offset;

                // After we determine the conditions, we ask the listener
                // whether it accepts the current long read operation.
                if (listener != null) {
                    readAllowed = listener.onReadRequest(service, current, info.getUuid(), readOffset);
                } else {
                    readAllowed = false;
                }
            }

            if (readAllowed) {

                chunk = current.read(offset);

                sendResponse(reqId, offset, chunk);

                // If this was the last chunk, the read operation is completed
                if (isLongRead) { } else {
                    if (listener != null) {
                        listener.onReadCompleted(service, current, info.getUuid(), readOffset);
                    }
                    // Set the operation markers to default
                    // we are now ready to start a new long read operation
                    readInProgress = false;
                    readAllowed = false;
                    readOffset = 0;
                }

            } else {
                // A refused read still succeeds at the ATT level, but with no data.
                sendResponse(reqId, 0, null);

                // Set the operation markers to default
                // we are now ready to start a new long read operation
                readInProgress = false;
                readAllowed = false;
                readOffset = 0;
            }
        } catch (AttException e) {
            sendErrorResponse(reqId, e.getError().getValue());
        }
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice device, int reqId, BluetoothGattCharacteristic characteristic, boolean prepared, boolean responseNeeded, int offset, byte[] value) {


        GattService     service = null;
        TelmerexCharacteristic current    = null;
        BleDeviceInfo    info    = deviceSession.getDeviceInfo();

        if (info == null) return ;
        if (device == null) return;

        if (info.getDevice().equals(device) == false) return;

        try {
            service = findService(characteristic.getService().getUuid());

            // When gattService is null, the incoming connection is not valid
            if (service == null) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }
            // When the service is not in the enabled state,
            // the incoming connection is not authorized
            if (service.getState() != BleTypes.ServiceState.ServiceStateEnabled) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }

            // When we get here the incoming connection in valid and allowed on this service

            // After we validate the connection and the service, we have to find the
            // characteristic that the client want to write
            UUID characteristicUuid = characteristic.getUuid();

            if (pendingWriteCharacteristic != null &&
                pendingWriteCharacteristic.getUuid().equals(characteristicUuid) &&
                service.getCharacteristics().contains(pendingWriteCharacteristic)) {
                    current = pendingWriteCharacteristic;
            } else {
                    current = findCharacteristic(service, characteristicUuid);
            }

            // If the requested characteristic is not in the service we throw the same error
            // as if the handle is invalid
            if (current == null) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidHandle);
            }

            currentService = service;
            pendingWriteCharacteristic = current;

            // prepared is true, if the write operation is a long write operation.
            // If the write operation is not a long write operation and if a long write
            // operation was not prepared before, we have to reset the operation marker
            if (prepared == false) {
                if (writeInProgress) {
                    writeInProgress = false;
                }
            }

            if (prepared) {
                if (!writePrepared) {
                    writePrepared = true;
                    writeInProgress = true;
                }
            }

            // If the total write offset is bigger then the maximum Length we trying to
            // write data beyond the characteristic
            if ((value.length + offset) > current.getMaxLength()) {
                throw new AttException(BleTypes.AttErrorCode.AttErrorInvalidAttributeValueLength);
            }

            current.write(value, offset);

            sendResponse(reqId, offset, value);

            // Plain writes are committed at once; prepared writes wait for onExecuteWrite.
            if (!prepared) {
                if (writeInProgress == false) {
                    current.swapBuffers();
                    if (listener != null) {
                        listener.onWriteRequest(service, current, info.getUuid(), offset);
                    }
                }
            }
        } catch (AttException e) {
             // Partial data is dropped so a failed write never reaches the readable buffer.
             if (current != null) {
                current.clearWriteBuffer();
             }
             sendErrorResponse(reqId, e.getError().getValue());
        }
    }
    @Override
    public final void onServiceAdded(int status, BluetoothGattService service) {

        // On any status other than GATT_SUCCESS the service keeps its earlier state.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            GattService s = findServiceInList(service.getUuid());
            // A service removed before the server confirmed it is not served any more
            if (s == null) return;
            s.setState(BleTypes.ServiceState.ServiceStateEnabled);
            if (listener != null) {
                listener.onServiceAdded(s);
            }
        }
    }

   @Override
   public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

        BleTypes.ConnectionState state;

        // In slave mode the first connect binds the connecting device to the session; repeated
        // connect events while already connected are ignored.
        if (gattRole == BleLibTypes.BleMode.BleLibModeSlave) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (connectionState != BleTypes.ConnectionState.BleConnectionStateConnected) {
                    deviceSession.setBluetoothDevice(device);
                } else {
                    return;
                }
            }
        }

        BleDeviceInfo info = deviceSession.getDeviceInfo();

        if (info == null) return;

        if (info.hasDevice()) {
            if (info.getDevice().equals(device) == false) return;
        }

        // Events with a non-zero status do not change the stored connection state.
        if (status != BluetoothGatt.GATT_SUCCESS) return;

        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:      state = BleTypes.ConnectionState.BleConnectionStateConnected; break;
            case BluetoothProfile.STATE_DISCONNECTED:   state = BleTypes.ConnectionState.BleConnectionStateDisconnected; break;
            default: state = connectionState; break;
        }

       connectionState = state;

        if (listener != null) {
            listener.onConnectionStateChanged(connectionState);
        }
    }

    @Override
    public final void onNotificationSent(BluetoothDevice device, int status) {}

    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) { }

    @Override
    public final void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {}


    /**
     * A cancelled execute, or one with nothing prepared, commits nothing: the prepared data is
     * dropped, the prepared flags are cleared and the client is answered.
     */
    @Override
    public final void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

        if (execute == false || writeInProgress == false || pendingWriteCharacteristic == null) {
            if (pendingWriteCharacteristic != null) pendingWriteCharacteristic.clearWriteBuffer();
            writeInProgress = false;
            writePrepared   = false;
            sendResponse(requestId, 0, null);
            return;
        }

        try {
            BleDeviceInfo info = deviceSession.getDeviceInfo();
            pendingWriteCharacteristic.swapBuffers();
            sendResponse(requestId, 0, null);
            if (listener != null) {
                listener.onWriteRequest(currentService, pendingWriteCharacteristic , info.getUuid(), 0);
            }
        } catch (Exception e) {

        } finally {
            // The prepared write always ends here, even when the commit fails.
            writeInProgress = false;
            writePrepared   = false;
        }

    }

}
