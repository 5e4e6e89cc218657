/*
 * Exercises the licensed Platform singleton under Robolectric. PlatformBuilder.build checks the
 * licence and registers the instance that Platform.getInstance returns, and release removes it so
 * a later build succeeds. Each test builds its own platform, and end() releases whatever a test
 * left registered. Through that instance the tests reach the persistent record store, the secure
 * element for each type id, and the wallet, whose commands go to the card on SEService reader 0.
 */
package com.calrolix.lokplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calrolix.apdu.SimulatedSeConnection;
import com.calrolix.card.DeviceFidelityConnection;
import com.calrolix.lokplatform.license.LicenseException;
import com.calrolix.lokplatform.persistence.PersistentStore;
import com.calrolix.lokplatform.persistence.PersistentStoreException;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.seeksecureelement.SeekSecureElement;
import com.calrolix.utilities.ByteArray;
import com.calrolix.wallet.Wallet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SEService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    /** The licence SdkController passes */
    private static final String LICENCE =
            "96F98C2C2819E6CFD725D88CEA5DBFD70C66A2ED026D1A89464F0F55F2A3790313412C6896BC6098";
    /**
     * Application context, passed as the third build argument when no activity is given.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void end() {
        try {
            // Runs after every test so a platform left by a test does not leak into the next; when
            // the test already released it, getInstance throws PlatformException, which is
            // ignored.
            Platform.getInstance().release();
        } catch (PlatformException e) {
        }
    }

    private static void assertNoPlatform() {
        // Passes only when getInstance throws, that is, when no platform is registered.
        try {
            Platform.getInstance();
            fail();
        } catch (PlatformException e) {
        }
    }

    @Test
    public void licenceCheckedPlatform() {
        Platform platform = PlatformBuilder.build(LICENCE, null, app);
        assertSame(platform, Platform.getInstance());
        try {
            // A second build while an instance is live is refused with LicenseException, even with
            // the same licence, and the live instance stays registered.
            PlatformBuilder.build(LICENCE, null, app);
            fail();
        } catch (LicenseException e) {
        }
        assertSame(platform, Platform.getInstance());
        // Once released, the slot is free: getInstance throws and a new build succeeds again.
        platform.release();
        assertNoPlatform();
        PlatformBuilder.build(LICENCE, null, app).release();
    }

    @Test
    public void licenceOfTheWrongLengthIsRefused() {
        try {
            // Dropping the first two characters leaves 78 of the 80, and the refusal leaves no
            // platform registered.
            PlatformBuilder.build(LICENCE.substring(2), null, app);
            fail();
        } catch (LicenseException e) {
        }
        assertNoPlatform();
    }

    @Test
    public void recordStore() throws Exception {
        PersistentStore store = PlatformBuilder.build(LICENCE, null, app).getPersistentStore();
        // An empty table yields null from getAllRecords, not an empty enumeration.
        assertNull(store.getAllRecords("T"));
        store.putRecord("T", "a", new byte[] { 1 });
        store.putRecord("T", "b", new byte[] { 2 });
        // Writing key a again replaces its value, so T holds two records, not three.
        store.putRecord("T", "a", new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, store.getRecord("T", "a"));
        assertNull(store.getRecord("T", "c"));
        assertEquals(2, store.count("T"));
        // Counting an unknown table gives 0 rather than failing.
        assertEquals(0, store.count("U"));
        // getAllRecords returns an Enumeration, which Collections.list copies into a list.
        List<byte[]> all = Collections.list(store.getAllRecords("T"));
        assertEquals(2, all.size());
        store.deleteRecord("T", "a");
        assertNull(store.getRecord("T", "a"));
        assertEquals(1, store.count("T"));
        store.clear("T");
        assertEquals(0, store.count("T"));
    }

    @Test
    public void elementOfEachType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With an activity and no context the builder still succeeds; the id given to
        // getSecureElement picks the connection class.
        Platform platform = PlatformBuilder.build(LICENCE, activity, null);
        assertTrue(platform.getSecureElement(0) instanceof SeekSecureElement);
        assertTrue(platform.getSecureElement(2) instanceof DeviceFidelityConnection);
        assertTrue(platform.getSecureElement(3) instanceof SimulatedSeConnection);
        for (int id = 0; id <= 3; id++) {
            // The loop includes id 1, whose class is not checked here.
            assertEquals(id, platform.getSecureElement(id).getType());
        }
        // Repeated requests for one id return the same object.
        assertSame(platform.getSecureElement(1), platform.getSecureElement(1));
        try {
            // 4 is past the last type id.
            platform.getSecureElement(4);
            fail();
        } catch (PlatformException e) {
        }
        platform.release();
        try {
            // Built with only the application context, type 2 is refused, so that type needs the
            // activity.
            PlatformBuilder.build(LICENCE, null, app).getSecureElement(2);
            fail();
        } catch (PlatformException e) {
        }
    }

    @Test
    public void walletTogglesTheOpenTicketFeatureOnTheSim() {
        final List<String> received = new ArrayList<>();
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // read the status the test changes later.
        final int[] sw = { 0x9000 };
        // Records each command as hex and answers with just the two status bytes taken from sw.
        SEService.READERS[0].card.install("A00000035700FF", command -> {
            received.add(ByteArray.bytesToHexString(command, ""));
            return new byte[] { (byte) (sw[0] >> 8), (byte) sw[0] };
        });
        Platform platform = PlatformBuilder.build(LICENCE, null, app);
        // init is static and acts on the registered instance; getWallet then hands out its wallet.
        Platform.init();
        Wallet wallet = Platform.getWallet();
        assertTrue(wallet.isEnabled());
        wallet.authorizeOpenTicketFeature("A00000035700FF", true);
        wallet.authorizeOpenTicketFeature("A00000035700FF", false);
        // The enable and disable commands differ only in the fourth byte, 01 against 00.
        assertEquals(List.of("80F4010100", "80F4010000"), received);
        // A 6985 answer now surfaces as SeConnectionException carrying that status word instead of
        // a return.
        sw[0] = 0x6985;
        try {
            wallet.authorizeOpenTicketFeature("A00000035700FF", true);
            fail();
        } catch (SeConnectionException e) {
            assertEquals(0x6985, e.getStatusWord());
        }
        platform.release();
        // Releasing the platform disables a wallet obtained earlier, and init then has no instance
        // to act on.
        assertFalse(wallet.isEnabled());
        try {
            Platform.init();
            fail();
        } catch (PlatformException e) {
        }
    }

    @Test
    public void databaseErrorsAreReported() throws Exception {
        PersistentStore store = PlatformBuilder.build(LICENCE, null, app).getPersistentStore();
        // a record larger than the cursor window is stored but can't be read back
        store.putRecord("T", "a", new byte[3 << 20]);
        // 3 << 20 is 3,145,728 bytes; both the single read and the bulk read report the failure as
        // PersistentStoreException.
        try {
            store.getRecord("T", "a");
            fail();
        } catch (PersistentStoreException e) {
        }
        try {
            store.getAllRecords("T");
            fail();
        } catch (PersistentStoreException e) {
        }
        // another connection holds the write lock
        SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getDatabasePath("helix.db").getPath(), null, 0);
        // A non-exclusive transaction on a second connection to the same file keeps its write
        // lock, so each write below fails with PersistentStoreException rather than hanging the
        // test.
        other.beginTransactionNonExclusive();
        try {
            store.putRecord("T", "b", new byte[] { 1 });
            fail();
        } catch (PersistentStoreException e) {
        }
        try {
            store.deleteRecord("T", "a");
            fail();
        } catch (PersistentStoreException e) {
        }
        try {
            store.clear("T");
            fail();
        } catch (PersistentStoreException e) {
        }
        // Ends the transaction and closes the second connection before teardown releases the
        // platform.
        other.endTransaction();
        other.close();
    }
}
