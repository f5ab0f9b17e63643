package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;

/**
 * Told when a page has been shown with its elements started.
 */
public interface ReaderPageListener {

	void onCurrentPageDisplayed(LayoutContainer layoutContainer);
}
