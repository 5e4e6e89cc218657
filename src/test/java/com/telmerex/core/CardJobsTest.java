/*
 * Drives card activation and deactivation through the SDK against applets on two chips, then
 * checks both the applets' state and the SDK's store. Before each test, the test's own applet
 * instances are installed. A fresh rig is then built with the UICC and SMC_DEFI profiles and its
 * wallet registered. Each test first deploys apps through rig.deploy so the store holds them. It
 * then calls the SDK and polls with SdkRig.await until the applets reach the expected state.
 */
package com.telmerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrolix.standin.MifareServiceManager;
import com.calrolix.standin.OpenTicketApplet;
import com.devicefidelity.lib.SDAPDUConnection;
import com.elrevia.params.ProfileIDs;
import com.elrevia.sdk.exceptions.SETypeNotSupportedException;
import com.elrevia.sdk.exceptions.WalletApplicationNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simalliance.openmobileapi.SEService;

import java.util.Set;

/** Activation jobs on the SIM and the microSD: the SDK on an Activity with both profiles and a registered wallet. */
@RunWith(RobolectricTestRunner.class)
public class CardJobsTest {
    /**
     * The test keeps its own MIFARE service manager for each chip; installing them over the chips'
     * default ones lets the assertions read which service object ids each chip holds active.
     */
    final MifareServiceManager simMifare = new MifareServiceManager(), sdMifare = new MifareServiceManager();
    final OpenTicketApplet platform = new OpenTicketApplet();
    /**
     * The microSD card is a process-wide singleton, so what any test installs on its chip stays
     * there; an install replaces by AID.
     */
    final SDAPDUConnection microSd = SDAPDUConnection.getInstance();
    SdkRig rig;

    @Before
    public void phone() throws Exception {
        // The tests treat reader 0's chip as the SIM; it alone gets the open-ticket platform
        // applet.
        SEService.READERS[0].card.install(MifareServiceManager.AID, simMifare);
        SEService.READERS[0].card.install(OpenTicketApplet.AID, platform);
        microSd.card.install(MifareServiceManager.AID, sdMifare);
        rig = new SdkRig(Robolectric.buildActivity(android.app.Activity.class).setup().get(), ProfileIDs.UICC, ProfileIDs.SMC_DEFI);
        rig.register();
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    @Test
    public void mifareAppsActivateOnSimAndMicroSdAndStayActiveInTheStore() throws Exception {
        // Arguments come in triples {id, technology, SE type}: here one MIFARE app for the SIM and
        // one for the microSD.
        rig.deploy("MIFAPP01", "MIFARE_CLASSIC", "USIM", "MIFAPP02", "MIFARE_DESIRE", "SDCARD");
        rig.sdk.activateCard("MIFAPP01", 0);
        rig.sdk.activateCard("MIFAPP02", 0);
        // Each chip must hold exactly its own app's id, so an id landing on the wrong element
        // fails the wait.
        SdkRig.await(() -> simMifare.active().equals(Set.of("4D49464150503031")) && sdMifare.active().equals(Set.of("4D49464150503032")));

        // Finalise then start mimics a restart of the host app; the assertion checks that the
        // active state outlives it.
        rig.sdk.finalise();
        rig.start();
        assertTrue(rig.store().isWalletAppActive("MIFAPP01", 0) && rig.store().isWalletAppActive("MIFAPP02", 0));
        rig.sdk.deactivateCard("MIFAPP01", 0);
        rig.sdk.deactivateCard("MIFAPP02", 0);
        SdkRig.await(() -> simMifare.active().isEmpty() && sdMifare.active().isEmpty());
        assertTrue(rig.store().retrieveActiveWalletAppList().isEmpty());
    }

    @Test
    public void advantTogglesTheOpenTicketFeatureOnTheSimAndContactlessOnTheMicroSd() throws Exception {
        // ADVANT apps switch no MIFARE service object: on the SIM they set the platform applet's
        // open-ticket flag, and on the microSD the contactless mode, which needs auto RF on and
        // pay mode enabled.
        rig.deploy("ADVAPP01", "ADVANT", "USIM", "ADVAPP02", "ADVANT", "SDCARD");
        rig.sdk.activateCard("ADVAPP01", 0);
        rig.sdk.activateCard("ADVAPP02", 0);
        SdkRig.await(() -> platform.isOpenTicketAuthorized() && microSd.isContactlessOn());
        rig.sdk.deactivateCard("ADVAPP01", 0);
        rig.sdk.deactivateCard("ADVAPP02", 0);
        SdkRig.await(() -> !platform.isOpenTicketAuthorized() && !microSd.isContactlessOn());
    }

    @Test
    public void anUnknownAppOrAnElementWithoutItsProfileIsRefused() throws Exception {
        // A single triple whose SE type is BLE, for which the rig gives no profile.
        rig.deploy("BLEAPP01", "BLE", "BLE");
        try {
            rig.sdk.activateCard("BLEAPP01", 0);
            // fail() throws an AssertionError, which the catch for the expected exception does not
            // take, so the test fails if no exception comes.
            fail();
        } catch (SETypeNotSupportedException e) {
        }
        try {
            rig.sdk.deactivateCard("NOSUCHAP", 0);
            fail();
        } catch (WalletApplicationNotFoundException e) {
        }
        // Neither refusal may leave a trace in the store.
        assertFalse(rig.store().isWalletAppActive("BLEAPP01", 0));
        assertEquals(0, rig.store().retrieveActiveWalletAppList().size());
    }

    @Test
    public void mifareActivationTellsTheListenerItsResult() throws Exception {
        rig.deploy("MIFAPP01", "MIFARE_CLASSIC", "USIM", "MIFAPP1", "MIFARE_CLASSIC", "USIM");
        rig.sdk.activateCard("MIFAPP01", 0);
        // deploy cleared heard, so this entry comes from the BLEListener success of the first
        // activation.
        SdkRig.await(() -> rig.heard.contains("ble ok"));
        // a service object id must be 8 bytes: the activation fails and is undone
        rig.sdk.activateCard("MIFAPP1", 0);
        // MifareServiceManager answers 6A86 to any Lc other than 8, so the failure callback fires
        // and the store must not keep the app active.
        SdkRig.await(() -> rig.heard.contains("ble failed") && !rig.store().isWalletAppActive("MIFAPP1", 0));
    }
}
