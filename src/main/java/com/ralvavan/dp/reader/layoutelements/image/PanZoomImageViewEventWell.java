/*
 * Shows a drawable through two matrices. baseMatrix fits and centres the picture whenever the
 * drawable or the view size changes. imageMatrix starts from baseMatrix and collects every pinch,
 * double tap and scroll. After each change apply pulls the picture back so it covers the view, or
 * is centred along an axis where it is smaller. zoom is measured against the base fit and stays
 * between 1 and maxZoom. Scrolls are taken only while the picture extends past the view on the
 * side they reveal, and are passed on otherwise. baseScale and maxZoom are what
 * PanNoZoomImageViewEventWell changes.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.Constants;

/**
 * An image that a pinch zooms (up to four times) and a scroll pans; a double tap zooms in or back
 * out. A scroll that the image cannot follow any further is let through.
 */
public class PanZoomImageViewEventWell extends ImageView implements GestureEngine {

	private static final float MAX_ZOOM = 4f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix imageMatrix = new Matrix();
	private final int[] location = new int[2];
	private float zoom = 1f;

	public PanZoomImageViewEventWell(Context context) {
		super(context);
	}

	/** The scale at which the picture is shown before any zoom: fitted in the view. */
	protected float baseScale(float viewWidth, float viewHeight, float pictureWidth, float pictureHeight) {
		return Math.min(viewWidth / pictureWidth, viewHeight / pictureHeight);
	}

	protected float maxZoom() {
		return MAX_ZOOM;
	}

	/** Back to the whole picture. */
	public void resetPanZoom() {
		zoom = 1f;
		Drawable drawable = getDrawable();
		// With no picture, or before layout, there is nothing to fit, but zoom is still reset.
		// Example: a 1000x500 picture in a 500x500 view gets scale 0.5, shows at 500x250 and is
		// moved 125 down to be centred.
		if (drawable == null || getWidth() <= 0 || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		float scale = baseScale(getWidth(), getHeight(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		baseMatrix.setScale(scale, scale);
		baseMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		imageMatrix.set(baseMatrix);
		apply();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetPanZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetPanZoom();
	}

	/**
	 * Maps the drawable's own bounds through imageMatrix to find where it lies in view pixels.
	 * Callers check that a drawable is set before coming here.
	 */
	private RectF pictureOnView() {
		Drawable drawable = getDrawable();
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		imageMatrix.mapRect(rect);
		return rect;
	}

	/** Keeps the picture over the view, or centred where it is smaller. */
	private void apply() {
		RectF rect = pictureOnView();
		// For each axis: a picture narrower than the view is centred. A wider one whose left edge
		// has moved inside the view (left 30) is shifted by -30. One whose right edge ends before
		// the view's edge is pushed right. Otherwise it stays where it is.
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
				: rect.left > 0 ? -rect.left : rect.right < getWidth() ? getWidth() - rect.right : 0;
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
				: rect.top > 0 ? -rect.top : rect.bottom < getHeight() ? getHeight() - rect.bottom : 0;
		imageMatrix.postTranslate(dx, dy);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(imageMatrix);
	}

	/** True when the picture goes on past the view on that side. */
	private boolean canPan(GestureContext context) {
		if (getDrawable() == null) {
			return false;
		}
		RectF rect = pictureOnView();
		switch (context) {
			case Left:
				// Left asks whether picture lies beyond the right edge, which a positive
				// horizontal distance brings into view. The half-pixel margin absorbs rounding, so
				// a picture that exactly fits is not treated as pannable.
				return rect.right > getWidth() + 0.5f;
			case Right:
				return rect.left < -0.5f;
			case Top:
				return rect.bottom > getHeight() + 0.5f;
			case Bottom:
				return rect.top < -0.5f;
			default:
				return false;
		}
	}

	@Override
	public boolean isContainsGesture(Constants.Point point) {
		getLocationOnScreen(location);
		return point != null && isShown() && point.x >= location[0] && point.x < location[0] + getWidth()
				&& point.y >= location[1] && point.y < location[1] + getHeight();
	}

	@Override
	public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
		if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
			// A scroll is claimed only when there is picture left to reveal in that direction.
			// Otherwise the gesture is left to the other listeners.
			return canPan(context);
		}
		if (type == GestureType.DoubleTap && getDrawable() != null && maxZoom() > 1) {
			getLocationOnScreen(location);
			// Double tap toggles the zoom. When zoomed in, the factor is 1/zoom, so zoom 3 becomes
			// 1; otherwise it is 2, which doubles the zoom. The point is made relative to the view
			// so the zoom centres on the tap.
			zoomBy((zoom > 1 ? 1 : 2) / zoom, (float) point.x - location[0], (float) point.y - location[1]);
			return true;
		}
		return false;
	}

	@Override
	public boolean endGesture(GestureType type, GestureContext context) {
		return false;
	}

	@Override
	public boolean isHandledScroll(GestureType type, GestureContext context) {
		return canPan(context);
	}

	private void zoomBy(float factor, float x, float y) {
		// The requested zoom is clamped to 1..maxZoom, and the matrix is scaled only by the ratio
		// actually reached. For example, zoom 3 with a pinch factor of 2 asks for 6, is clamped to
		// 4 and scales by 4/3 about the point.
		float newZoom = Math.max(1f, Math.min(maxZoom(), zoom * factor));
		imageMatrix.postScale(newZoom / zoom, newZoom / zoom, x, y);
		zoom = newZoom;
		apply();
	}

	@Override
	public GestureResult scale(float x, float y, float factor) {
		if (getDrawable() == null || maxZoom() <= 1) {
			return GestureResult.NotHandled;
		}
		getLocationOnScreen(location);
		// The pinch centre arrives in screen coordinates and is turned into view coordinates
		// before zooming.
		zoomBy(factor, x - location[0], y - location[1]);
		return GestureResult.Handled;
	}

	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		if (!canPan(distance > 0 ? GestureContext.Left : GestureContext.Right)) {
			return GestureResult.DispatchNotHandled;
		}
		// A positive distance moves the picture left. apply then stops it at the view's edge, so a
		// long scroll cannot open a gap.
		imageMatrix.postTranslate(-distance, 0);
		apply();
		return GestureResult.Handled;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		if (!canPan(distance > 0 ? GestureContext.Top : GestureContext.Bottom)) {
			return GestureResult.DispatchNotHandled;
		}
		imageMatrix.postTranslate(0, -distance);
		apply();
		return GestureResult.Handled;
	}

	@Override
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}
}
