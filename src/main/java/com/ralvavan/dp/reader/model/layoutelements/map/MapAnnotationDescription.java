/*
 * Holds one map pin as a serializable value: the constructor sets all five fields and only getters
 * follow, so a pin cannot change after it is built. Its place reuses MapStartPosition.LatLng, the
 * same coordinate type as a map's opening view.
 */
package com.ralvavan.dp.reader.model.layoutelements.map;

import java.io.Serializable;

/**
 * A pin of a map: its place, title and subtitle, colour, and whether its callout is shown.
 */
public class MapAnnotationDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum MapPinColor {
		RED, VIOLET, GREEN
	}

	private MapStartPosition.LatLng _latLng;
	private String _title;
	private String _subTitle;
	private MapPinColor _pinColor;
	private boolean _callOutShowed;

	/**
	 * No argument is checked, so a null place, title or colour is stored as given.
	 */
	public MapAnnotationDescription(MapStartPosition.LatLng latLng, String title, String subTitle, MapPinColor pinColor,
			boolean callOutShowed) {
		_latLng = latLng;
		_title = title;
		_subTitle = subTitle;
		_pinColor = pinColor;
		_callOutShowed = callOutShowed;
	}

	public MapStartPosition.LatLng getLatLng() {
		return _latLng;
	}

	public String getTitle() {
		return _title;
	}

	public String getSubTitle() {
		return _subTitle;
	}

	public MapPinColor getPinColor() {
		return _pinColor;
	}

	public boolean isCallOutShowed() {
		return _callOutShowed;
	}
}
