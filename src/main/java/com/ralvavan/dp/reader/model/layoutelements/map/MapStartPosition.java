/*
 * Holds a map's opening view as a serializable value set once through its constructor. The nested
 * LatLng is also the place type of map pins.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * Where a map opens: a place and a zoom.
 */
public class MapStartPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A place on the map, in degrees. */
	public static class LatLng implements Serializable {

		private static final long serialVersionUID = 1L;

		private double _latitude;
		private double _longitude;

		/**
		 * Values are stored unchecked, so a latitude beyond 90 degrees or a longitude beyond 180
		 * is kept as given.
		 */
		public LatLng(double latitude, double longitude) {
			_latitude = latitude;
			_longitude = longitude;
		}

		public double getLatitude() {
			return _latitude;
		}

		public double getLongitude() {
			return _longitude;
		}
	}

	/**
	 * May be null; the constructor does not check it.
	 */
	private LatLng _latLng;
	private float _zoom;

	public MapStartPosition(LatLng latLng, float zoom) {
		_latLng = latLng;
		_zoom = zoom;
	}

	public LatLng getLatLng() {
		return _latLng;
	}

	public float getZoom() {
		return _zoom;
	}
}
