package com.ralvavan.framework.utils.graphics;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Coloured copies of drawable resources.
 */
public class DrawableTinter {

    /**
     * A new drawable of the resource whose pixels take the colour and keep their alpha; other uses
     * of the resource keep their colours.
     */
    public static Drawable tintDrawable(Context context, int color, int resId) {
        // mutate gives this drawable its own state, so the filter does not reach other drawables
        // of the same resource.
        Drawable drawable = context.getResources().getDrawable(resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }
}
