/*
 * Wraps a drawable and draws it turned by a fixed angle about the centre of this drawable's
 * bounds. Bounds, alpha, colour filter, intrinsic size and opacity are passed straight to the
 * wrapped drawable.
 */
package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable rotated by a fixed angle around its centre.
 */
public class RotatedDrawable extends Drawable {

    private final Drawable _drawable;
    private final float _degrees;

    public RotatedDrawable(Drawable drawable, float degrees) {
        _drawable = drawable;
        _degrees = degrees;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        // Pivots on the exact centre of the bounds. The save and restore around this keep the
        // rotation from affecting later drawing on the canvas.
        canvas.rotate(_degrees, bounds.exactCenterX(), bounds.exactCenterY());
        _drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The wrapped drawable takes the same unrotated bounds; only the canvas is rotated, in
        // draw.
        _drawable.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        // Reports the wrapped drawable's own size, not the size of the rotated box.
        return _drawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return _drawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        _drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return _drawable.getOpacity();
    }
}
