/*
 * Hosts the app's web interface in a single activity. On creation it checks notification
 * permission and registers a push token, loads or creates a persisted device ID, checks Play
 * Services, and builds the splash screen, location handler and web view client before starting the
 * page load. Lifecycle callbacks record progress in the static launchMode and isVisible fields. On
 * a later return to the foreground it resets the timers, shows the loading overlay, reads the
 * page's session ID through JavaScript and posts it to a connection endpoint. A "HubConnected"
 * reply hides the overlay and posts a load-time record, while "HubDisconnected" reloads the page.
 */
package com.cynedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.cynedor.app.Common.ApiClient;
import com.cynedor.app.Common.MCCHUtility;
import com.cynedor.app.Location.LocationHandler;
import com.cynedor.app.PushNotification.FirebaseInstanceIdHelper;
import com.cynedor.app.Splash.SplashScreen;
import com.cynedor.app.WebView.MccWebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity
{
    /**
     * Request code for the resolvable-error dialog from Play Services; an unresolvable error uses
     * 9001 instead.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static and assigned in onCreate, so the handlers and anonymous callbacks all reach the same
     * view.
     */
    private static WebView webView;
    public Context context;

    /**
     * Timestamps for the load-time report: launched and pageLoaded are set in onResume on a
     * foreground return, and contentLoaded when the connection is confirmed or HubConnect runs.
     */
    public static Date launched;
    public static Date pageLoaded;
    public static Date contentLoaded;

    /**
     * Set in onCreate so that the connection callback can call LoadWebView on the live activity.
     */
    public static MainActivity mainActivity;
    /**
     * Lifecycle marker sent as "Mode" in the load-time JSON: "init" until onCreate sets "cold",
     * then "pause", "stop" or "fore"; HubConnect and HubDisconnect do nothing while it is "stop".
     */
    public static String launchMode="init";
    public SplashScreen splashScreen;

    @Override
    protected void attachBaseContext(final Context newBase) {
        // update the text scale of the configuration
        final Configuration override = new Configuration(newBase.getResources().getConfiguration());
        // Pins text scale at 1.0 so the system font-size setting does not resize the layout;
        // applyOverrideConfiguration is only accepted before the activity's resources are first
        // used, which is why it runs here.
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);

        // proceed with attaching
        super.attachBaseContext(newBase);
    }

    /**
     * True between onStart/onResume and onPause/onStop/onDestroy; the connection callback ignores
     * server replies while it is false.
     */
    public static Boolean isVisible=false;
    public static String TAG="MainActivity";

    private Intent appService = null;

    public MainActivity(){
    }

    public static boolean ContentLoaded=false;

    @Override protected void onCreate(android.os.Bundle bundle) {
        Log.i(TAG, "App OnCreate");
        // Marking "cold" makes the first onResume skip ResumeSession, because this method already
        // starts the page load.
        launchMode="cold";

        context=getBaseContext();
        super.onCreate(bundle);
        CheckNotifications();

        // The device ID must be ready before any request that sends it.
        loadDeviceID();
        setContentView(R.layout.activity_main);
        checkPlayServices();
        mainActivity=this;

        webView=findViewById(R.id.webview1);

        // The splash screen and web view client must exist before LoadWebView, which writes the
        // splash status text and calls the client's loadUrl.
        splashScreen=new SplashScreen(mainActivity, webView);

        splashScreen.GetSplashInfo();
        locationHandler= new LocationHandler(this);
        locationHandler.getLocationOnce(this);
        mccWebViewClient = new MccWebViewClient(context, webView, this);

        splashScreen.ShowLoading();

        LoadWebView();
        return;
    }

    /**
     * When notifications are disabled it only offers the settings dialog and registers no push
     * token on this launch.
     */
    public void CheckNotifications(){
        if (!areNotificationsEnabled()) {
            showEnableNotificationsDialog();
        }else{
            FirebaseInstanceIdHelper.retrieveTokenAndRegister(getApplicationContext());
        }

    }

    /**
     * An empty stored value, which is also what getValue returns when the key is missing, triggers
     * generation from ANDROID_ID and storage, so later launches reuse the same ID.
     */
    public void loadDeviceID(){
        // read the deviceid from persistent storage
        MCCHUtility.deviceID=getValue("deviceid");

        // and if the value is not set
        if (MCCHUtility.deviceID.equals("")){

            // then generate a deviceid from the provided string...
            MCCHUtility.GenerateDeviceID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

            //and store it to persistent storage
            saveValue("deviceid", MCCHUtility.deviceID);
        }

        Log.d(TAG, "DeviceID: "+MCCHUtility.deviceID);
    }

    // retrieve the persistent stored value of the key
    public String getValue(String key)
    {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The empty-string default is what loadDeviceID tests for.
        return myPrefs.getString(key, "");
    }

    public void saveValue(String key, String value){
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = myPrefs.edit();
        editor.putString(key, value);
        // apply writes to disk in the background, but the new value is visible to getValue at
        // once.
        editor.apply();
    }

    private boolean areNotificationsEnabled() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.areNotificationsEnabled();
    }

    private void showEnableNotificationsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Enable Notifications")
                .setMessage("Notifications are disabled for this app. Would you like to enable them?")
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system notification settings page for this package only.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // After a location permission grant it retries the one-shot location request; a denial, an
        // empty result array from a cancelled request, or any other request code is ignored.
        if (requestCode == LocationHandler.LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationHandler.getLocationOnce(this);
        }
    }

    @Override public void onDestroy() {
        splashScreen.StopAppLoadingTimer();
        this.isVisible=false;
        Log.i(TAG, "App OnDestroy");

        // Hides the view and loads a blank page so page scripts stop running before teardown.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override protected void onStop() {
        splashScreen.StopAppLoadingTimer();
        launchMode="stop";
        super.onStop();
        this.isVisible=false;
    }

    private LocationHandler locationHandler;

    @Override protected void onResume() {
        // Only for resumes after a pause or stop: the timers restart from now, the overlay
        // reappears, and the session is checked again.
        if(launchMode!="cold"){
            launchMode="fore";
            launched=new Date();
            pageLoaded=new Date();
            splashScreen.ShowLoading();
            ResumeSession();
        }
        super.onResume();
        this.isVisible=true;
        Log.i(TAG, "App OnResume");
    }

    @Override protected void onPause() {
        launchMode="pause";
        splashScreen.StopAppLoadingTimer();
        super.onPause();
        this.isVisible=false;
        android.util.Log.i("Info", "App OnPause");
    }

    @Override protected void onStart() {
        super.onStart();
        this.isVisible=true;
        Log.i(TAG, "App OnStart");
    }

    public void ResumeSession(){
        // evaluateJavascript returns the result JSON-encoded, so a string session ID arrives
        // quoted; for example "\"abc\"" becomes abc before it is posted.
        webView.evaluateJavascript("GetSessionID()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String sessionId) {
                Log.i(TAG, "Session: "+sessionId);
                sessionId = sessionId.replace("\"", "");
                CheckConnectionStatus(sessionId);
            }
        });
    }

    public void LoadWebView(){
        splashScreen.txtStatus.setText("Connecting...");
        mccWebViewClient.loadUrl();
    }

    private MccWebViewClient mccWebViewClient;

    @Override
    protected void onPostCreate(android.os.Bundle bundle)
    {
        super.onPostCreate(bundle);
    }

    @Override
    public void onBackPressed() {
        String currentUrl = webView.getUrl();
        Log.i(TAG, "BackUrl " + currentUrl);

        // if the webview indicates it can go back and we're not at the page's initial load level (#/)
        if (webView.canGoBack() && !currentUrl.endsWith("#/"))
        {
            // then simply tell the webview to go back
            webView.goBack();
        }
        else{
            // otherwise, warn that they are about to exit the app
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Hides and blanks the content before finish so nothing stays visible
                            // or running during shutdown.
                            webView.setVisibility( View.INVISIBLE );
                            splashScreen.splashFrame.setVisibility( View.INVISIBLE );
                            webView.loadUrl("about:blank");
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id){
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private boolean checkPlayServices()
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // A resolvable error shows the fix-up dialog and the activity keeps running; an
        // unresolvable one shows the dialog and finishes the activity.
        if (result != ConnectionResult.SUCCESS)
        {
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else
            {
                Log.i(TAG, "This device is not supported by Google Play Services.");
                googleAPI.getErrorDialog(this, result, 9001).show();

                finish();
            }
            Log.d("Reg", "Check Play False");
            return false;
        }
        Log.d("Reg", "Check Play True");
        return true;
    }

    /**
     * Posts the session and device IDs and compares the trimmed response text; replies other than
     * the two known statuses, and failures, are only logged.
     */
    private void CheckConnectionStatus(String sessionid){
        Log.i(TAG, "CHECKCONNECTION");
        String json = GetConnectionJson(sessionid);

        ApiClient apiClient = ApiClient.getInstance(context);
        String apiUrl = "https://api.app.example/jwt/connection";

        apiClient.postJson(apiUrl, json, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "POST request successful: " + response);
                String status=response.trim();
                if ("HubConnected".equals(status)) {
                        // For example, if the reply arrives after onPause, isVisible is false and
                        // the overlay and load-time report are left alone.
                        if(isVisible){
                            splashScreen.HideLoading();
                            contentLoaded=new Date();

                            String loadTimeJson = GetLoadTimeJson();
                            LogLoadTime(loadTimeJson);
                        }
                }
                else if ("HubDisconnected".equals(status)) {
                    if(isVisible){
                        mainActivity.LoadWebView();
                    }
                }
            }
            @Override
            public void onFailure(String error) {
                Log.d(TAG, "POST request failed: " + error);
            }
        });
    }

    public void HubConnect(){
        if(!launchMode.equals("stop")){
            Log.i(TAG, "Loading Complete");
            // This method may be called off the UI thread, so only the overlay change is posted,
            // while the timestamp and logging run immediately.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashScreen.HideLoading();
                }
            });
            contentLoaded=new Date();

            String loadTimeJson = GetLoadTimeJson();
            LogLoadTime(loadTimeJson);
        }
    }

    /**
     * Fire-and-forget: the server's answer or error is only logged, and nothing is retried.
     */
    public void LogLoadTime(String loadTimeJson){

        String apiUrl="https://api.app.example/log/loadtime";
        ApiClient apiClient = ApiClient.getInstance(context);

        apiClient.postJson(apiUrl, loadTimeJson, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "POST request successful("+apiUrl+"): " + response);
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "POST request failed("+apiUrl+"): " + error);
            }
        });
    }


    /**
     * Builds the JSON by string concatenation with millisecond timestamps in the default time
     * zone; launched, pageLoaded and contentLoaded must all be set before the call.
     */
    public static String GetLoadTimeJson(){
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        String json= "{\n";
        json+="    \"Mode\": \""+launchMode+"\",\n";
        json+="    \"DeviceID\": \""+MCCHUtility.deviceID+"\",\n";
        json+="    \"Launched\": \""+outputFormat.format(launched)+"\",\n";
        json+="    \"PageLoaded\": \""+outputFormat.format(pageLoaded)+"\",\n";
        json+="    \"ContentLoaded\": \""+outputFormat.format(contentLoaded)+"\"\n";
        json+="}";

        return json;
    }

    /**
     * The session ID passed in should already have its JSON quotes stripped, as ResumeSession
     * does.
     */
    private static String GetConnectionJson(String sessionid){
        String json= "{\n";
        json+="    \"sessionid\": \""+sessionid+"\",\n";
        json+="    \"deviceid\": \""+MCCHUtility.deviceID+"\"\n";
        json+="}";
        return json;
    }

    public void HubDisconnect(){
        if(!launchMode.equals("stop")){
            Log.i(TAG, "HubDisconnect");
            // Shows the loading overlay on the UI thread unless the activity is stopped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splashScreen.ShowLoading();
                }
            });
        }
    }

    /**
     * The duration is in milliseconds and is widened to the long taken by Vibrator.vibrate.
     */
    public void Vibrate(int duration){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE )).vibrate( duration );
            }
        });
    }

}
