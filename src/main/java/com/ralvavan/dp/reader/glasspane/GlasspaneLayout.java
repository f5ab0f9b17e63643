package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement a special layout where you can put children at the TOP or BOTTOM sides
 * with no intersection between children.
 * And where content will be in place that is remaining.
 * <p>
 * You'll use this layout through the {@link LayoutParams#_position} that you can fill
 * with {@link LayoutParams.Position#TOP}, {@link LayoutParams.Position#BOTTOM} or {@link LayoutParams.Position#CONTENT}.
 * <p>
 * {@link LayoutParams.Position#TOP} ones will be put in place first, from the TOP of the view.
 * {@link LayoutParams.Position#BOTTOM} ones by virtually removing some space from the BOTTOM of the view.
 * <p>
 * The {@link LayoutParams.Position#CONTENT} will be set as the content, and sized to fill all remaining space.
 * <p>
 * The default position is TOP.
 */
public class GlasspaneLayout extends ViewGroup {
    public final static boolean DEBUG = false;
    private final List<View> _contentViewsReusable = new ArrayList<View>();

    public GlasspaneLayout(Context context) {
        super(context);
    }

    // Override to dispatch when bars are ready.
    protected void onBarsLayouted() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Bars get the full width and at most the height left after earlier bars, so child order
        // sets priority.
        final int N = getChildCount();

        int remainingSpace = getMeasuredHeight();

        // The list is shared with onLayout, which appends CONTENT children without clearing, so it
        // must be refilled here first.
        _contentViewsReusable.clear();

        // Measure all bars, and collect all content views.
        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // GONE children take no space and are not measured.
            if (child.getVisibility() == GONE) {
            } else if (lp != null && lp._position != LayoutParams.Position.CONTENT) {
                measureChild(child, MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(remainingSpace, MeasureSpec.AT_MOST));
                // Can go negative when bars overflow; content is then left unmeasured.
                remainingSpace -= child.getMeasuredHeight();
            } else {
                _contentViewsReusable.add(child);
            }
        }

        // Measure all content view with remaining space.
        if (_contentViewsReusable.size() > 0 && remainingSpace > 0) {
            for (View child : _contentViewsReusable) {
                child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(remainingSpace, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int N = getChildCount();

        // Applies the padding to this view's own height, in its own coordinates.
        int geometryTop = getPaddingTop();
        int geometryBottom = (b - t) - getPaddingBottom();

        int remainingSpace = geometryBottom - geometryTop;

        for (int i = 0; i < N; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The shadow is taken from the slot and added back in layout, so it overlaps the
                // next view rather than pushing it.
                int childHeight = Math.min(child.getMeasuredHeight(), (remainingSpace)) - lp._shadowSize;
                int childLayoutTop = 0, childLayoutBottom = 0;
                switch (lp._position) {
                    case TOP:
                        // TOP bars stack downward in child order.
                        childLayoutTop = geometryTop;
                        childLayoutBottom = geometryTop + childHeight;

                        geometryTop += childHeight;
                        remainingSpace -= childHeight;
                        break;
                    case BOTTOM:
                        // BOTTOM bars stack upward from the bottom in child order.
                        childLayoutTop = geometryBottom - childHeight;
                        childLayoutBottom = geometryBottom;

                        geometryBottom -= childHeight;
                        remainingSpace -= childHeight;
                        break;
                    case CONTENT:
                        // Adds to the list already filled in onMeasure, so content views may
                        // appear twice and get laid out twice with the same bounds.
                        _contentViewsReusable.add(child);
                        break;
                    default:
                        break;
                }

                if (lp._position != LayoutParams.Position.CONTENT) {
                    child.layout(0, childLayoutTop, r - l, childLayoutBottom + lp._shadowSize);
                }
            }

        }

        // Content fills the gap between the last TOP and BOTTOM bars, and is skipped when no gap
        // is left.
        if (_contentViewsReusable.size() > 0 && geometryTop < geometryBottom) {
            for (View content : _contentViewsReusable) {
                content.layout(0, geometryTop, r - l, geometryBottom);
            }
        }

        onBarsLayouted();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params default to a TOP bar.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.Position.TOP);
    }

    void addConfiguredView(View v) {
        addView(v);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public enum Position {
            TOP,
            BOTTOM,
            CONTENT,
        }

        /**
         * In which container this view will go.
         */
        Position _position = Position.TOP;

        /**
         * Size of the shadow-like area below this view.
         */
        int _shadowSize = 0;

        public LayoutParams(int width, int height, Position position) {
            super(width, height);
            _position = position;
        }

        /**
         * Params from XML keep the TOP position and zero shadow.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
