package com.ralvavan.dp.reader.reflow;

/**
 * Told when the reflow button of the reflow popup is pressed.
 */
public interface ReflowListener {

	void onReflowClicked();
}
