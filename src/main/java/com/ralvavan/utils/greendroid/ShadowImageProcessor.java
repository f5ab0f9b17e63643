package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Puts the image on a blurred shadow that shows on every side.
 */
public class ShadowImageProcessor implements ImageProcessor {

    protected int _shadowSize;
    protected int _shadowColor;

    public void setShadowSize(int shadowSize) {
        _shadowSize = shadowSize;
    }

    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        // The image sits inside margins of the size on every side, with the shadow right under it
        // blurring into them. For example, a 100x100 image with size 5 gives a 110x110 result.
        return drawWithShadow(bitmap, _shadowSize, _shadowSize, _shadowSize * 2, _shadowSize * 2, _shadowSize, _shadowSize);
    }

    /**
     * @return a bitmap of the given size, with the image at (imageX, imageY) and its shadow moved
     * by (shadowDx, shadowDy) behind it
     */
    protected Bitmap drawWithShadow(Bitmap bitmap, int imageX, int imageY, int extraWidth, int extraHeight, int shadowDx, int shadowDy) {
        // A new ARGB bitmap is made on each call, and the given bitmap is not changed.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + extraWidth, bitmap.getHeight() + extraHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // A size of zero or less draws no shadow.
        if (_shadowSize > 0) {
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(_shadowColor);
            shadowPaint.setMaskFilter(new BlurMaskFilter(_shadowSize, BlurMaskFilter.Blur.NORMAL));
            canvas.drawRect(shadowDx, shadowDy, shadowDx + bitmap.getWidth(), shadowDy + bitmap.getHeight(), shadowPaint);
        }
        canvas.drawBitmap(bitmap, imageX, imageY, null);
        return result;
    }
}
