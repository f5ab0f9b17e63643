package com.ralvavan.framework.utils.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ralvavan.framework.utils.FrameworkInitializer;

/**
 * Conversions between density-independent pixels and pixels of this screen (the application's
 * once FrameworkInitializer has run, else the system's).
 */
public class DensityUtils {

    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel: at density 2.75, 10 dp is 27.5 and becomes 28 px.
        return Math.round(dp * getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / getDisplayMetrics().density);
    }

    private static DisplayMetrics getDisplayMetrics() {
        Context context = FrameworkInitializer.getContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
