package com.ralvavan.dp.reader.layoutelements.map;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

import java.io.Serializable;

/**
 * Where a map looks: its centre, zoom and type, whatever the map provider.
 */
public class CameraPosition2 implements Serializable {

	/**
	 * Fixed serial version, as the position travels in intent extras to and from the full-screen
	 * map.
	 */
	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;
	private final float zoom;
	/**
	 * Never changes after construction; may be null, as getMapType says.
	 */
	private final LEMapDescription.LEMapType mapType;

	public CameraPosition2(double latitude, double longitude, float zoom, LEMapDescription.LEMapType mapType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.zoom = zoom;
		this.mapType = mapType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getZoom() {
		return zoom;
	}

	/** The map type, or null when the map shows none of the element's types. */
	public LEMapDescription.LEMapType getMapType() {
		return mapType;
	}
}
