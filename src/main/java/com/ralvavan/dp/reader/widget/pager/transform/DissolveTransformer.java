/*
 * Dissolves between pages held in place for positions strictly inside (-1, 1), and resets pages at
 * ±1 or beyond and at exactly 0. On API 21 and later, the outgoing page (position below 0) is
 * raised to Z 1 and fades by 1 + position over an opaque incoming page. Older versions have no Z,
 * so the outgoing page stays opaque and the incoming page fades by 1 - position instead.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.os.Build;
import android.view.View;

public class DissolveTransformer extends AbstractPageTransformer {

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
        view.setTranslationY((float) height * -position);
        if (position < 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Position -0.3 gives alpha 0.7, drawn above the neighbour.
                view.setAlpha(1.0f + position);
                view.setTranslationZ(1);
            } else {
                view.setAlpha(1.0f);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The incoming page goes back to Z 0 and full opacity, so the fading page above it
                // shows through.
                view.setTranslationZ(0);
                view.setAlpha(1.0f);
            } else {
                // Position 0.3 gives alpha 0.7, and the page turns fully opaque as it reaches 0.
                view.setAlpha(1.0f - position);
            }
        }
    }

    /**
     * Same as the vertical case on the X axis, using width.
     */
    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
        view.setTranslationX((float) width * -position);
        if (position < 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setAlpha(1.0f + position);
                view.setTranslationZ(1);
            } else {
                view.setAlpha(1.0f);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setTranslationZ(0);
                view.setAlpha(1.0f);
            } else {
                view.setAlpha(1.0f - position);
            }
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
