package com.calrolix.lokplatform;

import android.app.Activity;
import android.content.Context;

import com.calrolix.lokplatform.license.License;
import com.calrolix.lokplatform.license.LicenseException;

/**
 * Builds the platform under its license.
 */
public final class PlatformBuilder {

    /**
     * Builds the platform on an Activity or, when it is null, on a Context, and initialises the
     * license, which decrypts with the platform's settings.
     * @throws LicenseException the license is not valid; no platform is left standing
     */
    public static Platform build(String license, Activity activity, Context context)
            throws LicenseException {
        // This is the same lock as getInstance() and release(), so no caller sees the instance
        // between the swap and a restore.
        synchronized (Platform.class) {
            Platform previous = Platform.instance;
            // Installed before License.init because the license decrypts with this platform's
            // settings.
            Platform.instance = new Platform(activity, context);
            try {
                License.init(license);
            } catch (RuntimeException e) {
                // A runtime failure puts back whichever platform stood before, null included.
                Platform.instance = previous;
                throw e;
            }
            return Platform.instance;
        }
    }
}
