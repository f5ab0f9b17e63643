package com.ralvavan.dp.reader.engine;

/**
 * Asks the reader's overlay to show or hide one of its features (menu 1, thumbnails 2, table of
 * contents 3, search 4, debug 5, annotations 6, help 100, settings 101).
 */
public interface FeatureRequestListener {

	void requestFeatureVisibility(int featureCode, boolean visible, boolean withAnimation, Object data);

	void requestToggleFeatureWithAnimation(int featureCode, Object data);
}
