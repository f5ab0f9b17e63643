package com.ralvavan.dp.reader.layoutelements.image;

/**
 * Told when an image element is opened full screen.
 */
public interface LEImageEventListener {

	/**
	 * Called with the image element being opened full screen.
	 */
	void onLEImageEvent(LEImage image);
}
