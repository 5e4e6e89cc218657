/*
 * Asserts nothing: it prints the view tree, the dialog state and the load times ApiServer logged,
 * once after startup and once after the page's hubconnect message, writing a PNG each time. Native
 * graphics mode lets the decor view render into a real bitmap, and the main looper is idled by
 * hand because Robolectric runs posted work only when told to.
 */
package com.cynedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cynedor.app.WebView.WebAppInterface;
import com.cynedor.app.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (Play services installed), with the app's API stand-in running,
 * prints what the screen shows, plays the portal page's hub connection and writes a screenshot.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // ApiServer listens on port 443 for the app's HTTPS calls during the run.
        ApiServer api = new ApiServer(443);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // One signature makes the Play services package look installed and signed to the app.
        playServices.signatures = new Signature[]{new Signature("308201")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during startup.
        shadowOf(Looper.getMainLooper()).idle();
        print("Started", activity);
        screenshot(activity, "loading.png");

        WebView webView = activity.findViewById(R.id.webview1);
        // onPageFinished is called by hand so the app reacts as if the portal had finished
        // loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        WebAppInterface page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        // The bridge is called from its own thread, as a page script would call it, and joined
        // before polling.
        Thread script = new Thread(() -> page.NativeAppCommunication("{\"action\":\"hubconnect\"}"));
        script.start();
        script.join();
        // Polls up to 100 times at 20 ms, about 2 s, idling the main looper each round, until the
        // server has logged a load time.
        for (int i = 0; i < 100 && api.loadTimes.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("After the page's hubconnect", activity);
        System.out.println("API stand-in got load times: " + api.loadTimes);
        screenshot(activity, "connected.png");
        api.stop();
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("== " + title);
        dump(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + (dialog == null ? "none" : dialog.isShowing() ? "showing" : "dismissed"));
    }

    private static void dump(View view, String indent) {
        // Views without an id get an empty id string.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String url = view instanceof WebView ? " url=" + shadowOf((WebView) view).getLastLoadedUrl() : "";
        // Only views with an id or text are printed, but the children of every group are still
        // visited, two spaces deeper per level.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + " " + visibility + text + url);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, set by layout during setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property can override the output directory.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File(dir, name));
    }
}
