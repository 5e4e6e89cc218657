/*
 * Configures the WebView and decides where navigations go: URLs ending in ".pdf" are reloaded in
 * the same view through an embedded viewer URL, and any other navigation is sent to an external
 * app, so the page never navigates the view directly. The constructor applies the settings,
 * registers the JavaScript bridge as "Android" and installs itself as the client. loadUrl builds
 * the portal address from the device id and a random number, resets the activity's static load
 * timestamps and flag, and arms a one-time history clear. onPageFinished records the finish time
 * on the activity.
 */
package com.cynedor.app.WebView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynedor.app.Common.MCCHUtility;
import com.cynedor.app.MainActivity;

import java.util.Date;
import java.util.Random;

public class MccWebViewClient extends WebViewClient {
    private final Context context;
    private final WebView webView;
    private final MainActivity mainActivity;
    private static final String TAG = "MccWebViewClient";
    private boolean clearHistoryOnFinish;

    public MccWebViewClient(Context context, WebView webView, MainActivity mainActivity) {
        this.context = context;
        this.webView = webView;
        this.mainActivity = mainActivity;
        initializeWebView();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.d(TAG, "shouldOverrideUrlLoading: " + request.getUrl());
        String url = request.getUrl().toString();
        // The match is case-sensitive and covers the whole URL string, so "a.PDF" or "a.pdf?x=1"
        // takes the external-app branch.
        if (url.endsWith(".pdf")) {
            // Load the PDF document in the WebView using Google Docs Viewer
            String pdfUrl = "https://docs.google.com/viewer?url=" + Uri.encode(url) + "&embedded=true";
            view.loadUrl(pdfUrl);
        } else {
            // Open the URL in an external browser
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            try {
                view.getContext().startActivity(intent);
                Log.i(TAG, "OVERRIDE");
            } catch (ActivityNotFoundException e) {
                Log.i(TAG, "No app opens " + url);
            }
        }
        // Returning true in both branches stops the WebView from loading the requested URL; if no
        // app can open it, the tap only logs.
        return true;
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        MainActivity.pageLoaded = new Date();
        Log.i(TAG,"PageLOADED");
        // The page shown before loadUrl() leaves the back list once the new one has loaded.
        if (clearHistoryOnFinish) {
            // Reset before clearing, so only the first page finished after loadUrl trims history,
            // and later navigations keep their back entries.
            clearHistoryOnFinish = false;
            view.clearHistory();
        }
        super.onPageFinished(view, url);
    }

    public void loadUrl() {
        String device = MCCHUtility.deviceID;

        int min = 0;
        int max = 99999;
        // nextInt(99999) yields 0 to 99998, so successive loads request different URLs.
        int random = new Random().nextInt(max - min) + min;
        webView.clearHistory();
        clearHistoryOnFinish = true;
        // Create URL
        String url = ("https://portal.example?deviceid=" + device+"&c="+random);
        Log.i(TAG,"Force Refresh");
        Log.i(TAG,"Loading App:  " + url);

        // Clearing these static fields before loading lets onPageFinished and the activity record
        // fresh values for this load only.
        MainActivity.launched = new Date();
        MainActivity.contentLoaded = null;
        MainActivity.pageLoaded = null;
        MainActivity.ContentLoaded = false;

        webView.loadUrl(url);
    }

    private void initializeWebView() {
        //WebView settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The bridge object becomes visible to page scripts as "Android" from the next page load
        // on, which the later loadUrl provides.
        webView.addJavascriptInterface(new WebAppInterface(mainActivity), "Android");
        // Set up the custom WebViewClient
        webView.setWebViewClient(this);
    }
}
