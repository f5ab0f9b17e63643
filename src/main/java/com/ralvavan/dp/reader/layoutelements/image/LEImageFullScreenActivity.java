/*
 * Builds the screen in code. A frame coloured by the extra bckColor, black when it is absent,
 * holds an EventWellLayout whose only well and child is a PanZoomImageViewEventWell, so gestures
 * go straight to the image. A caption strip is laid over the bottom when a caption is given.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.EventWellLayout;

/**
 * An image element's picture alone on the screen, panned and zoomed, with its caption: the
 * extras "ImagePath", "ImageCaption" and "bckColor".
 */
public class LEImageFullScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(getIntent().getIntExtra("bckColor", Color.BLACK));
		PanZoomImageViewEventWell imageView = new PanZoomImageViewEventWell(this);
		String path = getIntent().getStringExtra("ImagePath");
		// Without a path the view shows nothing. decodeFile gives null for a file it cannot read,
		// which also leaves the view empty.
		if (path != null) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}
		EventWellLayout eventWell = EventWellLayout.create(this);
		eventWell.addWell(imageView);
		eventWell.addView(imageView);
		root.addView(eventWell);
		String caption = getIntent().getStringExtra("ImageCaption");
		// An absent or empty caption adds no strip. The strip is added after the event well, so it
		// draws above the image.
		if (!TextUtils.isEmpty(caption)) {
			TextView captionView = new TextView(this);
			captionView.setText(caption);
			captionView.setTextColor(Color.WHITE);
			captionView.setBackgroundColor(Color.argb(150, 50, 50, 50));
			captionView.setGravity(Gravity.CENTER);
			root.addView(captionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		setContentView(root);
	}
}
