// Stand-in for Google Play services' availability check. Play services is a program on the phone:
// this answers from whether its package is installed, enabled and signed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Never gives SERVICE_VERSION_UPDATE_REQUIRED and accepts any non-empty signature list, unlike
     * Play services, which also compares the installed version with the one the client library
     * needs and checks that Google signed the package.
     */
    public int isGooglePlayServicesAvailable(android.content.Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.signatures == null || info.signatures.length == 0) {
            return ConnectionResult.SERVICE_INVALID;
        }
        ApplicationInfo app = info.applicationInfo;
        if (app != null && !app.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(errorCode == ConnectionResult.SERVICE_DISABLED
                        ? "This app won't work unless you enable Google Play services."
                        : isUserResolvableError(errorCode)
                        ? "This app won't run without Google Play services, which are missing from your phone."
                        : "This device does not support Google Play services (error " + errorCode + ").");
        if (isUserResolvableError(errorCode)) {
            builder.setPositiveButton(errorCode == ConnectionResult.SERVICE_DISABLED ? "Enable" : "Install",
                    (dialog, which) -> activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode));
        }
        return builder.create();
    }
}
