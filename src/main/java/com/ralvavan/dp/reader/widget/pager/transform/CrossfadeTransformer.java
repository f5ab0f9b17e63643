/*
 * Holds each page within [-1, 1] in place and fades it by 1 - position. Pages outside that range,
 * or exactly at 0, are reset.
 */
package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

public class CrossfadeTransformer extends AbstractPageTransformer {

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position < -1) || (position > 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }


        // Translating by size times -position cancels the page's offset in the pager. For example,
        // position 0.25 on an 800 px page gives -200, so pages overlap and only alpha changes.
        view.setTranslationY((float) height * -position);
        if (position <= 1) {
            view.setAlpha(1 - position);
        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        if ((position < -1) || (position > 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }
        view.setTranslationX((float) width * -position);
        if (position <= 1) {
            view.setAlpha(1 - position);
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
