// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMapOptions): the map type and camera a map view starts with.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

    int mapType = GoogleMap.MAP_TYPE_NORMAL;
    CameraPosition camera = new CameraPosition.Builder().build();

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
