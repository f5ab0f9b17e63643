/*
 * Picks the gesture handler that drives a PagerLayout from a document's navigation mode. NONE gets
 * a NoNavigationHandler. SWIPE, TAB, TAB_OVERLAY, SCROLL and every other value get a
 * ScrollNavigationHandler. Each call builds a new handler.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.util.Log;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class NavigationHandlerFactory {
	
	public static BasePagerGestureHandler create(PagerLayout pager, AVEDocument.NavigationModeType navigationMode) {

		final BasePagerGestureHandler handler;
		
		if(navigationMode == AVEDocument.NavigationModeType.NONE) {

			handler = new NoNavigationHandler(pager);
			
		} else if(navigationMode == AVEDocument.NavigationModeType.SWIPE) {
			
			handler = new ScrollNavigationHandler(pager);
			
		} else if(navigationMode == AVEDocument.NavigationModeType.TAB) {
			
			handler = new ScrollNavigationHandler(pager);
			
		} else if(navigationMode == AVEDocument.NavigationModeType.TAB_OVERLAY) {
			
			handler = new ScrollNavigationHandler(pager);
			
		} else if(navigationMode == AVEDocument.NavigationModeType.SCROLL) {
			
			handler = new ScrollNavigationHandler(pager);
			
		} else {
			
			// A null mode also reaches this branch, because every test compares with == and so
			// none of them throws.
			Log.d("PagerLayoutEventWellFactory", "Unknow NavigationModeType, using 'scroll' as the default mode.");
			handler = new ScrollNavigationHandler(pager);
		}
		
		return handler;
	}
}
