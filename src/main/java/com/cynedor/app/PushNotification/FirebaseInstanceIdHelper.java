/*
 * Fetches the Firebase Messaging token asynchronously and, on success, registers it with the
 * notification hub on a new thread. It then stores the registration id and the token in the
 * default shared preferences.
 */
package com.cynedor.app.PushNotification;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynedor.app.BuildConfig;
import com.google.firebase.messaging.FirebaseMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;

/**
 * Registers the Firebase Messaging token with the notification hub that BuildConfig names.
 */
public class FirebaseInstanceIdHelper {
    private static final String TAG = "FirebaseInstanceIdHelper";

    public static void retrieveTokenAndRegister(Context context) {
        // The success listener runs on the main thread, so the hub's network registration is moved
        // to its own thread.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> new Thread(() -> {
            try {
                NotificationHub hub = new NotificationHub(BuildConfig.hubName, BuildConfig.hubListenConnectionString, context);
                String registrationID = hub.register(token).getRegistrationId();
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("registrationID", registrationID).putString("FCMtoken", token).apply();
                Log.d(TAG, "Registered with the hub: " + registrationID);
            } catch (Exception e) {
                // A failed registration is only logged, and nothing is stored.
                Log.e(TAG, "Hub registration failed", e);
            }
        }).start());
    }
}
