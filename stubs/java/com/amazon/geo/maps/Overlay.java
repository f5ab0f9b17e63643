// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.Overlay): something drawn over a map, that taps reach.
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
