/*
 * Gets the touches its children leave and feeds each to a scale detector and a gesture detector,
 * whose callbacks become GestureEngine calls on receivers ordered newest listener first, then
 * newest well. Taps go at once, begin then end, to the first receiver containing the point that
 * accepts them. A scroll takes its axis and direction from its first step, stays with one receiver
 * and moves on to the next when a step returns DispatchNotHandled. A pinch ends the scroll and
 * stays with the first receiver that handles it. The gesture state sits in fields cleared at each
 * down and at the end of the touch.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's touch router. It takes the touches that its children leave (a view that handles its
 * own touches, as a web page, hands on the ones it does not use), recognises the gestures (taps,
 * scrolls along one axis, pinches, flings) and offers each to the element listeners of the shown
 * page first, the last registered first, then to its wells (the pagers' gesture engines), the last
 * added first. A scroll stays with the receiver that took it until that receiver lets a step pass.
 * Points are given in screen coordinates.
 */
@SuppressLint("ViewConstructor")
public class EventWellLayout extends FrameLayout {

	/**
	 * Cleared by release, so getInstance builds a new one afterwards.
	 */
	private static EventWellLayout instance;

	private final List<GestureEngine> wells = new ArrayList<GestureEngine>();
	private final List<EventWellListener<?>> listeners = new ArrayList<EventWellListener<?>>();

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private boolean eventsEnabled = true;
	private boolean positionFromScreen;

	/** The receivers of the current scroll, in the order they are offered it, and the one holding it. */
	private List<GestureEngine> scrollCandidates;
	/**
	 * -1 while no receiver holds the scroll; otherwise its index in scrollCandidates.
	 */
	private int scrollHolder = -1;
	private GestureEngine.GestureType scrollType;
	private GestureEngine.GestureContext scrollContext;
	/**
	 * Receivers of a scroll are tested against the point where the touch began, so a scroll
	 * belongs to what it started on.
	 */
	private Constants.Point downPoint;
	/**
	 * True from the start of a pinch to the end of the touch; scroll steps are ignored meanwhile.
	 */
	private boolean scaling;
	private GestureEngine scaleHolder;
	/**
	 * Buffer reused by getLocationOnScreen on each event.
	 */
	private final int[] location = new int[2];

	/** The reader's shared instance, created on first use. */
	public static EventWellLayout getInstance(Context context) {
		if (instance == null) {
			instance = new EventWellLayout(context);
		}
		return instance;
	}

	/** A layout of its own, for content shown outside the pages (popups, side panels). */
	public static EventWellLayout create(Context context) {
		return new EventWellLayout(context);
	}

	public EventWellLayout(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/** Makes a well the only one. */
	public void setEventWell(GestureEngine well) {
		wells.clear();
		addWell(well);
	}

	public void addWell(GestureEngine well) {
		if (well != null && !wells.contains(well)) {
			wells.add(well);
		}
	}

	public void removeWell(GestureEngine well) {
		wells.remove(well);
	}

	public void addEventWellListener(EventWellListener<?> listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeEventWellListener(EventWellListener<?> listener) {
		listeners.remove(listener);
	}

	public boolean isRegistered(EventWellListener<?> listener) {
		return listener != null && listeners.contains(listener);
	}

	/** The listener of the last registered element that contains the screen point, or null. */
	public EventWellListener<?> getListenerAt(float x, float y) {
		Constants.Point point = new Constants.Point(x, y);
		// Newest first, so an element registered over another is found first.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			if (listeners.get(i).isContainsGesture(point)) {
				return listeners.get(i);
			}
		}
		return null;
	}

	/** True: the events' raw coordinates are used; false: their coordinates in this layout, moved to the screen. */
	public void setPositionFromScreen(boolean positionFromScreen) {
		this.positionFromScreen = positionFromScreen;
	}

	public void enableEvents() {
		eventsEnabled = true;
	}

	public void disableEvents() {
		eventsEnabled = false;
		reset();
	}

	/** Ends the gesture in progress. */
	public void reset() {
		if (scrollHolder >= 0) {
			// The holder is ended, so no receiver is left in the middle of a scroll.
			scrollCandidates.get(scrollHolder).endGesture(scrollType, scrollContext);
		}
		scrollCandidates = null;
		scrollHolder = -1;
		scaleHolder = null;
		scaling = false;
	}

