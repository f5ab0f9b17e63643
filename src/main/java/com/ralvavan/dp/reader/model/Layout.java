package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens (pages and spreads) of an article in one layout.
 */
public class Layout {

	private List<Page> _pages = new ArrayList<Page>();

	public List<Page> getPages() {
		return _pages;
	}
}
