/*
 * Builds one layout element from a serialized description passed in the launching intent, scales
 * it to fit the display while keeping its proportions, centres it in a bare frame and loads it;
 * onDestroy unloads and destroys it.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementBounds;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.DeviceUtils;

/**
 * A debug screen that plays the animated image given in EXTRA_DESC alone, as large as the screen
 * allows.
 */
public class AnimatedImageViewTest extends Activity {

	public static final String EXTRA_DESC = "extra_desc";

	private LayoutElement<?> layoutElement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		LayoutElementDescription description = (LayoutElementDescription) getIntent().getSerializableExtra(EXTRA_DESC);
		// Without the extra the screen stays an empty frame and layoutElement stays null, which
		// onDestroy checks.
		if (description != null) {
			layoutElement = LayoutElementFactory.getLayoutElement(description, this);
			Point screen = DeviceUtils.getDisplaySize(this);
			// The smaller ratio fits the whole original page: a screen twice the page's width but
			// three times its height gets scale 2, leaving room above and below.
			double scale = Math.min(screen.x / description.getOriginalPageSize().width, screen.y / description.getOriginalPageSize().height);
			layoutElement.setBounds(LayoutElementBounds.computeBounds(description, screen, scale));
			((FrameLayout.LayoutParams) layoutElement.getLayoutParams()).gravity = Gravity.CENTER;
			root.addView(layoutElement);
			layoutElement.loadManually();
		}
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		if (layoutElement != null) {
			// Unloaded before it is destroyed, the same order LayoutContainer.destroy uses.
			layoutElement.unload();
			layoutElement.destroy();
		}
		super.onDestroy();
	}
}
