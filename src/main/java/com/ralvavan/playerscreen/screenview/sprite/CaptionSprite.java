/*
 * Draws a bitmap with centred white text and pulses both in a loop. Alpha rises from baseAlpha 64
 * toward full over 375 ms, falls back toward baseAlpha over the next 375 ms, and then the clock
 * restarts, so once started draw() always returns true. The constructor sets the bitmap before the
 * text because text placement uses the bitmap's size.
 */
package com.ralvavan.playerscreen.screenview.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ralvavan.utils.transition.BDTransitionEasing;

public class CaptionSprite extends Sprite {
	private Bitmap bitmap;
	private RectF bounds;
	private Paint bitmapPaint;

	private String text;
	private Paint textPaint;
	private float textX;
	private float textY;

	private int maxAlpha;
	private int textMaxAlpha;
	private int baseAlpha;

	private boolean animating;
	private long startTime;
	private long fadeInEnd;
	private long holdEnd;
	private long fadeOutEnd;
	private int easingCode;

	private Context context;

	public CaptionSprite(Context context, Bitmap iBitmap, String iText) {
		this.context = context;
		initialize();
		setBitmap(iBitmap);
		setText(iText);
	}

	private void initialize() {
		this.positionX = 0;
		this.positionY = 0;
		this.width = 0;
		this.height = 0;
		this.scale = 1;

		this.maxAlpha = 255;
		this.textMaxAlpha = 255;
		this.baseAlpha = 64;

		this.text = "";
		this.textX = 0;
		this.textY = 0;

		this.bitmap = null;
		this.bounds = new RectF();
		this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setAlpha(baseAlpha);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(22);
		textPaint.setAlpha(baseAlpha);

		animating = false;
		easingCode = 9;
		fadeInEnd = 375;
		holdEnd = 375;
		fadeOutEnd = 750;
	}

	public void setText(String iText) {
		this.text = iText;
		// Text is centred horizontally in the box, and textY puts the baseline half the leftover
		// height above the bottom, minus 2 px. With height 40, text size 22 and positionY 0, textY
		// = 40 - 9 - 2 = 29.
		this.textX = positionX + (width - textPaint.measureText(text)) / 2;
		this.textY = positionY + height - (height - textPaint.getTextSize()) / 2 - 2;
	}

	private void setBitmap(Bitmap iBitmap) {
		this.bitmap = iBitmap;
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		// bounds uses width and height as right and bottom; setPosition then moves it with
		// offsetTo, which keeps that size.
		this.bounds = new RectF(positionX, positionY, width, height);
	}

	public void setPosition(int iAnchorX, int iAnchorY) {
		// Centres the bitmap on the x anchor and re-runs setText so the text follows the new box.
		this.positionX = iAnchorX - width / 2;
		this.positionY = iAnchorY;
		this.bounds.offsetTo(positionX, positionY);
		setText(this.text);
	}

	public void start() {
		animating = true;
		startTime = System.currentTimeMillis();
	}

	public boolean draw(Canvas iCanvas) {
		if (animating) {
			long time = System.currentTimeMillis() - startTime;
			float factor;
			float deltaAlpha = baseAlpha;
			float deltaTextAlpha = baseAlpha;

			// With fadeInEnd and holdEnd both 375, time moves straight from fade-in into fade-out.
			if (time <= fadeInEnd) {
				// //////////////
				// Fade in //
				// //////////////
				factor = time / (float) (fadeInEnd);
				float tempAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, maxAlpha - baseAlpha, 1f);
				float tempTextAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, textMaxAlpha - baseAlpha, 1f);

				deltaAlpha = tempAlpha + baseAlpha;
				deltaTextAlpha = tempTextAlpha + baseAlpha;
			} else if (time <= holdEnd) {
				// ////////
				// Hold //
				// ////////
				deltaAlpha = maxAlpha;
				deltaTextAlpha = textMaxAlpha;
			} else if (time <= fadeOutEnd) {
				// /////////////
				// Fade out //
				// /////////////
				factor = (time - holdEnd) / (float) (fadeOutEnd - holdEnd);
				float tempAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, maxAlpha - baseAlpha, 1f);
				float tempTextAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, textMaxAlpha - baseAlpha, 1f);

				deltaAlpha = maxAlpha - tempAlpha;
				deltaTextAlpha = textMaxAlpha - tempTextAlpha;
			} else {
				// ///////////
				// Repeat //
				// ///////////
				startTime = System.currentTimeMillis();
			}

			if (animating) {
				bitmapPaint.setAlpha((int) deltaAlpha);
				textPaint.setAlpha((int) deltaTextAlpha);

				iCanvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
				iCanvas.drawText(text, textX, textY, textPaint);
			}
		}

		return animating;
	}
}
