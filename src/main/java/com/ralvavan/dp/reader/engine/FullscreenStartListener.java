package com.ralvavan.dp.reader.engine;

/**
 * Told when an element of the page is about to be shown full screen.
 */
public interface FullscreenStartListener {

	void onLEStartFullscreen();
}
