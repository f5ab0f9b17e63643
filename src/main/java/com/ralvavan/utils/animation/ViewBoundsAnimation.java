/*
 * Animates a view between two rectangles: the scale grows linearly toward the size ratio and the
 * shift toward the offset between the top-left corners; both rectangles are copied, so callers may
 * reuse theirs.
 */
package com.ralvavan.utils.animation;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and stretches a view laid out at the "from" bounds until it covers the "to" bounds.
 */
public class ViewBoundsAnimation extends Animation {

    private final Rect _from;
    private final Rect _to;

    public ViewBoundsAnimation(Rect from, Rect to) {
        _from = new Rect(from);
        _to = new Rect(to);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // E.g. width 100 to 200 at time 0.5 gives scale 1.5; max(1, ...) avoids dividing by a zero
        // start width.
        float scaleX = 1f + ((float) _to.width() / Math.max(1, _from.width()) - 1f) * interpolatedTime;
        float scaleY = 1f + ((float) _to.height() / Math.max(1, _from.height()) - 1f) * interpolatedTime;
        transformation.getMatrix().setScale(scaleX, scaleY);
        transformation.getMatrix().postTranslate((_to.left - _from.left) * interpolatedTime, (_to.top - _from.top) * interpolatedTime);
    }
}
