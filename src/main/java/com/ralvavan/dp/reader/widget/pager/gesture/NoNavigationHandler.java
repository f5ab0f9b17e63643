/*
 * Gesture handler for the NONE navigation mode. It passes false to the pager's default-touch
 * switch, refuses every gesture and never moves the pager.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureEngine.GestureContext;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureType;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class NoNavigationHandler extends BasePagerGestureHandler {

	public NoNavigationHandler(PagerLayout pager) {
		super(pager);
		pager.setActivatedDefaultTouchEvent(false);
	}
	
	@Override
	public AVEDocument.NavigationModeType getNavigationMode() {
		return AVEDocument.NavigationModeType.NONE;
	}
	
	@Override
	public ViewGroup getContainer() {
		return pager;
	}
	
	@Override
	public boolean beginGesture(GestureType gestureType, GestureContext context, Constants.Point downPoint) {
        // Refuses the gesture whatever its type, context or down point.
        return false;
	}
	
	@Override
	public void updateScrollBounds() {
		
	}
	
	@Override
	public boolean scrollByHorizontal(MotionEvent event, int offsetX) {
		// Reports true for every offset without scrolling, and the vertical variant below does the
		// same.
		return true;
	}
	
	@Override
	public boolean scrollByVertical(MotionEvent event, int offsetY) {
		return true;
	}
	
	@Override
	public void settle() {
		
	}
}
