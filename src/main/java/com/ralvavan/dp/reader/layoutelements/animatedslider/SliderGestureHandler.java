/*
 * Turns gesture engine callbacks into synthetic MotionEvents for the slider's list, so that drags
 * scroll it and taps click its rows. beginGesture opens, cancels or ends a synthetic touch
 * sequence depending on the gesture type, and scrollVertical forwards moves. sendSyntheticEvent
 * converts screen coordinates into the slider's own. touchDown tells the slider's scroll listener
 * not to restart the animation while a finger is held.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.ralvavan.dp.reader.engine.GestureEngine.GestureContext;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureResult;
import com.ralvavan.dp.reader.engine.GestureEngine.GestureType;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants.Point;

public class SliderGestureHandler extends EventWellListener<LEAnimatedSlider> {

	private boolean touchDown = false;
	/**
	 * Slider's position on screen, refreshed only when the base class accepts a gesture and
	 * subtracted from every event point.
	 */
	private int[] screenLocation = new int[2];
	/**
	 * Down time shared by every event of one synthetic sequence, since MotionEvent expects one
	 * down time per gesture.
	 */
	private long lastDownTime = 0;

	public SliderGestureHandler(LEAnimatedSlider layoutElement) {
		super(layoutElement);
	}

	@Override
	public boolean beginGesture(GestureType gestureType, GestureContext gestureContext, Point point) {
		boolean superBegin = super.beginGesture(gestureType, gestureContext, point);

		// A touch-up is handled before the acceptance check so an open sequence is always closed.
		// When the list is idle the animation restarts here; otherwise the scroll listener
		// restarts it once scrolling settles, because touchDown is now false.
		if (gestureType == GestureType.TouchUp && touchDown) {
			sendSyntheticEvent(MotionEvent.ACTION_UP, (float) point.x, (float) point.y);
			touchDown = false;
			if (_layoutElement.scrollListener.previousScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				_layoutElement.restartAnimation();
			}
		}

		if (superBegin) {
			_layoutElement.getLocationOnScreen(screenLocation);

			// A down is sent only when none is open, so repeated OnDown calls do not start
			// overlapping sequences.
			if (gestureType == GestureType.OnDown && !touchDown) {
				lastDownTime = SystemClock.uptimeMillis();
				sendSyntheticEvent(MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y);
				touchDown = true;
			} else if (gestureType == GestureType.ScrollVertical || gestureType == GestureType.SingleTapUpConfirmed) {
				// gesture stays accepted; vertical moves are forwarded by scrollVertical
			} else if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.Scale) {
				sendSyntheticEvent(MotionEvent.ACTION_CANCEL, (float) point.x, (float) point.y);
				touchDown = false;
				_layoutElement.restartAnimation();
				superBegin = false;
			} else if (gestureType == GestureType.SingleTapUp) {
				_layoutElement.stopAnimation();
				sendSyntheticEvent(MotionEvent.ACTION_CANCEL, (float) point.x, (float) point.y);
				lastDownTime = SystemClock.uptimeMillis();
				sendSyntheticEvent(MotionEvent.ACTION_DOWN, (float) point.x, (float) point.y);
				sendSyntheticEvent(MotionEvent.ACTION_UP, (float) point.x, (float) point.y);
			} else {
				// Every other gesture type is declined.
				superBegin = false;
			}
		}

		return superBegin;
	}

	@Override
	public boolean isHandledScroll(GestureType scrollType, GestureContext gestureContext) {
		return false;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent e, float dy) {
		// Forwards the move at the event's own coordinates; dy is not used.
		return sendSyntheticEvent(MotionEvent.ACTION_MOVE, e.getX(), e.getY()) ? GestureResult.Handled : GestureResult.NotHandled;
	}

	private boolean sendSyntheticEvent(int action, float x, float y) {
		// A point at screen x 300, with the slider at screen x 100 and no scroll, becomes local x
		// 200.
		x -= screenLocation[0];
		y -= screenLocation[1];
		x += _layoutElement.getScrollX();
		y += _layoutElement.getScrollY();
		MotionEvent event = MotionEvent.obtain(lastDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
		boolean result = _layoutElement.handleTouch(event);
		// Recycled as soon as handleTouch returns, which hands the event back to MotionEvent's
		// pool.
		event.recycle();
		return result;
	}

	public boolean isTouchDown() {
		return touchDown;
	}
}
