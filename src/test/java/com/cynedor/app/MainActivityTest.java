/*
 * Tests MainActivity under Robolectric: the startup overlay and device id, load timeout and retry,
 * the page's JavaScript bridge, the session check on resume, link routing, back handling,
 * notifications, Play services and location. One ApiServer on port 443 serves the whole class, so
 * tests reading its loadTimes compare against the count taken just before acting. Each test starts
 * from phone(), which installs a signed Play services package and sets ANDROID_ID, then start(),
 * which builds and sets up the activity. Background work is driven by idling the main looper, and
 * await polls for results that arrive from other threads.
 */
package com.cynedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;


import com.cynedor.app.Common.MCCHUtility;
import com.cynedor.app.WebView.WebAppInterface;
import com.cynedor.app.standin.ApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

// The API stand-in serves TLS from the JDK's provider, which does not finish a handshake with
// Conscrypt's client in this JVM: the app's HTTPS goes through the JDK's TLS here.
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "com.cynedor.app.Splash")
public class MainActivityTest {
    /**
     * Shared by all tests; its loadTimes list is not reset between tests.
     */
    private static ApiServer api;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new ApiServer(443);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void phone() {
        installPlayServices(true);
        // A fixed ANDROID_ID; one test later changes it to show the saved id is kept.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private void installPlayServices(boolean signed) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // With signed false the package is present but has no signatures.
        info.signatures = signed ? new Signature[]{new Signature("308201")} : null;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // the location permission prompt
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about 10 s, idling the main looper between checks so
        // work posted from other threads runs; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
    }

