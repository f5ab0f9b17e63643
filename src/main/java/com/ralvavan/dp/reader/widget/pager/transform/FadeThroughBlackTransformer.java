package com.ralvavan.dp.reader.widget.pager.transform;

import android.view.View;

/**
 * Pins pages and passes through black by fading each page out over half the swipe.
 */
public class FadeThroughBlackTransformer extends AbstractPageTransformer {

    /**
     * With strength 2 a page is invisible by position 0.5; example: at -0.25 alpha is 0.5, at 0.75
     * it would be -0.5, drawn as transparent.
     */
    private static float fadeStrength = 2;

    @Override
    protected void transformVertical(View view, float position) {
        int height = view.getHeight();

        // Check if the current view is outside the screen, or if there is no movement (position == 0).
        if ((position < -1) || (position > 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        // Vertical shift of the page, based on its position (swipe) and the height of the current view/screen.
        view.setTranslationY((float) height * -position);

        if (position <= 0) {
            // Apply a fade on the left (lower) page, to fade to black.
            view.setAlpha(fadeStrength * position + 1);
        } else if (position <= 1) {
            // Apply a fade on the right (upper) page, to fade from black.
            view.setAlpha(1 - (position * fadeStrength));
        }
    }

    @Override
    protected void transformHorizontal(View view, float position) {
        int width = view.getWidth();

        // Check if the current view is outside the screen, or if there is no movement (position == 0).
        if ((position < -1) || (position > 1) || ((double) position == 0)) {
            resetView(view);
            return;
        }

        // Horizontal shift of the page, based on its position (swipe) and the width of the current view/screen.
        view.setTranslationX((float) width * -position);

        if (position <= 0) {
            // Apply a fade on the left (lower) page, to fade to black.
            view.setAlpha(fadeStrength * position + 1);
        } else if (position <= 1) {
            // Apply a fade on the right (upper) page, to fade from black.
            view.setAlpha(1 - (position * fadeStrength));
        }
    }

    @Override
    protected void applyFadeOverlay(View view, float position) {
    }
}
