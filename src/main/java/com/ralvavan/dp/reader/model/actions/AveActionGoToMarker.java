package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a marker (an anchor) of the element given by the content id.
 */
public class AveActionGoToMarker extends AveActionDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * The id of an anchor inside the element named by the content id.
	 */
	private String _markerId;

	public String getMarkerId() {
		return _markerId;
	}

	public void setMarkerId(String markerId) {
		_markerId = markerId;
	}
}
