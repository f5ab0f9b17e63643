package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.view.View;

/**
 * Builds the view laid over a page while it loads (a progress indicator).
 */
public interface OverlayFactory {

	/**
	 * Called once per page screen that needs covering; the view goes on top.
	 */
	View createOverlay(Context context);
}
