package com.ralvavan.dp.reader.engine.clipping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.ReaderView;

import java.lang.ref.WeakReference;

/**
 * The clipping tool: the page shown by the reader, from which a region is clipped.
 */
public class ClippingToolActivity extends Activity {

	public static final String EXTRA_CROP_RECT = "cropRect";

	private static WeakReference<ReaderView> readerViewReference = new WeakReference<ReaderView>(null);

	/**
	 * Opens the tool on the page the reader shows.
	 *
	 * @param cropRect the region first offered, or null
	 */
	public static void start(Context context, ReaderView readerView, Rect cropRect) {
		readerViewReference = new WeakReference<ReaderView>(readerView);
		Intent intent = new Intent(context, ClippingToolActivity.class);
		intent.putExtra(EXTRA_CROP_RECT, cropRect);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView pageView = new ImageView(this);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ReaderView readerView = readerViewReference.get();
		if (readerView != null && readerView.getWidth() > 0 && readerView.getHeight() > 0) {
			Bitmap page = Bitmap.createBitmap(readerView.getWidth(), readerView.getHeight(), Bitmap.Config.ARGB_8888);
			readerView.draw(new Canvas(page));
			pageView.setImageBitmap(page);
		}
		setContentView(pageView);
	}
}
