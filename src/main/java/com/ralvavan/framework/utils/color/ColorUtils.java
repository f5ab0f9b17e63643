package com.ralvavan.framework.utils.color;

import android.graphics.Color;

/**
 * Colour arithmetic on ARGB ints.
 */
public class ColorUtils {

    /** Hues of the debug colours, in the order nextColor gives them. */
    private static final float[] DEBUG_HUES = {0f, 120f, 240f, 60f, 180f, 300f, 30f, 210f};
    /**
     * Index into DEBUG_HUES of the next debug colour. Only the synchronized nextColor changes it,
     * and it wraps to 0 after the last hue.
     */
    private static int sNextColorIndex = 0;

    /**
     * @return true when the colour is light enough for dark text
     */
    public static boolean isLight(int color) {
        // The weights sum to 1, so luminance runs from 0 to 1 and alpha plays no part; pure green
        // gives 0.587 and counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /**
     * @return opaque black on a light colour, opaque white on a dark one
     */
    public static int contrastColor(int color) {
        return isLight(color) ? Color.BLACK : Color.WHITE;
    }

    /**
     * The same hue made vivid: saturation and brightness raised to at least 0.6 and 0.75, alpha
     * kept; greys stay grey.
     */
    public static int getVibrantColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Colours at 0.05 saturation or below keep it, so greys and near-greys are not turned into
        // a strong hue.
        if (hsv[1] > 0.05f) {
            hsv[1] = Math.max(hsv[1], 0.6f);
        }
        hsv[2] = Math.max(hsv[2], 0.75f);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * @return the colour with its alpha multiplied by factor
     */
    public static int adjustAlpha(int color, float factor) {
        // Capped so a factor above 1 stays within a byte: alpha 200 with factor 1.5 gives 300,
        // kept as 255.
        int alpha = Math.min(255, Math.round(Color.alpha(color) * factor));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * @return the colour with its alpha replaced by alpha, read as an unsigned byte
     */
    public static int applyAlpha(int color, byte alpha) {
        // The mask reads the byte unsigned: (byte) -1 becomes alpha 255.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * @return the colour with red, green and blue multiplied by factor (darker below 1, lighter
     * above, each capped at 255), alpha kept
     */
    public static int adjustColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)),
                Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * @return an opaque debug colour whose hue differs from the last few ones given
     */
    public static synchronized int nextColor() {
        float hue = DEBUG_HUES[sNextColorIndex];
        sNextColorIndex = (sNextColorIndex + 1) % DEBUG_HUES.length;
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }
}
