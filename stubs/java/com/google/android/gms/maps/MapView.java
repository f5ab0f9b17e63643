// Stand-in for Google Play services maps (com.google.android.gms.maps.MapView): a plain view of its map, a colour by map type with its markers placed by the camera; a tap on a marker shows its info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapView extends FrameLayout {

    private final Map<TextView, Marker> _markers = new LinkedHashMap<TextView, Marker>();
    private final GoogleMap _map;
    private View _infoWindow;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        _map = new GoogleMap(this, options);
    }

    public GoogleMap getMap() {
        return _map;
    }

    /**
     * The lifecycle calls do nothing here, unlike the Google Maps view, which needs each one
     * forwarded to create, resume, pause and destroy its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Stops following the device's location. */
    public void onDestroy() {
        _map.setMyLocationEnabled(false);
    }

    void showMapType(int mapType) {
        setBackgroundColor(mapType == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(40, 70, 40)
                : mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(70, 90, 60)
                : mapType == GoogleMap.MAP_TYPE_TERRAIN ? Color.rgb(200, 190, 150) : Color.rgb(235, 230, 220));
    }

    /**
     * A marker shows as a label of its title in its icon's colour, not as the icon image that
     * Google Maps draws.
     */
    void addMarker(final Marker marker, int color) {
        TextView pin = new TextView(getContext());
        pin.setText(marker.getTitle());
        pin.setTextColor(Color.WHITE);
        pin.setBackgroundColor(color);
        pin.setPadding(6, 2, 6, 2);
        pin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoWindow(view, marker);
            }
        });
        _markers.put(pin, marker);
        addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        placeMarkers();
    }

    private void showInfoWindow(View pin, Marker marker) {
        if (_infoWindow != null) {
            removeView(_infoWindow);
        }
        GoogleMap.InfoWindowAdapter adapter = _map.getInfoWindowAdapter();
        _infoWindow = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (_infoWindow == null && adapter != null) {
            _infoWindow = adapter.getInfoContents(marker);
        }
        // Without an adapter view, only the title is shown; the default window of Google Maps also
        // shows the snippet.
        if (_infoWindow == null) {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            _infoWindow = title;
        }
        _infoWindow.setBackgroundColor(Color.WHITE);
        addView(_infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _infoWindow.setTranslationX(pin.getTranslationX());
        _infoWindow.setTranslationY(pin.getTranslationY() - pin.getHeight() * 2);
    }

    /** Each marker where the camera sees it (Web Mercator, 256 pixels a tile side). */
    void placeMarkers() {
        CameraPosition camera = _map.getCameraPosition();
        double worldSize = 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        for (Map.Entry<TextView, Marker> entry : _markers.entrySet()) {
            LatLng position = entry.getValue().getPosition();
            entry.getKey().setTranslationX((float) (getWidth() / 2 + (x(position, worldSize) - x(camera.target, worldSize))));
            entry.getKey().setTranslationY((float) (getHeight() / 2 + (y(position, worldSize) - y(camera.target, worldSize))));
        }
    }

    private static double x(LatLng position, double worldSize) {
        return (position.longitude + 180) / 360 * worldSize;
    }

    private static double y(LatLng position, double worldSize) {
        double latitude = Math.toRadians(position.latitude);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize;
    }

    /**
     * The camera moves only through code calls: this view has no drag or pinch handling.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeMarkers();
    }
}
