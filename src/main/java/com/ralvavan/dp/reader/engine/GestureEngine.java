package com.ralvavan.dp.reader.engine;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

/**
 * A receiver of the gestures that the EventWellLayout recognises: a pager, a page or an element.
 * A gesture begins on the first receiver that takes it; its scrolls then go to that receiver until
 * it lets one pass (DispatchNotHandled), and the gesture ends there.
 */
public interface GestureEngine {

	enum GestureType {
		OnDown, TouchUp, SingleTapUp, SingleTapUpConfirmed, DoubleTap, LongPress, ScrollHorizontal, ScrollVertical, Scale, Fling
	}

	/** The side the finger moves towards: Left and Top ask for what follows, Right and Bottom for what precedes. */
	enum GestureContext {
		None, Left, Right, Top, Bottom
	}

	enum GestureResult {
		/**
		 * DispatchNotHandled passes a scroll step to the next receiver; NotHandled keeps the
		 * scroll without using the step.
		 */
		Handled, NotHandled, DispatchNotHandled
	}

	/**
	 * The point is in screen coordinates; scrolls are checked against the down point.
	 */
	boolean isContainsGesture(Constants.Point point);

	/**
	 * Returning true takes the gesture; a tap's end follows at once.
	 */
	boolean beginGesture(GestureType type, GestureContext context, Constants.Point point);

	boolean endGesture(GestureType type, GestureContext context);

	boolean isHandledScroll(GestureType type, GestureContext context);

	GestureResult scale(float x, float y, float factor);

	GestureResult scrollHorizontal(MotionEvent event, float distance);

	GestureResult scrollVertical(MotionEvent event, float distance);

	/**
	 * Called only on the receiver holding the scroll.
	 */
	boolean fling(float velocityX, float velocityY);
}
