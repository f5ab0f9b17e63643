package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

/**
 * The left page is pinned while the right page rotates in with the pager's offset.
 */
public class PageCurlReverseTransformer extends AbstractPageTransformer {

    public PageCurlReverseTransformer() {
        drawOrderReversed = true;
    }

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        if (position <= 0) {
            // Page to the left (the lower page on the stack).

            view.setTranslationY((float) height * -position);
            view.setRotationX(0);

        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).

            view.setRotationX(-90 * (position));

        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        if (position <= 0) {
            // Page to the left (the lower page on the stack).

            view.setRotationY(0);
            view.setTranslationX((float) width * -position);


        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).
            view.setRotationY(90 * (position));
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
