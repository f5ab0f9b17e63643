/*
 * Lets the user cut a rectangle out of a snapshot of the reader's current page. start keeps the
 * reader view in a static weak reference and launches the activity. onCreate draws that view into
 * a bitmap of the same size and shows it fitted on screen. A RegionView on top turns drags into a
 * region in bitmap pixels. clip crops that region, moves it into screen coordinates to find the
 * element under its centre, closes the activity and passes the crop to the reader.
 */
package com.ralvavan.dp.reader.engine.clipping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The clipping tool: the page shown by the reader, on which a drag marks a region. The clip button
 * cuts that region out of the page and hands it back to the reader for the element of the page
 * under its middle, which takes it as its picture.
 */
public class ClippingToolActivity extends Activity {

	public static final String EXTRA_CROP_RECT = "cropRect";

	/**
	 * Carries the reader across the launch, because an Intent cannot hold a view. It is weak, so
	 * it does not keep the reader alive; if the reader is gone, onCreate draws no page and clip
	 * does nothing. Each call to start replaces it.
	 */
	private static WeakReference<ReaderView> readerViewReference = new WeakReference<ReaderView>(null);

	private Bitmap page;
	private ImageView pageView;
	/** The region marked, in the pixels of the page. */
	private final Rect region = new Rect();

	/**
	 * Opens the tool on the page the reader shows.
	 *
	 * @param cropRect the region first offered, in the reader's pixels, or null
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
		pageView = new ImageView(this);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		ReaderView readerView = readerViewReference.get();
		if (readerView != null && readerView.getWidth() > 0 && readerView.getHeight() > 0) {
			// The bitmap has exactly the reader's width and height, so bitmap pixels and
			// reader-view pixels share one coordinate space. That is why the offered cropRect can
			// be used as the region without conversion.
			page = Bitmap.createBitmap(readerView.getWidth(), readerView.getHeight(), Bitmap.Config.ARGB_8888);
			readerView.draw(new Canvas(page));
			pageView.setImageBitmap(page);
		}
		Rect cropRect = getIntent().getParcelableExtra(EXTRA_CROP_RECT);
		if (cropRect != null) {
			region.set(cropRect);
		}
		FrameLayout pageFrame = new FrameLayout(this);
		pageFrame.addView(pageView);
		pageFrame.addView(new RegionView(this));
		Button clipButton = new Button(this);
		clipButton.setText(R.string.afdpreader_clipping_clip);
		clipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clip();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(pageFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(clipButton);
		setContentView(root);
	}

	/** Cuts the region out of the page and hands it to the reader, then closes. */
	private void clip() {
		ReaderView readerView = readerViewReference.get();
		// intersect clamps the region to the page and returns false when they do not overlap.
		// isEmpty then drops a zero-width or zero-height result, such as a tap without a drag. On
		// a 1080x1920 page, (-10,100,300,2000) becomes (0,100,300,1920).
		if (page == null || readerView == null || !region.intersect(0, 0, page.getWidth(), page.getHeight()) || region.isEmpty()) {
			return;
		}
		Bitmap clipped = Bitmap.createBitmap(page, region.left, region.top, region.width(), region.height());
		int[] location = new int[2];
		readerView.getLocationOnScreen(location);
		// Adding the reader's screen position gives screen coordinates, the same space in which
		// elementAt compares each element's bounds.
		Rect onScreen = new Rect(region);
		onScreen.offset(location[0], location[1]);
		LayoutElement<?> element = elementAt(readerView, onScreen.centerX(), onScreen.centerY());
		// The activity closes even when no element lies under the region's centre, and the crop is
		// then dropped.
		finish();
		if (element != null) {
			readerView.onClippedImageReady(onScreen, element.getLayoutElementDescription().getID(), clipped, null);
		}
	}

	/** The topmost element of the reader's page at that point of the screen, or null. */
	private static LayoutElement<?> elementAt(ReaderView readerView, int x, int y) {
		List<LayoutElement> elements = readerView.getCurrentLayoutContainer().getLayoutElements();
		int[] location = new int[2];
		// Walks from the last element to the first, so where elements overlap the later one is
		// taken as the one on top. Elements that are not shown are passed over.
		for (int i = elements.size() - 1; i >= 0; i--) {
			LayoutElement<?> element = elements.get(i);
			element.getLocationOnScreen(location);
			if (element.isShown() && new Rect(location[0], location[1], location[0] + element.getWidth(), location[1] + element.getHeight()).contains(x, y)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Shows the region over the page, the rest dimmed; a drag marks a new one.
	 */
	private class RegionView extends View {

		private final Paint dim = new Paint();
		private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float[] start = new float[2];

		RegionView(Context context) {
			super(context);
			dim.setColor(Color.argb(120, 0, 0, 0));
			border.setColor(Color.WHITE);
			border.setStyle(Paint.Style.STROKE);
			border.setStrokeWidth(3);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float[] point = new float[] {event.getX(), event.getY()};
			Matrix toPage = new Matrix();
			// Both views fill the same frame, so the image matrix maps bitmap pixels to this
			// view's pixels, and its inverse brings the touch back into page pixels.
			pageView.getImageMatrix().invert(toPage);
			toPage.mapPoints(point);
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				start[0] = point[0];
				start[1] = point[1];
			}
			// Every event, including moves and the final up, rebuilds the region from the down
			// point to the current point, ordered so left <= right and top <= bottom. A down at
			// (50,80) followed by a move to (20,120) gives (20,80,50,120).
			region.set(Math.round(Math.min(start[0], point[0])), Math.round(Math.min(start[1], point[1])),
					Math.round(Math.max(start[0], point[0])), Math.round(Math.max(start[1], point[1])));
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The region is mapped back into view pixels, the strips above, below, left and right
			// of it are dimmed, and the region is outlined. With an empty region at (0,0), the top
			// strip has no height and the bottom strip covers the whole view.
			RectF shown = new RectF(region);
			pageView.getImageMatrix().mapRect(shown);
			canvas.drawRect(0, 0, getWidth(), shown.top, dim);
			canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), dim);
			canvas.drawRect(0, shown.top, shown.left, shown.bottom, dim);
			canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, dim);
			canvas.drawRect(shown, border);
		}
	}
}