	/** Forgets the listeners and wells; the shared instance is built again on next use. */
	public void release() {
		reset();
		listeners.clear();
		wells.clear();
		// Layouts made by create leave the shared instance as it is.
		if (instance == this) {
			instance = null;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!eventsEnabled) {
			return false;
		}
		// The scale detector runs first, so onScaleBegin sets scaling before the gesture
		// detector's onScroll for the same event.
		scaleDetector.onTouchEvent(event);
		// The gesture detector reports a fling on the up event before endScroll below, so the
		// holder still gets it.
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			endScroll();
			offerTap(GestureEngine.GestureType.TouchUp, pointOf(event));
			scaling = false;
			scaleHolder = null;
		}
		// Returning true keeps the touch's later events coming to this layout.
		return true;
	}

	private Constants.Point pointOf(MotionEvent event) {
		if (positionFromScreen) {
			return new Constants.Point(event.getRawX(), event.getRawY());
		}
		getLocationOnScreen(location);
		// Example: layout at (0, 200) on screen, touch at (50, 30) in it, gives the screen point
		// (50, 230).
		return new Constants.Point(event.getX() + location[0], event.getY() + location[1]);
	}

	/** The receivers in the order they are offered a gesture. */
	private List<GestureEngine> receivers() {
		// A new list on each call, so registering or removing during a scroll leaves its
		// candidates unchanged.
		List<GestureEngine> receivers = new ArrayList<GestureEngine>();
		for (int i = listeners.size() - 1; i >= 0; i--) {
			receivers.add(listeners.get(i));
		}
		for (int i = wells.size() - 1; i >= 0; i--) {
			receivers.add(wells.get(i));
		}
		return receivers;
	}

	private boolean offerTap(GestureEngine.GestureType type, Constants.Point point) {
		for (GestureEngine receiver : receivers()) {
			// The first containing receiver that accepts ends the search; the rest are not offered
			// the tap.
			if (receiver.isContainsGesture(point) && receiver.beginGesture(type, GestureEngine.GestureContext.None, point)) {
				receiver.endGesture(type, GestureEngine.GestureContext.None);
				return true;
			}
		}
		return false;
	}

	/** Gives the scroll to the next receiver from the given position that takes it. */
	private boolean takeScroll(int from) {
		for (int i = from; i < scrollCandidates.size(); i++) {
			GestureEngine receiver = scrollCandidates.get(i);
			if (receiver.isContainsGesture(downPoint) && receiver.beginGesture(scrollType, scrollContext, downPoint)) {
				scrollHolder = i;
				return true;
			}
		}
		scrollHolder = -1;
		return false;
	}

	private void endScroll() {
		if (scrollHolder >= 0) {
			scrollCandidates.get(scrollHolder).endGesture(scrollType, scrollContext);
		}
		scrollCandidates = null;
		scrollHolder = -1;
	}

	private void scroll(MotionEvent event, float distanceX, float distanceY) {
		if (scrollCandidates == null) {
			// Example: distanceX -12 and distanceY 5 give horizontal, and with the detector's
			// distances being previous minus current, a negative distanceX means moving right, so
			// the context is Right; equal distances go horizontal.
			boolean horizontal = Math.abs(distanceX) >= Math.abs(distanceY);
			scrollType = horizontal ? GestureEngine.GestureType.ScrollHorizontal : GestureEngine.GestureType.ScrollVertical;
			scrollContext = horizontal ? (distanceX > 0 ? GestureEngine.GestureContext.Left : GestureEngine.GestureContext.Right)
					: (distanceY > 0 ? GestureEngine.GestureContext.Top : GestureEngine.GestureContext.Bottom);
			scrollCandidates = receivers();
			takeScroll(0);
		}
		float distance = scrollType == GestureEngine.GestureType.ScrollHorizontal ? distanceX : distanceY;
		// The same step is handed on within the event until a receiver handles it or none remain,
		// which leaves scrollHolder at -1 and ignores later steps.
		while (scrollHolder >= 0) {
			GestureEngine holder = scrollCandidates.get(scrollHolder);
			GestureEngine.GestureResult result = scrollType == GestureEngine.GestureType.ScrollHorizontal
					? holder.scrollHorizontal(event, distance) : holder.scrollVertical(event, distance);
			if (result != GestureEngine.GestureResult.DispatchNotHandled) {
				return;
			}
			holder.endGesture(scrollType, scrollContext);
			// Searching from past the holder never returns the scroll to a receiver that let it
			// pass.
			takeScroll(scrollHolder + 1);
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent event) {
			// Each touch starts clean; a scroll left from an earlier touch is ended first.
			reset();
			downPoint = pointOf(event);
			offerTap(GestureEngine.GestureType.OnDown, downPoint);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return offerTap(GestureEngine.GestureType.SingleTapUp, pointOf(event));
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return offerTap(GestureEngine.GestureType.SingleTapUpConfirmed, pointOf(event));
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return offerTap(GestureEngine.GestureType.DoubleTap, pointOf(event));
		}

		@Override
		public void onLongPress(MotionEvent event) {
			offerTap(GestureEngine.GestureType.LongPress, pointOf(event));
		}

		@Override
		public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
			if (!scaling) {
				scroll(event, distanceX, distanceY);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent first, MotionEvent event, float velocityX, float velocityY) {
			// Only the receiver holding the scroll gets the fling; without one it is dropped.
			if (scrollHolder >= 0) {
				return scrollCandidates.get(scrollHolder).fling(velocityX, velocityY);
			}
			return false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			endScroll();
			scaling = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The focus is moved from layout to screen coordinates whatever positionFromScreen
			// says.
			getLocationOnScreen(location);
			float focusX = detector.getFocusX() + location[0];
			float focusY = detector.getFocusY() + location[1];
			if (scaleHolder != null) {
				// Once held, the pinch goes only to its holder; returning false tells the detector
				// the step was not used.
				return scaleHolder.scale(focusX, focusY, detector.getScaleFactor()) == GestureEngine.GestureResult.Handled;
			}
			Constants.Point focus = new Constants.Point(focusX, focusY);
			for (GestureEngine receiver : receivers()) {
				// The first receiver that handles a step keeps the pinch until the touch ends.
				if (receiver.isContainsGesture(focus) && receiver.scale(focusX, focusY, detector.getScaleFactor()) == GestureEngine.GestureResult.Handled) {
					scaleHolder = receiver;
					return true;
				}
			}
			return false;
		}
	}
}
