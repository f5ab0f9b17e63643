package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the table of contents: title, subtitle, preview image and the location it leads
 * to, with its sub-entries. The document's root entry holds only children.
 */
public class TocContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _title;
	private String _subTitle;
	private String _preview;
	private ReaderLocation _location;
	/**
	 * Starts empty, and an entry made by the constructor has no children.
	 */
	private List<TocContent> _children = new ArrayList<TocContent>();

	/**
	 * Every argument may be null. The root entry has only children.
	 */
	public TocContent(String title, String subTitle, String preview, ReaderLocation location) {
		_title = title;
		_subTitle = subTitle;
		_preview = preview;
		_location = location;
	}

	public String getTitle() {
		return _title;
	}

	public String getSubTitle() {
		return _subTitle;
	}

	/** The absolute path of the preview image, or null. */
	public String getPreview() {
		return _preview;
	}

	public ReaderLocation getLocation() {
		return _location;
	}

	/**
	 * The list itself, not a copy. Children are added through it.
	 */
	public List<TocContent> getChildren() {
		return _children;
	}
}
