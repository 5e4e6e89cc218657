package com.telmerex.bleplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.telmerex.ble.extensions.SdkListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The phone for the plugin's tests: Bluetooth on with LE, a plugin on it, and the SDK's listener. */
abstract class PluginRig {
    /**
     * The first four bytes, 00 00 00 2A, choose the file's service UUID; the 12 bytes after them
     * complete the file id.
     */
    static final byte[] FILE = {0, 0, 0, 0x2A, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    static final byte[] KEY_RO = new byte[16], KEY_RW = new byte[16];
    static {
        for (int i = 0; i < 16; i++) {
            KEY_RO[i] = (byte) i;
            KEY_RW[i] = (byte) (0x40 + i);
        }
    }

    final List<String> ui = new ArrayList<>();
    final List<byte[]> uiMessages = new ArrayList<>();
    final Map<String, String> config = new HashMap<>();
    final SdkListener sdkListener = new SdkListener() {
        @Override public void sendMessageToUI(int type, byte[] message) {
            // Logs "type:value". The value is the byte of a one-byte message, empty for a longer
            // one and "-" for null, so "1:3" means type 1 with message {3}.
            ui.add(type + ":" + (message == null ? "-" : (message.length == 1 ? "" + message[0] : "")));
            uiMessages.add(message);
        }
        @Override public String getConfigParam(String name) { return config.get(name); }
    };
    BluetoothAdapter adapter;
    PluginConnection plugin;

    @Before
    public void turnOnBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth has to be on, with multiple advertisement supported, before any test starts
        // the plugin.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    @After
    public void releasePlugin() {
        if (plugin != null) {
            plugin.release();
        }
    }

    void startPlugin() {
        plugin = new PluginConnection(RuntimeEnvironment.getApplication(), sdkListener);
        // Runs the work the plugin posted to the main looper, so that its start-up messages are in
        // ui before a test asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String b64(byte[] b) {
        // NO_WRAP keeps line breaks out of the JSON strings built from it.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /** The SDK's JSON command (single quotes for double) and the plugin's answer. */
    String exchange(String json) {
        // Every single quote becomes a double quote, so a value in a test command cannot contain
        // an apostrophe.
        return new String(plugin.exchange(null, json.replace('\'', '"').getBytes()));
    }

    String writeFile(int qualifier, byte[] data, int fileSize) {
        return exchange("{'operation':'WRITE','filename':'" + b64(FILE) + "','walletCustomerAppId':'app1','qualifier':" + qualifier
                + ",'keyRO':'" + b64(KEY_RO) + "','keyRW':'" + b64(KEY_RW) + "','keyDeriveInfo':'AQIDBA==','data':'" + b64(data)
                + "','filesize':" + fileSize + "}");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The BLE driver under the plugin (BleManager, BleController, BleDriver). */
    static Object driver() throws Exception {
        // Follows private fields by name; renaming any of them breaks every test that uses the
        // driver.
        return field(field(BleManager.getInstance(), "bleLib"), "driver");
    }

    static BluetoothGattServer gattServer() throws Exception {
        return (BluetoothGattServer) field(field(driver(), "connectionManager"), "gattServer");
    }

    /** The phone reports each service the plugin has put on the GATT server as added. */
    static void servicesAdded() throws Exception {
        BluetoothGattServerCallback callback = shadowOf(gattServer()).getGattServerCallback();
        for (BluetoothGattService service : gattServer().getServices()) {
            // The shadow server never calls onServiceAdded on its own, so each service is reported
            // here with status 0 (GATT_SUCCESS), followed by idling the looper.
            callback.onServiceAdded(0, service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
