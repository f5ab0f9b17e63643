// Stand-in for Google Play services maps (com.google.android.gms.maps.model.MarkerOptions): the place, texts and look of a marker to add.
package com.google.android.gms.maps.model;

/**
 * It keeps no anchor, alpha, draggable or visibility option, which Google Maps' MarkerOptions
 * offers.
 */
public final class MarkerOptions {

    private LatLng _position;
    private String _title;
    private String _snippet;
    private BitmapDescriptor _icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public BitmapDescriptor getIcon() {
        return _icon;
    }
}
