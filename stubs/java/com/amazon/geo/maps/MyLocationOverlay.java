// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.MyLocationOverlay): the device's location, followed from every enabled provider while enabled.
package com.amazon.geo.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private final LocationManager _locationManager;
    private boolean _enabled;
    private Location _lastFix;

    /**
     * The map view is ignored, and no draw is overridden, so unlike the library's overlay this one
     * never draws the device's location on the map.
     */
    public MyLocationOverlay(Context context, MapView mapView) {
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        if (!_enabled) {
            for (String provider : _locationManager.getProviders(true)) {
                _locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
            _enabled = true;
        }
        return _enabled;
    }

    public void disableMyLocation() {
        _locationManager.removeUpdates(this);
        _enabled = false;
    }

    public boolean isMyLocationEnabled() {
        return _enabled;
    }

    public Location getLastFix() {
        return _lastFix;
    }

    @Override
    public void onLocationChanged(Location location) {
        _lastFix = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
