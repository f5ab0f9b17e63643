package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.List;

/**
 * The gestures of a web view that reach the reader: the page handles its own touches and hands on
 * those it does not use, which go on to the pagers; a tap that reaches the reader runs the web
 * view's tap actions, if it has any.
 */
public class LEWebViewEventWell extends EventWellListener<LEWebView> {

	public LEWebViewEventWell(LEWebView webView) {
		super(webView);
	}

	@Override
	public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
		// Only confirmed single taps the base listener accepts; every other gesture passes on to
		// the pagers.
		if (type != GestureType.SingleTapUpConfirmed || !super.beginGesture(type, context, point)) {
			return false;
		}
		List<AveActionDescription> actions = _layoutElement.getLayoutElementDescription().getAveActions(AveActionDescription.TriggerType.Click);
		_layoutElement.performOnAveActions(actions);
		// With no tap actions the tap is not claimed and goes on.
		return !actions.isEmpty();
	}
}
