/*
 * Draws a bitmap backdrop with a line of white text centred on an x anchor, then plays a one-shot
 * fade: in over 750 ms, held until 1500 ms, and out until 2250 ms. Each setter recomputes the
 * layout. start() must be called before draw() shows anything, and draw() returns false once the
 * fade ends.
 */
package com.ralvavan.playerscreen.screenview.sprite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.transition.BDTransitionEasing;

public class BubbleSprite extends Sprite {
	private Bitmap bitmap;
	private RectF bounds;
	private Paint bitmapPaint;

	private String text;
	private Rect textBounds;
	private Paint textPaint;
	private float textX;
	private float textY;

	private int anchorX;

	private int maxAlpha;
	private int textMaxAlpha;

	private boolean animating;
	private long startTime;
	private long fadeInEnd;
	private long holdEnd;
	private long fadeOutEnd;
	private int easingCode;

	private Context context;

	public BubbleSprite(Context context, Bitmap iBitmap, String iText) {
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

		this.maxAlpha = 224;
		this.textMaxAlpha = 255;

		this.text = "";
		this.textX = 0;
		this.textY = 0;

		this.bitmap = null;
		this.bounds = new RectF();
		this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setAlpha(maxAlpha);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(DensityUtils.dpToPx(22));
		textPaint.setAlpha(textMaxAlpha);

		animating = false;
		easingCode = 4;
		fadeInEnd = 750;
		holdEnd = 1500;
		fadeOutEnd = 2250;

		textBounds = new Rect();
	}

	public void setText(String iText) {
		this.text = iText;
		updateLayout();
	}

	public void setBitmap(Bitmap iBitmap) {
		this.bitmap = iBitmap;
		updateLayout();
	}

	/**
	 * Only the x anchor is stored; positionX is derived from it in updateLayout, while iy is used
	 * as the top edge directly.
	 */
	public void setPosition(int ix, int iy) {
		this.anchorX = ix;
		this.positionY = iy;
		updateLayout();
	}

	/**
	 * Skipped when text is empty or the bitmap is missing or recycled, which keeps the previous
	 * size. The box is the text bounds plus a margin on both sides and 1.5 margins vertically.
	 * With a 16 px margin, text 100×30 and anchorX 200, this gives width 132, height 54 and
	 * positionX 134.
	 */
	private void updateLayout() {
		if (!TextUtils.isEmpty(text) && bitmap != null && !bitmap.isRecycled()) {
			int margin = DensityUtils.dpToPx(8);

			textPaint.getTextBounds(text, 0, text.length(), textBounds);

			width = textBounds.width() + 2 * margin;
			height = textBounds.height() + margin + margin / 2;

			positionX = anchorX - width / 2;

			// textX subtracts textBounds.left and textY places the baseline so the glyphs start
			// one margin right of positionX and one margin below positionY.
			textX = positionX - textBounds.left + margin;
			textY = margin + (positionY + textBounds.height() - textBounds.bottom);

			bounds.set(positionX, positionY, positionX + width, positionY + height);
		}
	}

	public void start() {
		animating = true;
		startTime = System.currentTimeMillis();
	}

	public boolean draw(Canvas iCanvas) {
		if (animating) {
			// Alpha follows the time elapsed since start(); past fadeOutEnd the sprite stops and
			// this frame draws nothing.
			long time = System.currentTimeMillis() - startTime;
			float factor;
			float alpha = maxAlpha;
			float textAlpha = textMaxAlpha;

			if (time <= fadeInEnd) {
				// Fade in
				factor = time / (float) (fadeInEnd);
				alpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, maxAlpha, 1f);
				textAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, textMaxAlpha, 1f);
			} else if (time <= holdEnd) {
				// Hold
			} else if (time <= fadeOutEnd) {
				// Fade out
				factor = (time - holdEnd) / (float) (fadeOutEnd - holdEnd);
				float deltaAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, maxAlpha, 1f);
				float deltaTextAlpha = BDTransitionEasing.getEquationResultforCode(easingCode, factor, 0f, textMaxAlpha, 1f);

				// Fade-out subtracts the eased amount from the maximum, so alpha falls as that
				// amount grows.
				alpha = maxAlpha - deltaAlpha;
				textAlpha = textMaxAlpha - deltaTextAlpha;
			} else {
				animating = false;
			}

			if (animating) {
				bitmapPaint.setAlpha((int) alpha);
				textPaint.setAlpha((int) textAlpha);

				iCanvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
				iCanvas.drawText(text, textX, textY, textPaint);
			}
		}

		return animating;
	}
}
