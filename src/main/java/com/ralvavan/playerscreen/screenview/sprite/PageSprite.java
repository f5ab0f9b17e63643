package com.ralvavan.playerscreen.screenview.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

/**
 * Implements the transforms common to a page sprite such as panning, zooming and adjusting alpha values.
 * 
 */
public class PageSprite extends Sprite {

	private Bitmap bitmap;
	private Paint paint;
	Matrix transformMatrix = new Matrix();
	Matrix tempMatrix = new Matrix();

	// zoom factor applied after positioning
	private float scaleFactor;

	// Focus point of the last zoom
	private Point focusPoint;

	/**
	 * 
	 * @param bitmapInit
	 *            - the bitmap to draw.
	 */
	public PageSprite(Bitmap bitmapInit) {

		bitmap = bitmapInit;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		positionX = 0;
		positionY = 0;
		width = bitmapInit.getWidth();
		height = bitmapInit.getHeight();
		scale = 1f;
		scaleFactor = 1.0f;
		focusPoint = new Point(0, 0);
		enableFiltering();
	}

	/**
	 * 
	 * @param alpha
	 *            0-255 where 0 is transparent, 255 opaque.
	 */
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	/**
	 * enables bitmap filtering
	 */
	public void enableFiltering() {
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	/**
	 * disables bitmap filtering
	 */
	public void disableFiltering() {
		paint.setFilterBitmap(false);
		paint.setDither(false);
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void draw(Canvas canvas) {

		// start with identity
		transformMatrix.reset();
		// Order matters: bitmap scale, then position, then zoom, so the zoom also scales the
		// offset. Example: position 100 with zoom 2 draws at 200.
		transformMatrix.setScale(scale, scale);
		transformMatrix.postTranslate(positionX, positionY);
		transformMatrix.postScale(scaleFactor, scaleFactor);

		if (bitmap != null) {

			canvas.drawBitmap(bitmap, transformMatrix, paint);
		}
	}

	/**
	 * Returns the point of the page nearest to the passed screen point (at zoom 1), and logs it.
	 */
	public Point convertScreenToPage(Point pointScreen) {

		Point pointReturn = new Point();

		// Clamps to one pixel inside the scaled page.
		pointReturn.x = (int) (positionX + (pointScreen.x - positionX));
		pointReturn.y = (int) (positionY + (pointScreen.y - positionY));
		Log.e("PageSprite", "xy : " + positionX + "," + positionY);
		if (pointReturn.x <= positionX)
			pointReturn.x = (int) positionX + 1;
		if (pointReturn.x >= positionX + (width * scale))
			pointReturn.x = (int) (positionX + (width * scale) - 1);
		if (pointReturn.y <= positionY)
			pointReturn.y = (int) positionY + 1;
		if (pointReturn.y >= positionY + (height * scale))
			pointReturn.y = (int) (positionY + (height * scale)) - 1;

		Log.e("PageSprite", "convertPointScreenToPage : " + pointReturn.x + "," + pointReturn.y);
		return pointReturn;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// Adds to the zoom factor and stores the focus point
	public void zoomBy(float factor, Point focus) {
		// Additive: two calls with 0.5 turn a factor of 1.0 into 2.0. The focus point is stored
		// but not used when drawing.
		scaleFactor += factor;
		focusPoint = focus;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void reset() {
		scaleFactor = 1.0f;
		focusPoint = new Point(0, 0);
	}
}
