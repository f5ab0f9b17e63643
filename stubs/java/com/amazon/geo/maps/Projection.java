// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.Projection): between a place and the pixels of its map view (Web Mercator around the map's centre).
package com.amazon.geo.maps;

import android.graphics.Point;

public class Projection {

    private final MapView _mapView;

    Projection(MapView mapView) {
        _mapView = mapView;
    }

    public Point toPixels(GeoPoint point, Point out) {
        double worldSize = 256 * Math.pow(2, _mapView.zoom);
        out.set((int) (_mapView.getWidth() / 2 + x(point, worldSize) - x(_mapView.center, worldSize)),
                (int) (_mapView.getHeight() / 2 + y(point, worldSize) - y(_mapView.center, worldSize)));
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double worldSize = 256 * Math.pow(2, _mapView.zoom);
        double worldX = x - _mapView.getWidth() / 2 + x(_mapView.center, worldSize);
        double worldY = y - _mapView.getHeight() / 2 + y(_mapView.center, worldSize);
        return new GeoPoint((int) (Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize)))) * 1E6),
                (int) ((worldX / worldSize * 360 - 180) * 1E6));
    }

    private static double x(GeoPoint point, double worldSize) {
        return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize;
    }

    private static double y(GeoPoint point, double worldSize) {
        double latitude = Math.toRadians(point.getLatitudeE6() / 1E6);
        return (1 - Math.log(Math.tan(latitude) + 1 / Math.cos(latitude)) / Math.PI) / 2 * worldSize;
    }
}
