// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.MapController): moves its map's centre and zoom, and what is drawn and placed on it.
package com.amazon.geo.maps;

public class MapController {

    private final MapView _mapView;

    MapController(MapView mapView) {
        _mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        _mapView.center = point;
        _mapView.requestLayout();
        _mapView.invalidate();
    }

    public int setZoom(int zoom) {
        _mapView.zoom = Math.max(1, Math.min(21, zoom));
        _mapView.requestLayout();
        _mapView.invalidate();
        return _mapView.zoom;
    }
}
