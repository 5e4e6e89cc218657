package com.telmerex.bleplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Base64;

import com.telmerex.ble.core.BleLibTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectionTest extends PluginRig {
    static final UUID ROOT = UUID.fromString("00000000-0001-1000-8000-E83935499F35");
    /**
     * The file service's UUID is ROOT with its first four bytes taken from the file id: FILE
     * starts 00 00 00 2A, which gives 0000002A-0001-….
     */
    static final UUID FILE_SERVICE = UUID.fromString("0000002A-0001-1000-8000-E83935499F35");

    @Test
    public void startsAsBleCardAdvertisingTheRootUuidAndShutsDown() throws Exception {
        startPlugin();
        // Reads a private field of the driver by name, so renaming that field breaks this test.
        assertEquals(BleLibTypes.BleMode.BleLibModeSlave, field(driver(), "currentMode"));
        assertEquals(Collections.singletonList("1:1"), ui);   // init done

        assertEquals("{\"status\":0}", writeFile(1, new byte[32], 20));
        assertEquals("{\"status\":0}", exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        BluetoothGattServer server = gattServer();
        assertEquals(FILE_SERVICE, server.getServices().get(0).getUuid());
        // Advertising is checked only after the GATT server has reported the service added.
        servicesAdded();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        // The advertisement carries ROOT, not the file service's own UUID.
        assertEquals(Collections.singletonList(new ParcelUuid(ROOT)), shadowOf(advertiser).getLastAdvertisingData().getServiceUuids());
        assertEquals(Arrays.asList("1:1", "2:1", "1:3"), ui);   // file's service enabled, BLE enabled

        plugin.release();
        // Cleared so that the @After in PluginRig does not release the plugin a second time.
        plugin = null;
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void withoutBluetoothLeTheCardReportsItUnsupported() {
        // Must be set before startPlugin, because @Before in PluginRig has already turned the
        // feature on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startPlugin();
        assertEquals(Collections.singletonList("1:6"), ui);
        assertEquals("{\"supported\":0}", exchange("{'operation':'BLUETOOTH_SUPPORTED'}"));
    }

    @Test
    public void writesReadsListsAndDeletesFiles() throws Exception {
        startPlugin();
        byte[] data = new byte[32];
        data[0] = 7;
        assertEquals("{\"status\":0}", writeFile(1, data, 20));
        JSONObject read = new JSONObject(exchange("{'operation':'READ','filename':'" + b64(FILE) + "'}"));
        assertEquals(0, read.getInt("status"));
        assertEquals(b64(KEY_RO), read.getString("keyRO").trim());
        assertEquals(b64(KEY_RW), read.getString("keyRW").trim());
        assertEquals(b64(data), read.getString("data").trim());
        assertEquals(20, read.getInt("filesize"));
        // Kept for the writes below; it holds the digest of the data as it is now.
        String precondition = read.getString("precondition").trim();

        JSONObject inventory = new JSONObject(exchange("{'operation':'INVENTORY'}"));
        JSONObject entry = inventory.getJSONArray("files").getJSONObject(0);
        assertEquals(b64(FILE), entry.getString("filename").trim());
        assertEquals("app1", entry.getString("walletCustomerAppId"));
        assertEquals(1, entry.getInt("qualifier"));

        // a write or delete with a precondition goes ahead only on the stored data's digest
        String write = "{'operation':'WRITE','filename':'" + b64(FILE) + "','walletCustomerAppId':'app1','qualifier':1,'keyRO':'"
                + b64(KEY_RO) + "','keyRW':'" + b64(KEY_RW) + "','keyDeriveInfo':'AQIDBA==','data':'" + b64(new byte[16])
                + "','filesize':16,'precondition':'%s'}";
        // A precondition that is not the digest of the stored data, here 16 zero bytes, is refused
        // with -2.
        assertEquals("{\"status\":-2}", exchange(String.format(write, b64(new byte[16]))));
        assertEquals("{\"status\":0}", exchange(String.format(write, precondition)));
        String delete = "{'operation':'DELETE','filename':'" + b64(FILE) + "','precondition':'%s'}";
        // The write above changed the data, so the digest read before that write no longer
        // matches.
        assertEquals("{\"status\":-2}", exchange(String.format(delete, precondition)));
        // Decoded and encoded again with NO_WRAP, so that no line break ends up inside the JSON
        // value.
        byte[] digest = Base64.decode(new JSONObject(exchange("{'operation':'READ','filename':'" + b64(FILE) + "'}")).getString("precondition"), 0);
        assertEquals("{\"status\":0}", exchange(String.format(delete, b64(digest))));
        // Once the file is deleted, READ and DELETE answer -100, the same status ACTIVATE gives
        // while no file is stored.
        assertEquals("{\"status\":-100}", exchange("{'operation':'READ','filename':'" + b64(FILE) + "'}"));
        assertEquals("{\"status\":-100}", exchange("{'operation':'DELETE','filename':'" + b64(FILE) + "'}"));

        writeFile(1, data, 20);
        // AFTER_REGISTRATION empties the stored files.
        assertEquals("{\"status\":0}", exchange("{'operation':'AFTER_REGISTRATION'}"));
        assertEquals(0, new JSONObject(exchange("{'operation':'INVENTORY'}")).getJSONArray("files").length());
    }

    @Test
    public void activateAndDeactivateStartAndStopTheFilesService() throws Exception {
        startPlugin();
        assertEquals("{\"status\":-100}", exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        writeFile(1, new byte[32], 20);
        exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}");
        servicesAdded();
        assertEquals(1, gattServer().getServices().size());

        assertEquals("{\"status\":0}", exchange("{'operation':'DEACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        assertEquals(0, gattServer().getServices().size());
        assertEquals(Arrays.asList("2:0", "1:2"), ui.subList(ui.size() - 2, ui.size()));   // service disabled, BLE disabled
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // without an id, ACTIVATE starts every stored file
        assertEquals("{\"status\":0}", exchange("{'operation':'ACTIVATE'}"));
        assertEquals(FILE_SERVICE, gattServer().getServices().get(0).getUuid());
    }

    @Test
    public void settingsAndInfo() throws Exception {
        startPlugin();
        // All three values are sent as JSON strings, the rssi as well.
        assertEquals("{\"status\":0}", exchange("{'operation':'CONFIG_PARAM_UPDATED','fileselectionmode':'preselected_file','rssi':'-50','powerlevel':'low'}"));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModePreselectFile, SettingsManager.getInstance().getBLECommunicationMode());
        Object scanner = field(driver(), "leController");
        assertEquals(-50, field(scanner, "rssiThreshold"));
        assertEquals(BleLibTypes.PowerLevel.BleLibPowerLevelLow, field(scanner, "powerLevel"));
        assertEquals("{\"status\":-102}", exchange("{'operation':'CONFIG_PARAM_UPDATED','fileselectionmode':'some_files'}"));
        assertEquals("{\"status\":-102}", exchange("{'operation':'CONFIG_PARAM_UPDATED','rssi':'strong'}"));
        // The string parses as a number but the BLE library rejects it, which gives -200 rather
        // than -102.
        assertEquals("{\"status\":-200}", exchange("{'operation':'CONFIG_PARAM_UPDATED','rssi':'5'}"));   // out of the BLE library's range
        assertEquals("{\"status\":-102}", exchange("{'operation':'CONFIG_PARAM_UPDATED','powerlevel':'max'}"));
        // A numeric JSON value where a string is expected is refused, just as a non-numeric string
        // is.
        assertEquals("{\"status\":-102}", exchange("{'operation':'CONFIG_PARAM_UPDATED','rssi':-50}"));

        byte[] id = {1, 2, 3, 4, 5, 6, 7, 8};
        assertEquals("{\"status\":0}", exchange("{'operation':'SET_DEVICE_ID','deviceId':'" + b64(id) + "'}"));
        assertEquals("{\"status\":-202}", exchange("{'operation':'SET_DEVICE_ID'}"));
        assertEquals("{\"status\":-102}", exchange("{'operation':'SET_DEVICE_ID','deviceId':12}"));
        assertEquals("{\"supported\":1}", exchange("{'operation':'BLUETOOTH_SUPPORTED'}"));
        assertEquals("{\"version\":\"1.0.3.0\"}", exchange("{'operation':'GET_INFO'}"));
        assertEquals("{\"status\":0}", exchange("{'operation':'IDC_MESSAGE','code':1,'data':'AQI='}"));
        assertEquals("{\"status\":-202}", exchange("{'operation':'IDC_MESSAGE','data':'AQI='}"));

        // the device id outlives the plugin; a new one starts with the stored file selection mode
        plugin.release();
        // The new plugin reads its mode from the listener's config, which getConfigParam serves.
        config.put("fileselectionmode", "all_files");
        startPlugin();
        // The device id is kept by the SettingsManager singleton, so it survives release.
        assertTrue(Arrays.equals(id, SettingsManager.getInstance().getUniqueDeviceID()));
        assertEquals(SettingsManager.BLECommunicationModes.BLECommunicationModeAllFiles, SettingsManager.getInstance().getBLECommunicationMode());
    }

    @Test
    public void badRequestsAnswerTheirErrorStatus() throws Exception {
        startPlugin();
        assertEquals("{\"status\":-201}", exchange("{'operation':'FORMAT'}"));
        assertEquals("{\"status\":-201}", exchange("{'filename':'" + b64(FILE) + "'}"));
        assertEquals("{\"status\":-200}", exchange("not json"));
        assertEquals("{\"status\":-202}", exchange("{'operation':'READ'}"));
        // Decodes to the wrong length, so the file id is refused before any lookup.
        assertEquals("{\"status\":-102}", exchange("{'operation':'READ','filename':'AAEC'}"));   // not 16 bytes
        // A filesize larger than the data is refused; a smaller one, 20 for 32 bytes, is accepted.
        assertEquals("{\"status\":-102}", writeFile(1, new byte[32], 40));   // filesize and data disagree
        assertEquals("{\"status\":-202}", exchange("{'operation':'WRITE','filename':'" + b64(FILE) + "','walletCustomerAppId':'app1','qualifier':1}"));
        plugin.release();
        // A released plugin answers -102 even to a well-formed request.
        assertEquals("{\"status\":-102}", exchange("{'operation':'INVENTORY'}"));
        // Already released here, so the @After in PluginRig must not release it again.
        plugin = null;
    }

    @Test
    public void configKeysMatchInAnyCase() throws Exception {
        startPlugin();
        // The key is written in upper case and still matches the key "rssi".
        assertEquals("{\"status\":0}", exchange("{'operation':'CONFIG_PARAM_UPDATED','RSSI':'-70'}"));
        assertEquals(-70, field(field(driver(), "leController"), "rssiThreshold"));
    }

    @Test
    public void theRegistryKeepsOnlyActivatedFiles() throws Exception {
        startPlugin();
        writeFile(1, new byte[32], 20);
        exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}");
        // Activates the same file a second time; the single DEACTIVATE below must still remove it
        // from the registry.
        exchange("{'operation':'ACTIVATE'}");
        assertEquals("{\"status\":0}", exchange("{'operation':'DEACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        assertFalse(ProjectRegistry.getInstance().containsFileId(FILE));
    }
}
