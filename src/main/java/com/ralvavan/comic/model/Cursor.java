package com.ralvavan.comic.model;

import android.graphics.PointF;

/**
 * A step inside a scene: a speech bubble shown in turn, its text anchored at a point of the page
 * (fractions of the page, the bubble centred on x with its top at y).
 */
public class Cursor {
	private String id;
	private String text;
	private PointF anchor;

	/**
	 * The anchor is in fractions of the page. The text is the rest of the cursor statement.
	 */
	public Cursor(String iId, PointF iAnchor, String iText) {
		this.id = iId;
		this.anchor = iAnchor;
		this.text = iText;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public PointF getAnchor() {
		return anchor;
	}
}
