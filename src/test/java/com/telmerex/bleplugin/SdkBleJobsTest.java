package com.telmerex.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.calrolix.standin.CardManager;
import com.calrolix.standin.CardStandIn;
import com.calrolix.standin.OpenTicketApplet;
import com.calrolix.utilities.ByteArray;
import com.devicefidelity.lib.SDAPDUConnection;
import com.elrevia.params.ProfileIDs;
import com.telmerex.core.SdkController;
import com.telmerex.core.SdkRig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.simalliance.openmobileapi.SEService;

import java.util.Arrays;
import java.util.List;

/** The SDK's jobs on the BLE plugin (and, for the technologies and deactivating all, the SIM and the microSD). */
@RunWith(RobolectricTestRunner.class)
public class SdkBleJobsTest extends PluginRig {
    static final byte[] DATA = new byte[32];
    static {
        Arrays.fill(DATA, (byte) 0x11);
    }
    /**
     * A singleton shared by every test, so its card is replaced before and after each one.
     */
    final SDAPDUConnection microSd = SDAPDUConnection.getInstance();
    SdkRig rig;

    @Before
    public void startSdk() throws Exception {
        microSd.card = new CardStandIn();
        rig = new SdkRig(Robolectric.buildActivity(Activity.class).setup().get(), ProfileIDs.BLE, ProfileIDs.UICC, ProfileIDs.SMC_DEFI);
        // The plugin the SDK created, so that the helpers in PluginRig act on it rather than on
        // one of their own.
        plugin = sdkPlugin();
    }

    @After
    public void stopSdk() throws Exception {
        rig.stop();
        // rig.stop has already shut the plugin down. This @After runs before the one in PluginRig,
        // which then skips release because plugin is null.
        plugin = null;
        microSd.card = new CardStandIn();
    }

    static PluginConnection sdkPlugin() throws Exception {
        return (PluginConnection) field(SdkController.getInstance(), "secureElement");
    }

    /** The app's file is active; a reader connects, selects it and authenticates with the read-only key. */
    ReaderOverGattTest reader() throws Exception {
        // Cleared so that the await sees only the "ble ok" from this activation.
        rig.heard.clear();
        rig.sdk.activateCard("app1", 0);
        SdkRig.await(() -> rig.heard.contains("ble ok"));
        // Used only as a helper. Its @Before never runs, so adapter and plugin are set by hand.
        ReaderOverGattTest reader = new ReaderOverGattTest();
        reader.adapter = adapter;
        reader.plugin = plugin;
        reader.attach();
        reader.select();
        // Key id 0 is the read-only key.
        assertEquals(0, reader.authenticate(0, KEY_RO));
        return reader;
    }

