package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * The element of a kind the reader does not show: it keeps its place on the page and does nothing.
 */
public class LEDefault extends LayoutElement<LayoutElementDescription> {

	public LEDefault(Context context) {
		super(context);
	}

	/**
	 * Every lifecycle step does nothing.
	 */
	@Override
	public void onPreload() {
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onUnload() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public EventWellListener<?> getEventWellListener() {
		// No listener, so the element takes no gestures.
		return null;
	}
}
