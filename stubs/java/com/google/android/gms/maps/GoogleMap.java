// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): keeps the map type, camera and markers of its view, follows the device's location when asked, and tells its listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationChangeListener {

        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final MapView _view;
    private final UiSettings _uiSettings = new UiSettings();
    private int _mapType;
    private CameraPosition _camera;
    private InfoWindowAdapter _infoWindowAdapter;
    private OnCameraChangeListener _cameraChangeListener;
    private OnMyLocationChangeListener _myLocationChangeListener;
    private boolean _myLocationEnabled;
    private Location _myLocation;

    private final LocationListener _locationUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            _myLocation = location;
            if (_myLocationChangeListener != null) {
                _myLocationChangeListener.onMyLocationChange(location);
            }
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
    };

    GoogleMap(MapView view, GoogleMapOptions options) {
        _view = view;
        _camera = options.camera;
        setMapType(options.mapType);
    }

    public void setMapType(int mapType) {
        _mapType = mapType;
        _view.showMapType(mapType);
    }

    public int getMapType() {
        return _mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _view.addMarker(marker, options.getIcon().getColor());
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return _infoWindowAdapter;
    }

    /** The my-location layer: the device's location from every enabled provider, while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == _myLocationEnabled) {
            return;
        }
        _myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) _view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 0, 0, _locationUpdates);
            }
        } else {
            locationManager.removeUpdates(_locationUpdates);
        }
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    /** The last location of the my-location layer, or null. */
    public Location getMyLocation() {
        return _myLocationEnabled ? _myLocation : null;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        _camera = update.position;
        _view.placeMarkers();
        if (_cameraChangeListener != null) {
            _cameraChangeListener.onCameraChange(_camera);
        }
    }

    /** Moves the camera at once: this map does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * onFinish runs at once, before this call returns, unlike Google Maps, which calls it when the
     * animation ends, or calls onCancel if the animation is stopped.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        _myLocationChangeListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        _cameraChangeListener = listener;
    }
}
