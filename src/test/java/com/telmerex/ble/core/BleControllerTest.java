/*
 * Exercises BleController on Robolectric's Bluetooth shadows, in slave mode serving a project's
 * GATT service and advertising, and in master mode scanning and connecting. Tests reach the
 * controller's GATT server by reflection through its driver and connection manager. They then play
 * the phone's part by calling that server's callback directly: service added, connection, reads,
 * writes and executes. ConnectingGattServer stands in for the server shadow so the connect() calls
 * become visible. The listener turns each controller callback into a string in events, so tests
 * can assert the order of state changes and data events.
 */
package com.telmerex.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleControllerTest.ConnectingGattServer.class)
public class BleControllerTest {
    /** The phone's GATT server, which also starts connections to a peripheral. */
    @Implements(BluetoothGattServer.class)
    public static class ConnectingGattServer extends ShadowBluetoothGattServer {
        /**
         * Every device passed to connect(), in call order.
         */
        final List<BluetoothDevice> connecting = new ArrayList<>();

        @Implementation
        protected boolean connect(BluetoothDevice device, boolean autoConnect) {
            // Reporting true lets the caller treat the connection as started.
            connecting.add(device);
            return true;
        }
    }

    private final List<String> events = new ArrayList<>();
    private final BleEventListener listener = new BleEventListener() {
        @Override public void onStateChanged(BleLibTypes.BleState state) { events.add(state.name()); }
        @Override public void onServiceEnabled(int appId) { events.add("enabled " + appId); }
        @Override public void onServiceDisabled(int appId) { events.add("disabled " + appId); }
        @Override public void onDataSentEvent(int appId, byte[] data, UUID uuid) { events.add("sent " + appId); }
        // Every access is granted here; aReadOfAnotherProjectAsksTheListener replaces this answer
        // with a proxy.
        @Override public boolean onAccessRequested(int appId, UUID uuid) { return true; }
        @Override public void onDataWritten(int appId, byte[] data, UUID uuid) { events.add("written " + appId + " " + new String(data)); }
    };
    private BluetoothAdapter adapter;
    private BleController ble;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Multiple-advertisement support is reported, which slave-mode advertising relies on.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        ble = new BleController(app);
        ble.setListener(listener);
    }

    /**
     * getDeclaredField looks only at the object's own class, so the name must be declared there
     * and not in a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private BluetoothGattServer server() throws Exception {
        // Path through the controller's private fields: driver, then connectionManager, then
        // gattServer.
        return (BluetoothGattServer) field(field(field(ble, "driver"), "connectionManager"), "gattServer");
    }

    /** Adds and starts project 7; the phone reports its service added. */
    private BluetoothGattService startProject7() throws Exception {
        ble.addProject(7);
        ble.startProject(7);
        // The first service is taken as project 7's, since it is the only one added so far.
        BluetoothGattService service = server().getServices().get(0);
        // Status 0 is BluetoothGatt.GATT_SUCCESS, the phone's confirmation that the service was
        // added.
        shadowOf(server()).getGattServerCallback().onServiceAdded(0, service);
        shadowOf(Looper.getMainLooper()).idle();   // the advertiser's or scanner's answer
        return service;
    }

    @Test
    public void slaveServesAProjectAndStopsAndRemovesIt() throws Exception {
        ble.setMode(BleLibTypes.BleMode.BleLibModeSlave);
        BluetoothGattService service = startProject7();
        // The project number fills the leading field of the service UUID: 7 gives 00000007 here,
        // and 8 gives 00000008 in another test. The advertised UUID has zeros there.
        assertEquals(UUID.fromString("00000007-0001-1000-8000-E83935499F35"), service.getUuid());
        assertEquals(Collections.singletonList(new ParcelUuid(UUID.fromString("00000000-0001-1000-8000-E83935499F35"))),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        try {
            // Adding a project id that already exists throws ProjectCreationException.
            ble.addProject(7);
            fail();
        } catch (ProjectCreationException expected) {
        }

        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        BluetoothGattServerCallback gatt = shadowOf(server()).getGattServerCallback();
        shadowOf(server()).notifyConnection(reader);
        // "ping" is written to the write characteristic with a response requested, and the
        // listener sees it as "written 7 ping".
        gatt.onCharacteristicWriteRequest(reader, 1, service.getCharacteristic(UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF")),
                false, true, 0, "ping".getBytes());
        ble.setData(7, "pong".getBytes(), 0);
        // Clears the write's response so index 0 is the read's answer.
        shadowOf(server()).clearResponses();
        // A read at offset 0 of the other characteristic returns the bytes just given to setData.
        gatt.onCharacteristicReadRequest(reader, 2, 0, service.getCharacteristic(UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52")));
        assertArrayEquals("pong".getBytes(), shadowOf(server()).getResponses().get(0));

        // Stopping the project removes its service from the GATT server.
        ble.stopProject(7);
        assertTrue(server().getServices().isEmpty());
        ble.removeProject(7);
        shadowOf(Looper.getMainLooper()).idle();
        // Full event order: init, enable, write, data sent, disable and the final disabled state.
        assertEquals(Arrays.asList("BleLibStateInitDone", "enabled 7", "BleLibStateEnabled", "written 7 ping", "sent 7", "disabled 7",
                "BleLibStateDisabled"), events);
        try {
            // A removed project can no longer be started.
            ble.startProject(7);
            fail();
        } catch (ProjectLookupException expected) {
        }
        ble.release();
    }

    @Test
    public void masterScansForTheRootUuidAndConnectsToAStrongDevice() throws Exception {
        // Master mode with an RSSI threshold of -60: a result at -80 is ignored, while one at -50
        // triggers a connection.
        ble.setMode(BleLibTypes.BleMode.BleLibModeMaster);
        ble.setRssiThreshold(-60);
        startProject7();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The scan filter's UUID differs from the advertised root UUID in its third group.
        assertEquals(new ParcelUuid(UUID.fromString("00000000-0001-1100-8000-E83935499F35")),
                shadowOf(scanner).getActiveScans().get(0).scanFilters().get(0).getServiceUuid());

        BluetoothDevice card = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // Minimal scan record, reused for both results.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {2, 1, 6});
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(card, record, -80, 0));
        ConnectingGattServer phone = Shadow.extract(server());
        assertTrue(phone.connecting.isEmpty());   // too weak: scanning goes on
        assertEquals(1, shadowOf(scanner).getActiveScans().size());

        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(card, record, -50, 0));
        // The stronger result leads to exactly one connect() call for that device.
        assertEquals(Collections.singletonList(card), phone.connecting);
        phone.notifyConnection(card);
        // Once connected, the driver state is connected and the scan has been stopped.
        assertEquals(BleTypes.BleState.BleStateConnected, field(field(ble, "driver"), "state"));
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        ble.release();
    }

    @Test
    public void theAdapterComesOnBeforeAModeIsSetAndSlaveIsSetWhileItStaysOn() throws Exception {
        // A state broadcast before any mode is set yields only the init event.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("BleLibStateInitDone"), events);
        ble.setMode(BleLibTypes.BleMode.BleLibModeSlave);
        startProject7();
        assertNotNull(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
    }

    /** Project 8's reads are refused; the reader leaves a long read of project 7 unfinished. */
    @Test
    public void aReadOfAnotherProjectAsksTheListener() throws Exception {
        // Answers onAccessRequested with true only for app id 7 and forwards every other call to
        // the recording listener.
        ble.setListener((BleEventListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BleEventListener.class},
                (proxy, method, args) -> method.getName().equals("onAccessRequested") ? args[0].equals(7) : method.invoke(listener, args)));
        ble.setMode(BleLibTypes.BleMode.BleLibModeSlave);
        BluetoothGattService seven = startProject7();
        ble.addProject(8);
        ble.startProject(8);
        BluetoothGattService eight = server().getService(UUID.fromString("00000008-0001-1000-8000-E83935499F35"));
        BluetoothGattServerCallback gatt = shadowOf(server()).getGattServerCallback();
        gatt.onServiceAdded(0, eight);
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(server()).notifyConnection(reader);
        // Project 7 gets 30 bytes, enough for its read to be a long read left unfinished.
        ble.setData(7, new byte[30], 0);
        ble.setData(8, "eight".getBytes(), 0);
        UUID out = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
        gatt.onCharacteristicReadRequest(reader, 1, 0, seven.getCharacteristic(out));
        // Clears the first read's response so index 0 belongs to project 8's read.
        shadowOf(server()).clearResponses();
        gatt.onCharacteristicReadRequest(reader, 2, 0, eight.getCharacteristic(out));
        assertNull(shadowOf(server()).getResponses().get(0));
    }

    /** Written: a long value, a short one, a prepared write the reader cancels, one at offset 4. */
    @Test
    public void aPreparedWriteShowsNeitherOldNorCancelledBytes() throws Exception {
        ble.setMode(BleLibTypes.BleMode.BleLibModeSlave);
        BluetoothGattCharacteristic in = startProject7().getCharacteristic(UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF"));
        BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        BluetoothGattServerCallback gatt = shadowOf(server()).getGattServerCallback();
        shadowOf(server()).notifyConnection(reader);
        // Two plain writes of 10 and 2 bytes, then a prepared write of "zz".
        gatt.onCharacteristicWriteRequest(reader, 1, in, false, true, 0, "0123456789".getBytes());
        gatt.onCharacteristicWriteRequest(reader, 2, in, false, true, 0, "ab".getBytes());
        gatt.onCharacteristicWriteRequest(reader, 3, in, true, true, 0, "zz".getBytes());
        shadowOf(server()).clearResponses();
        // Executing with false cancels the prepared "zz", and the stack answers with one response.
        gatt.onExecuteWrite(reader, 4, false);
        assertEquals(1, shadowOf(server()).getResponses().size());
        gatt.onCharacteristicWriteRequest(reader, 5, in, true, true, 4, "xy".getBytes());
        gatt.onExecuteWrite(reader, 6, true);
        // The value is built only from the prepared write at offset 4: four zero bytes followed by
        // "xy", six bytes in all, with no trace of "ab", "0123456789" or "zz".
        assertEquals("written 7 \0\0\0\0xy", events.get(events.size() - 1));
    }

    @Test
    public void aProjectRemovedBeforeThePhoneAddsItsService() throws Exception {
        ble.setMode(BleLibTypes.BleMode.BleLibModeSlave);
        ble.addProject(7);
        ble.startProject(7);
        BluetoothGattService service = server().getServices().get(0);
        // The project is removed after startProject but before the phone confirms the service.
        ble.removeProject(7);
        shadowOf(server()).getGattServerCallback().onServiceAdded(0, service);
        // The late confirmation neither enables the project nor changes the state.
        assertEquals(Collections.singletonList("BleLibStateInitDone"), events);
    }
}
