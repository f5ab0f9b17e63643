package com.ralvavan.comic.model;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a page (its rectangle in fractions of the page), with an optional caption and the
 * cursors stepped through in order.
 */
public class Scene {
	private String id;
	private int index;
	private String pageId;
	private RectF frame;

	private String caption;
	private PointF captionAnchor;

	private List<Cursor> cursors = new ArrayList<Cursor>();

	/**
	 * A scene made this way has no id, so Page lookups by id never find it.
	 */
	public Scene() {
	}

	public Scene(String iId, RectF iFrame) {
		this.id = iId;
		this.frame = iFrame;
	}

	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Set by Page.addScene to the scene's position in its page.
	 */
	public void setIndex(int iIndex) {
		this.index = iIndex;
	}

	public void setPageId(String iPageId) {
		this.pageId = iPageId;
	}

	public RectF getFrame() {
		return frame;
	}

	public void setFrame(RectF iFrame) {
		this.frame = iFrame;
	}

	public String getCaption() {
		return caption;
	}

	public PointF getCaptionAnchor() {
		return captionAnchor;
	}

	/**
	 * Replaces any earlier caption and its anchor together.
	 */
	public void setCaption(PointF iAnchor, String iCaption) {
		this.captionAnchor = iAnchor;
		this.caption = iCaption;
	}

	public void addCursor(Cursor iCursor) {
		cursors.add(iCursor);
	}

	public Cursor getFirstCursor() {
		return cursors.isEmpty() ? null : cursors.get(0);
	}

	/** @return the cursor after the one of that id, or null after the last or for an unknown id */
	public Cursor getNextCursor(String iId) {
		int position = indexOf(iId);
		return position >= 0 && position + 1 < cursors.size() ? cursors.get(position + 1) : null;
	}

	/** @return the cursor before the one of that id, or null before the first or for an unknown id */
	public Cursor getPreviousCursor(String iId) {
		int position = indexOf(iId);
		// position > 0 rules out both the first cursor and an unknown id (-1).
		return position > 0 ? cursors.get(position - 1) : null;
	}

	private int indexOf(String iId) {
		for (int i = 0; i < cursors.size(); i++) {
			// With duplicate ids the first cursor is found, so stepping from a later copy resumes
			// after the first.
			if (cursors.get(i).getId().equals(iId))
				return i;
		}
		return -1;
	}
}
