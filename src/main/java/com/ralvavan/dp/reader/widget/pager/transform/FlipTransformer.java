/*
 * Flips pages in place. Each page within half a page of centre is pinned with a translation and
 * rotated by 180 times position degrees, and farther pages are hidden with alpha 0. Pages at ±1 or
 * beyond, or at 0, are reset. The constructor sets drawOrderReversed.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

public class FlipTransformer extends AbstractPageTransformer {

    public FlipTransformer() {
        drawOrderReversed = true;
    }

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
        // Hiding beyond ±0.5 leaves one visible page at each moment. For example, position 0.25 is
        // fully opaque and turned 45 degrees.
        if (position <= -0.5f) {
            view.setAlpha(0);
        } else if (position <= .5f) {
            view.setTranslationY((float) height * -position);
            view.setRotationX(180 * -position);
            view.setAlpha(1);
        } else {
            view.setAlpha(0);
        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
        if (position <= -0.5f) {
            view.setAlpha(0);
        } else if (position <= .5f) {
            view.setAlpha(1);
            view.setTranslationX((float) width * -position);
            // Horizontal rotates about Y with +position, while vertical rotates about X with
            // -position.
            view.setRotationY(180 * position);
        } else {
            view.setAlpha(0);
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
