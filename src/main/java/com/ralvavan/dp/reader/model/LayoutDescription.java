package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

/**
 * A layout the document is made for (a name and the screen size it targets) with its browse bar.
 * Each article gives its screens for each layout.
 */
public class LayoutDescription {

	private String _name;
	private Constants.Size _size;
	private BrowseBarDescription _browseBar = new BrowseBarDescription();

	public LayoutDescription(String name, Constants.Size size) {
		_name = name;
		_size = size;
	}

	public String getName() {
		return _name;
	}

	public Constants.Size getSize() {
		return _size;
	}

	public BrowseBarDescription getBrowseBar() {
		return _browseBar;
	}

	public void setBrowseBar(BrowseBarDescription browseBar) {
		_browseBar = browseBar;
	}
}
