package com.ralvavan.framework.utils.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawing shortcuts with integer coordinates.
 */
public class CanvasUtils {

    public static void drawRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draws the text with its top (not its baseline) at y.
     */
    public static void drawText(Canvas canvas, String text, int x, int y, Paint paint) {
        // Ascent is negative, so subtracting it lowers the baseline: ascent -20 with y 10 draws
        // the baseline at 30.
        canvas.drawText(text, x, y - paint.ascent(), paint);
    }
}
