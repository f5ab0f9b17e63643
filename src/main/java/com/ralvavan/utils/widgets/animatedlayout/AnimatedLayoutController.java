package com.ralvavan.utils.widgets.animatedlayout;

import android.view.View;

/**
 * Shows and hides the view of an animated layout.
 */
public class AnimatedLayoutController {

    private final View view;

    public AnimatedLayoutController(View view) {
        this.view = view;
    }

    /**
     * Hides the view at once.
     */
    public void hideWithoutAnimation() {
        // A running animation is cleared first, so the hide takes effect at once.
        view.clearAnimation();
        view.setVisibility(View.GONE);
    }
}
