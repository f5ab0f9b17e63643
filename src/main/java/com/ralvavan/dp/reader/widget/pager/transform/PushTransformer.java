/*
 * Leaves page geometry to the pager's scrolling. The horizontal hook resets pages at ±1 or beyond
 * and at 0, and the vertical hook only sets alpha 1 at 0. With fade enabled, pages dim with
 * distance down to minAlpha.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

public class PushTransformer extends AbstractPageTransformer {

    protected static float minAlpha = 0.5f;

    @Override
    protected void transformVertical(View view, float position) {
        if ((double) position == 0) {
            view.setAlpha(1);
            return;
        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {

        if ((double) position == 0 || (position <= -1) || (position >= 1)) {
            view.setAlpha(1);
            return;
        }

        // Position 0.3 gives 0.7, and position 0.8 gives 0.2, raised to the floor of 0.5.
        float alpha = Math.max((1 - Math.abs(position)), minAlpha);

        view.setAlpha(alpha);
    }
}
