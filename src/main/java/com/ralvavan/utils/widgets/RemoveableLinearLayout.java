package com.ralvavan.utils.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose subclasses' own attach work may be skipped by those who place them
 * themselves (a bar put in the reader's overlay, for example).
 */
public class RemoveableLinearLayout extends LinearLayout {

    public RemoveableLinearLayout(Context context) {
        super(context);
    }

    /**
     * Attaches as a plain LinearLayout, whatever a subclass does in onAttachedToWindow.
     */
    protected void superclassOnAttachedToWindow() {
        // super here is LinearLayout's, so a subclass can call this to attach without running its
        // own onAttachedToWindow work.
        super.onAttachedToWindow();
    }
}
