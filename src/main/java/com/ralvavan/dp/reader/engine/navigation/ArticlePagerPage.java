package com.ralvavan.dp.reader.engine.navigation;

/**
 * A screen of a pager: an article with its own pager of pages, or a single page.
 */
public interface ArticlePagerPage {

	/** The pager of the pages of this screen, or null for a single page. */
	Pager getPager();

	/** The page shown by this screen now, or null. */
	LayoutContainer getLayoutContainer();
}
