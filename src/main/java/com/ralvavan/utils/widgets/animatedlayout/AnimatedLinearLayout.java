package com.ralvavan.utils.widgets.animatedlayout;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose showing and hiding goes through its animated layout controller.
 */
public class AnimatedLinearLayout extends LinearLayout {

    /**
     * Made with the layout and bound to it; callers reach it only through the getter.
     */
    private final AnimatedLayoutController animatedLayoutController;

    public AnimatedLinearLayout(Context context) {
        super(context);
        animatedLayoutController = new AnimatedLayoutController(this);
    }

    public AnimatedLayoutController getAnimatedLayoutController() {
        return animatedLayoutController;
    }
}
