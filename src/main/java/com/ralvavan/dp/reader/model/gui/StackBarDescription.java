package com.ralvavan.dp.reader.model.gui;

/**
 * A browse bar showing each article as a stack of its pages, with the gaps between articles and
 * between pages, and whether its scroll slows down (deceleration other than 0).
 */
public class StackBarDescription extends BrowseBarDescription {

	private int _articleGap;
	private int _pageGap;
	private float _scrollDeceleration;

	/**
	 * Fixed at construction because there are no setters. A different gap or deceleration needs a
	 * new description.
	 */
	public StackBarDescription(int articleGap, int pageGap, float scrollDeceleration) {
		_articleGap = articleGap;
		_pageGap = pageGap;
		_scrollDeceleration = scrollDeceleration;
	}

	public int getArticleGap() {
		return _articleGap;
	}

	public int getPageGap() {
		return _pageGap;
	}

	public float getScrollDeceleration() {
		return _scrollDeceleration;
	}
}