    @Test
    public void technologiesPresentAreReported() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        CardManager cardManager = new CardManager();
        microSd.card.install(CardManager.AID, cardManager);
        // registration sends the microSD's UID
        rig.register();
        // The UID sent at registration is CPLC bytes 10 to 17, as hex with no separator.
        assertEquals(ByteArray.bytesToHexString(Arrays.copyOfRange(cardManager.cplc(), 10, 18), ""),
                rig.server.lastRequest("InitiateWalletRegistration").get("cud").getAsString());
        assertEquals(List.of(ProfileIDs.SMC_DEFI, ProfileIDs.BLE, ProfileIDs.UICC), rig.technologies());
        // Without a card the microSD is no longer reported.
        microSd.card = null;
        assertEquals(List.of(ProfileIDs.BLE, ProfileIDs.UICC), rig.technologies());
    }

    @Test
    public void bleAppStartsAndStopsItsFileServiceAndIsRestoredAtNextStart() throws Exception {
        rig.register();
        writeFile(0, DATA, 20);
        rig.deploy("app1", "BLE", "BLE");
        reader();
        rig.heard.clear();
        rig.sdk.deactivateCard("app1", 0);
        // Waits for the answer and for the service to be gone, since the two may arrive in either
        // order.
        SdkRig.await(() -> rig.heard.contains("ble ok") && gattServer().getServices().isEmpty());

        rig.sdk.activateCard("app1", 0);
        SdkRig.await(() -> !gattServer().getServices().isEmpty());
        rig.sdk.finalise();
        rig.start();
        // The restarted SDK has a new plugin. Its service comes back without another activateCard.
        plugin = sdkPlugin();
        SdkRig.await(() -> !gattServer().getServices().isEmpty());
    }

    @Test
    public void serverSeDataReachesThePluginAndItsFileIsReadOverGatt() throws Exception {
        rig.register();
        // Queued before the inventory. Only the inventory's result is awaited, so the write is
        // expected to be answered by then.
        long write = rig.server.queueSeData(rig.walletInstanceId, ("{'operation':'WRITE','filename':'" + b64(FILE)
                + "','walletCustomerAppId':'app1','qualifier':0,'keyRO':'" + b64(KEY_RO) + "','keyRW':'" + b64(KEY_RW)
                + "','keyDeriveInfo':'AQIDBA==','data':'" + b64(DATA) + "','filesize':20}").replace('\'', '"').getBytes());
        long inventory = rig.server.queueSeData(rig.walletInstanceId, "{\"operation\":\"INVENTORY\"}".getBytes());
        rig.deploy("app1", "BLE", "BLE");
        SdkRig.await(() -> rig.server.seDataResult(inventory) != null);
        assertEquals("{\"status\":0}", new String(rig.server.seDataResult(write)));
        assertEquals("app1", new JSONObject(new String(rig.server.seDataResult(inventory))).getJSONArray("files")
                .getJSONObject(0).getString("walletCustomerAppId"));

        byte[] read = reader().readData(0, 16);
        assertArrayEquals(Arrays.copyOf(DATA, 16), Arrays.copyOfRange(read, 4, 20));
    }

    @Test
    public void messagesPassBetweenTheHostAndAConnectedReader() throws Exception {
        rig.register();
        writeFile(0, DATA, 20);
        rig.deploy("app1", "BLE", "BLE");
        ReaderOverGattTest reader = reader();
        rig.sdk.sendMessageToBleReader(1, "to the reader".getBytes());
        // The message must be waiting in SettingsManager before the reader's exchange, which picks
        // it up.
        SdkRig.await(() -> !((List<?>) field(SettingsManager.getInstance(), "messageQueue")).isEmpty());
        assertEquals("to the reader", new String(reader.exchangeMessage("to the app".getBytes())));
        SdkRig.await(() -> rig.heard.stream().anyMatch(m -> m.endsWith(" to the app")));
    }

    @Test
    public void deactivatingAllCardsStopsEveryElementAndClearsTheActiveList() throws Exception {
        OpenTicketApplet platform = new OpenTicketApplet();
        SEService.READERS[0].card.install(OpenTicketApplet.AID, platform);
        rig.register();
        writeFile(0, DATA, 20);
        rig.deploy("app1", "BLE", "BLE", "ADVAPP01", "ADVANT", "USIM", "ADVAPP02", "ADVANT", "SDCARD");
        for (String app : new String[] {"app1", "ADVAPP01", "ADVAPP02"}) {
            rig.sdk.activateCard(app, 0);
        }
        SdkRig.await(() -> !gattServer().getServices().isEmpty() && platform.isOpenTicketAuthorized() && microSd.isContactlessOn());
        assertEquals(3, rig.store().retrieveActiveWalletAppList().size());

        // The file service is reported added before everything is deactivated.
        servicesAdded();
        rig.sdk.deactivateAllCards();
        SdkRig.await(() -> gattServer().getServices().isEmpty() && !platform.isOpenTicketAuthorized() && !microSd.isContactlessOn());
        assertTrue(rig.store().retrieveActiveWalletAppList().isEmpty());
        assertFalse(rig.store().isWalletAppActive("app1", 0));
    }
}
