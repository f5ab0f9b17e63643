// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions _options;

    public Marker(MarkerOptions options) {
        _options = options;
    }

    public LatLng getPosition() {
        return _options.getPosition();
    }

    public String getTitle() {
        return _options.getTitle();
    }

    public String getSnippet() {
        return _options.getSnippet();
    }
}
