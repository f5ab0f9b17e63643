// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): the look of a marker, here the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The colour of the marker. */
    public int getColor() {
        return android.graphics.Color.HSVToColor(new float[] {hue, 1f, 0.9f});
    }
}
