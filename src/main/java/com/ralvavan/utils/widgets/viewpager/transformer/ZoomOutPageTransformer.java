package com.ralvavan.utils.widgets.viewpager.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade as they leave the middle of the pager.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0);
            return;
        }
        // Position 0.1 gives 0.9; from 0.15 on the scale stays at 0.85.
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // the shrunk page is moved back toward the middle by half of what it lost on each side
        float horizontalMargin = page.getWidth() * (1 - scale) / 2;
        // Toward the middle: left pages move right, right pages left.
        page.setTranslationX(position < 0 ? horizontalMargin : -horizontalMargin);
        page.setScaleX(scale);
        page.setScaleY(scale);
        // Maps scale 0.85–1 to alpha 0.5–1: scale 0.9 gives 0.5 + 0.333 × 0.5 ≈ 0.67.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
