package com.ralvavan.dp.reader.engine;

/**
 * The reader's overlay: its features, and the overlay as a whole.
 */
public interface ReaderUiListener extends FeatureRequestListener {

	void setReaderUIVisibility(boolean visible);

	void toggleVisibilityWithAnimation();
}