    private int overlay() {
        return activity.findViewById(R.id.splashFrame).getVisibility();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview1);
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** The page finishes loading, as the portal does. */
    private void pageFinished() {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loadedUrl());
    }

    /** The page's script calls window.Android.NativeAppCommunication from its own thread. */
    private void fromPage(String message) throws InterruptedException {
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
        Thread page = new Thread(() -> bridge.NativeAppCommunication(message));
        page.start();
        page.join();
        // Idling afterwards runs what the bridge posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsOverlayKeepsDeviceIdAndLoadsPortal() {
        start();
        assertEquals("Connecting...", status());
        assertEquals(View.VISIBLE, overlay());
        assertEquals(View.GONE, webView().getVisibility());
        // The id is saved in default preferences under deviceid and mirrored in
        // MCCHUtility.deviceID.
        String id = PreferenceManager.getDefaultSharedPreferences(app).getString("deviceid", "");
        assertEquals(id, MCCHUtility.deviceID);
        // The portal URL carries the id and a numeric c parameter.
        assertTrue(loadedUrl(), loadedUrl().matches("https://portal\\.example\\?deviceid=" + id + "&c=\\d+"));
        assertEquals("Version 0.0.1", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.txtCopyright)).getText().toString().startsWith("\u00A9 "));

        controller.pause().stop().destroy();
        // After ANDROID_ID changes, a fresh start keeps the id saved on the first run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        start();
        assertEquals(id, MCCHUtility.deviceID);
    }

    @Test
    public void loadingTimeoutOffersRetryThatReloads() {
        start();
        String first = loadedUrl();
        // At 20 s the load has not timed out yet; by 22 s it has, so the timeout lies between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Unable to Connect", status());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar2).getVisibility());

        // Retry brings back the overlay and spinner and loads the portal again.
        activity.findViewById(R.id.btnRetry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRetry).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.VISIBLE, overlay());
        assertEquals("Connecting...", status());
        // each load of the portal carries a fresh c=
        assertTrue(loadedUrl().startsWith("https://portal.example?deviceid="));
        assertFalse(loadedUrl().equals(first));
    }

    @Test
    public void pageBridgeVibratesAndConnectsTheHub() throws Exception {
        start();
        pageFinished();
        // a Turkish phone upper-cases "i" to a dotted capital I
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        fromPage("{\"action\":\"vibrate\"}");
        // vibrate without data does not start vibrating.
        assertFalse(shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        fromPage("{\"action\":\"vibrate\",\"data\":200}");
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // data gives the duration in milliseconds.
        assertEquals(200, vibrator.getMilliseconds());

        // loadTimes grows across tests, so the size before acting is the baseline.
        int logged = api.loadTimes.size();
        // hubconnect hides the overlay, shows the WebView and sends a load time record carrying
        // the device id.
        fromPage("{\"action\":\"hubconnect\"}");
        assertEquals(View.GONE, overlay());
        assertEquals(View.VISIBLE, webView().getVisibility());
        await(() -> api.loadTimes.size() > logged);
        String json = api.loadTimes.get(api.loadTimes.size() - 1);
        assertTrue(json, json.contains("\"DeviceID\": \"" + MCCHUtility.deviceID + "\""));

        // The action name is matched whatever its case, even under the Turkish locale;
        // HubDisconnect brings back the overlay with Loading....
        fromPage("{\"action\":\"HubDisconnect\"}");
        assertEquals(View.VISIBLE, overlay());
        assertEquals("Loading...", status());
        Locale.setDefault(locale);
    }

    @Test
    public void resumeChecksTheSession() throws Exception {
        start();
        pageFinished();
        controller.pause().stop();
        controller.restart().resume();
        // Resuming after the page has loaded shows the overlay and asks the page for its session
        // id.
        assertEquals("GetSessionID()", shadowOf(webView()).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, overlay());

        // The server is told that session s-42 is open for this device.
        api.openSession("s-42", MCCHUtility.deviceID);
        int logged = api.loadTimes.size();
        // evaluateJavascript delivers the result JSON-encoded, hence the quotes around s-42.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"s-42\"");
        await(() -> overlay() == View.GONE);
        await(() -> api.loadTimes.size() > logged);
        // A valid session hides the overlay and sends a load time with Mode fore.
        assertTrue(api.loadTimes.get(api.loadTimes.size() - 1).contains("\"Mode\": \"fore\""));

        controller.pause().stop();
        controller.restart().resume();
        String before = loadedUrl();
        // With the session closed on the server, the same answer makes the app reload the portal
        // with its device id and keep the overlay.
        api.closeSession("s-42");
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"s-42\"");
        await(() -> !loadedUrl().equals(before));
        assertTrue(loadedUrl().startsWith("https://portal.example?deviceid=" + MCCHUtility.deviceID));
        assertEquals(View.VISIBLE, overlay());
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET request with a gesture for url, enough to call
        // shouldOverrideUrlLoading.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void pdfLinksStayInsideOtherLinksGoOutside() {
        start();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A .pdf link stays in the WebView and opens through the Google Docs viewer, with the link
        // URL-encoded and embedded=true.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://portal.example/docs/terms.pdf")));
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fportal.example%2Fdocs%2Fterms.pdf&embedded=true", loadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other link is handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://other.example/page")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/page", outside.getDataString());

        // a link that no installed app opens leaves the app running
        shadowOf(app).checkActivities(true);
        // checkActivities makes Robolectric throw ActivityNotFoundException when nothing resolves
        // the intent; the client still reports the link as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("unknown-scheme://item")));
    }

    @Test
    public void backGoesBackThenAsksBeforeExit() {
        start();
        // With history, back goes back once in the WebView.
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        shadowOf(webView()).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        // Confirming exit finishes the activity and loads about:blank into the WebView.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("about:blank", loadedUrl());
    }

    @Test
    public void notificationsOfferSettingsOrRegisterWithTheHub() throws Exception {
        // Notifications turned off before start make the app offer the settings screen.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Notifications", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.cynedor.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // While notifications stay off, no registration id is stored.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("registrationID", null));

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        controller.pause().stop().destroy();
        start();
        // With notifications allowed, a fresh start registers in the background and stores
        // registrationID and FCMtoken.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("registrationID", null) != null);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("FCMtoken", null));
    }

    @Test
    public void playServicesMissingShowsItsDialog() {
        // Without Play services the app shows its dialog but keeps running.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        // An unsigned package also shows the dialog, and this time the activity finishes.
        installPlayServices(false);
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void locationAsksWith101ThenTakesOneFix() {
        start();
        // Location permission is requested with code 101, and no updates are requested before it
        // is granted.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission result is delivered by hand with the same code.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // After the first fix the listener is removed, so only one fix is taken.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
