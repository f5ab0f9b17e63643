/*
 * A full-size view over a PDF page that records which page place's annotations it holds. load and
 * unload set or clear that key and ask for a redraw, and isLoaded reports whether a key is set.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.SelectionManager;

/**
 * The annotations of a PDF page, drawn over it.
 */
public class AnnotationOverlay extends View {

	private String loadedContext;

	public AnnotationOverlay(Context context, Object attributes, SelectionManager selectionManager, String userLogin, String issueId,
			String pagePath, String extraData) {
		super(context);
	}

	public ViewGroup.LayoutParams getOverlayLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public boolean isLoaded() {
		// load(null) leaves the overlay reporting that it is not loaded.
		return loadedContext != null;
	}

	/** Loads the annotations kept under a page's place. */
	public void load(String context) {
		loadedContext = context;
		invalidate();
	}

	public void unload() {
		loadedContext = null;
		invalidate();
	}

	public void onPause() {
	}
}
