// Stand-in for Google Play services maps (com.google.android.gms.maps.UiSettings): the map's controls and gestures, kept as set.
package com.google.android.gms.maps;

/**
 * The settings are only stored: there are no getters and the map view ignores them, unlike Google
 * Maps, which applies them.
 */
public final class UiSettings {

    private boolean _zoomControls = true;
    private boolean _compass = true;
    private boolean _myLocationButton = true;
    private boolean _zoomGestures = true;
    private boolean _rotateGestures = true;
    private boolean _scrollGestures = true;
    private boolean _tiltGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButton = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        _zoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        _rotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        _scrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        _tiltGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        _zoomGestures = _rotateGestures = _scrollGestures = _tiltGestures = enabled;
    }
}
