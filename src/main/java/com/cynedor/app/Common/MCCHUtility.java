package com.cynedor.app.Common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cynedor.app.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

public class MCCHUtility {
    public static String deviceID = "";

    /**
     * The same ANDROID_ID always gives the same id; without one, a random id is made.
     */
    public static void GenerateDeviceID(String androidId) {
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID, so the same ANDROID_ID
        // yields the same id on every run, while the random branch changes on every call.
        deviceID = androidId == null ? UUID.randomUUID().toString()
                : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String GetVersion(Context context) {
        String version = BuildConfig.VERSION_NAME;
        try {
            // If the package can't be found, the BuildConfig version name is kept.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "Version " + version;
    }

    public static String GetCopyright() {
        return "\u00A9 " + Calendar.getInstance().get(Calendar.YEAR);
    }
}
