package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

/**
 * The left page slides normally while the right page is pinned, so the next page appears fixed
 * underneath.
 */
public class MoveInTransformer extends AbstractPageTransformer {

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        if ((position <= -1) || (position >= 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        if (position <= 0) {
            // Page to the left (the lower page on the stack).

            view.setAlpha(1);
            view.setTranslationY((float) height * -position);


        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).

            view.setAlpha(1);
            // Zero translation lets the pager's own offset move the right page.
            view.setTranslationY(0);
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
            resetView(view);
            // Reset first so earlier alpha or rotation on this page is cleared before pinning it.
            view.setTranslationX((float) width * -position);
        } else if (position <= 1) {
            // Page to the right (the upper page on the stack).
            view.setAlpha(1);
            view.setTranslationX(0);
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
        // Fades the incoming right page in; example: at 0.3 alpha is 0.7.
        if (position > 0. && position < 1) {
            view.setAlpha((1 - position));
        } else {
            view.setAlpha(1);
        }
    }
}
