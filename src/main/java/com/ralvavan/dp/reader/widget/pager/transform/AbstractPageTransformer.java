/*
 * Base for the pager's page transitions. transformPage skips a null view, sends the page to
 * transformVertical when orientation is 1 and to transformHorizontal otherwise, then calls
 * applyFadeOverlay only when fading is enabled. Position follows ViewPager.PageTransformer: 0 is
 * the current page and ±1 is one page away. resetView returns a page to its untransformed state.
 * Subclasses set drawOrderReversed, which is only read here.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.os.Build;
import android.view.View;

public abstract class AbstractPageTransformer implements TransitionPageTransformer {

    // 0: horizontal, 1: vertical
    private int orientation = 0;
    private boolean fadeEnabled = false;

    protected boolean drawOrderReversed = false;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isFadeEnabled() {
        return fadeEnabled;
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public boolean isDrawOrderReversed() {
        return drawOrderReversed;
    }

    protected void resetView(View view) {
        view.setAlpha(1);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setRotationX(0);
        view.setRotationY(0);
        view.setRotation(0);
        view.setTranslationX(0);
        view.setTranslationY(0);
        // translationZ exists only from API 21, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setTranslationZ(0);
        }
    }

    @Override
    public void transformPage(View view, float position) {
        if (view == null) {
            return;
        }

        if (orientation == 1) {
            transformVertical(view, position);
        } else {
            transformHorizontal(view, position);
        }

        if (isFadeEnabled()) {
            applyFadeOverlay(view, position);
        }
    }

    protected abstract void transformVertical(View view, float position);

    protected abstract void transformHorizontal(View view, float position);

    protected abstract void applyFadeOverlay(View view, float position);
}
