/*
 * Gets a single location fix and keeps it in the public location field. It uses the GPS provider
 * when that is enabled and otherwise the network provider. If fine location isn't granted yet,
 * getLocationOnce only asks for the permission and returns, so it must be called again after the
 * activity receives the result for code 101.
 */
package com.cynedor.app.Location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.cynedor.app.MainActivity;

/**
 * Takes one location fix, asking for the permission first (request code 101).
 */
public class LocationHandler implements LocationListener {
    private static final String TAG = "LocationHandler";
    public static final int LOCATION_REQUEST_CODE = 101;
    private final MainActivity mainActivity;
    /**
     * Null until the first fix arrives. It is written on the main thread.
     */
    public Location location;

    public LocationHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void getLocationOnce(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The single update is delivered once to onLocationChanged on the main looper.
        locationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        Log.i(TAG, "Location: " + location.getLatitude() + "," + location.getLongitude());
    }
}
