package com.ralvavan.dp.reader.layoutelements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;

/**
 * Shows one layout element alone, as large as the screen allows, from the description in the
 * extra "leDescription" (its state injected); closing it hands the element's state back.
 */
public class FullscreenLEActivity extends Activity {

	/**
	 * Asked by a layout element to be shown full screen, with its own activity and animation or
	 * with this one.
	 */
	public interface FullscreenRequestListener {

		void onAnimatedFullscreenRequested(LayoutElement<?> layoutElement, Intent intent, int previewSize, int transitionDuration);

		void onFullscreenRequested(LayoutElement<?> layoutElement);
	}

	public interface OnFullscreenClosedListener {

		void onFullscreenClosed(LayoutElementState state);
	}

	private LayoutElement<?> layoutElement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutElementDescription description = (LayoutElementDescription) getIntent().getSerializableExtra("leDescription");
		FrameLayout root = new FrameLayout(this);
		if (description != null) {
			layoutElement = LayoutElementFactory.getLayoutElement(description, this);
			layoutElement.setInFullscreen(true);
			Point screen = DeviceUtils.getDisplaySize(this);
			double scale = Math.min(screen.x / description.getOriginalPageSize().width, screen.y / description.getOriginalPageSize().height);
			layoutElement.setBounds(LayoutElementBounds.computeBounds(description, screen, scale));
			((FrameLayout.LayoutParams) layoutElement.getLayoutParams()).gravity = Gravity.CENTER;
			EventWellLayout eventWell = EventWellLayout.create(this);
			eventWell.addEventWellListener(layoutElement.getEventWellListener());
			eventWell.addView(layoutElement);
			root.addView(eventWell);
			layoutElement.loadManually();
		}
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		if (layoutElement != null) {
			final LayoutElementState state = layoutElement.saveInstanceState();
			layoutElement.unload();
			layoutElement.destroy();
			// Only a screen that closes hands the state back; a turned one is created again
			if (!isChangingConfigurations()) {
				DispatchListenersManager.getInstance().perform(new DispatchEvent<OnFullscreenClosedListener>(OnFullscreenClosedListener.class) {
					@Override
					public void dispatch(OnFullscreenClosedListener listener) {
						listener.onFullscreenClosed(state);
					}
				});
			}
		}
		super.onDestroy();
	}
}
