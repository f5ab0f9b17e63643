/*
 * Reports whether the GPS or network location provider is on, both through one private check
 * against the system location service, and builds the intent that opens the system's location
 * settings screen.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Whether the location providers are on, and the settings screen that turns them on.
 */
public class LocationUtils {

    public static boolean isGpsLocationAccessible(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationAccessible(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    public static Intent getAndroidLocationSettingsIntent() {
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A missing location service reads as off.
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            // A provider name the service rejects reads as off instead of throwing.
            return false;
        }
    }
}
