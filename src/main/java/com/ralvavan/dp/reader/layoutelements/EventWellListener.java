package com.ralvavan.dp.reader.layoutelements;

import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.Constants;

/**
 * The gestures of one layout element, offered by the EventWellLayout before the pagers get them.
 * By default an element takes the taps made on it while it is shown and takes no scroll; each
 * kind says what it does with them.
 */
public abstract class EventWellListener<T extends LayoutElement<?>> implements GestureEngine {

	protected T _layoutElement;

	public EventWellListener(T layoutElement) {
		_layoutElement = layoutElement;
	}

	public T getLayoutElement() {
		return _layoutElement;
	}

	/** True when the screen point is on the element while it is shown. */
	@Override
	public boolean isContainsGesture(Constants.Point point) {
		if (point == null || !_layoutElement.isShown()) {
			return false;
		}
		int[] location = new int[2];
		_layoutElement.getLocationOnScreen(location);
		// The point is in screen coordinates. The right and bottom edges are excluded.
		return point.x >= location[0] && point.x < location[0] + _layoutElement.getWidth()
				&& point.y >= location[1] && point.y < location[1] + _layoutElement.getHeight();
	}

	@Override
	public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
		// Needs both VISIBLE on the element itself and isShown, which also checks its ancestors,
		// and no gesture block.
		return _layoutElement.getVisibility() == View.VISIBLE && !_layoutElement.isBlockGesture() && isContainsGesture(point);
	}

	@Override
	public boolean endGesture(GestureType type, GestureContext context) {
		// By default the end of a gesture is not taken.
		return false;
	}

	/**
	 * By default an element takes no scroll, which leaves scrolling to the pagers.
	 */
	@Override
	public boolean isHandledScroll(GestureType type, GestureContext context) {
		return false;
	}

	@Override
	public GestureResult scale(float x, float y, float factor) {
		return GestureResult.NotHandled;
	}

	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		return GestureResult.DispatchNotHandled;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		return GestureResult.DispatchNotHandled;
	}

	@Override
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}
}
