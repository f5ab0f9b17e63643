// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CameraPosition): where the map looks, its target and zoom.
package com.google.android.gms.maps.model;

/**
 * It keeps no bearing or tilt, which Google Maps' CameraPosition has.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng _target = new LatLng(0, 0);
        private float _zoom;

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom);
        }
    }
}
