/*
 * Routes the gestures of an image element. A confirmed single tap gathers and runs the element's
 * actions. Other gestures go first to the element's pan-zoom well, which is the zooming one or
 * else the one that pans without zooming. A double tap that well refuses opens the element full
 * screen. Scrolls, pinches and the scroll test are forwarded to that well, and fall back to the
 * base answers when the element has neither well.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * The gestures of an image element: a tap runs its tap actions; an image that pans and zooms
 * takes the scrolls and pinches it can follow, and its double taps; a double tap on another image
 * opens it full screen.
 */
public class ImageEventWellListener extends EventWellListener<LEImage> {

	public ImageEventWellListener(LEImage image) {
		super(image);
	}

	private GestureEngine panZoom() {
		GestureEngine panZoom = _layoutElement.getPanZoomImageViewEventWell();
		return panZoom != null ? panZoom : _layoutElement.getPanCannotZoomImageViewEventWell();
	}

	@Override
	public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
		// The base check rejects an element that is hidden, blocked or missed by the point, so
		// none of the routing below runs for it.
		if (!super.beginGesture(type, context, point)) {
			return false;
		}
		if (type == GestureType.SingleTapUpConfirmed) {
			List<AveActionDescription> actions = new ArrayList<AveActionDescription>(_layoutElement.getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click));
			// The click actions are copied into a new list, so adding to it leaves the
			// description's list untouched. Tap actions join only while their remaining count is
			// non-zero, and the element is told each time they run.
			if (_layoutElement.getNumberOfTimesOnTapActionsShouldBeExecuted() != 0) {
				actions.addAll(_layoutElement.getOnTapActions());
				_layoutElement.onTapActionExecuted();
			}
			_layoutElement.performOnAveActions(actions);
			// The tap counts as taken only when there was at least one action to run.
			return !actions.isEmpty();
		}
		if (panZoom() != null && panZoom().beginGesture(type, context, point)) {
			return true;
		}
		if (type == GestureType.DoubleTap) {
			_layoutElement.startFullscreen();
			return true;
		}
		return false;
	}

	@Override
	public boolean isHandledScroll(GestureType type, GestureContext context) {
		return panZoom() != null && panZoom().isHandledScroll(type, context);
	}

	@Override
	public GestureResult scale(float x, float y, float factor) {
		return panZoom() != null ? panZoom().scale(x, y, factor) : GestureResult.NotHandled;
	}

	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		return panZoom() != null ? panZoom().scrollHorizontal(event, distance) : GestureResult.DispatchNotHandled;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		return panZoom() != null ? panZoom().scrollVertical(event, distance) : GestureResult.DispatchNotHandled;
	}
}
