/*
 * Adds touch control to the transformable drawee view: drags translate the transform, with
 * resistance past the edges, pinches scale it about the focus point, and flings move it through a
 * Scroller. When the last finger lifts, settleTransform either animates to the scaleToFit layout,
 * if the content fits, or starts a Scroller run that pulls the content back to the edges or the
 * centre. computeScroll applies each Scroller step to the transform, and a new touch aborts any
 * run in progress.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

public class InteractiveTransformableSimpleDraweeView extends TransformableSimpleDraweeView
        implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * These fields have no initializers because initView assigns them from inside the superclass
     * constructor, and an initializer would run afterwards and overwrite them.
     */
    ScaleGestureDetector scaleDetector;
    GestureDetectorCompat gestureDetector;
    Scroller scroller;
    RectF mappedRect = new RectF();

    public InteractiveTransformableSimpleDraweeView(Context context) {
        super(context);
    }

    public InteractiveTransformableSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveTransformableSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView() {
        super.initView();
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        scroller = new Scroller(getContext());
    }

    /**
     * Uses scaleToFit only when the content fits inside the view on both axes; otherwise it clamps
     * each axis separately.
     */
    protected void settleTransform() {
        //Check whether clamping is needed
        transform.mapRect(mappedRect, contentRect);

        boolean clampX = mappedRect.width() > viewRect.width();
        boolean clampY = mappedRect.height() > viewRect.height();

        if (scaleToFit != null && !clampX && !clampY) {
            //Apply scaleToFit
            Matrix matrix = new Matrix();
            fitContentToRect(matrix, contentRect, scaleToFit);
            animateTransform(matrix, new LinearInterpolator(), 250);
        } else {
            //Clamp
            int translateX = (int) (viewRect.left - mappedRect.left);
            int translateY = (int) (viewRect.top - mappedRect.top);
            int maxX = (int) (viewRect.right - mappedRect.right);
            int maxY = (int) (viewRect.bottom - mappedRect.bottom);

            // An axis wider than the view moves only until the gap at either edge closes, while a
            // narrower axis is centred. E.g. view 0..100 with content 20..170 gives translateX -20
            // and maxX -70, a shift of -20; content 10..60 gives -10 and 40, so it shifts by 15 to
            // 25..75.
            translateX = clampX ? (translateX < 0 ? translateX : 0) + (maxX > 0 ? maxX : 0) : (translateX + maxX) / 2;
            translateY = clampY ? (translateY < 0 ? translateY : 0) + (maxY > 0 ? maxY : 0) : (translateY + maxY) / 2;

            //Perform clamping
            scroller.startScroll((int) mappedRect.left, (int) mappedRect.top, translateX, translateY);
            // invalidate leads to computeScroll, which steps the Scroller started from the
            // content's current top-left.
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            transform.mapRect(mappedRect, contentRect);
            // Moves the content's top-left to the origin and then to the Scroller position, so
            // each frame the Scroller value is the absolute top-left.
            transform.postTranslate(-mappedRect.left, -mappedRect.top);
            transform.postTranslate(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Check for ACTION_UP with the last finger
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getPointerCount() == 1) {
            // Settling runs before the detectors see this ACTION_UP, so a fling detected on the
            // same event replaces the settle run.
            settleTransform();
        }

        // The gesture detector always sees the event even when scaling consumed it; super runs
        // only if neither detector did.
        boolean result = scaleDetector.onTouchEvent(event);
        result = gestureDetector.onTouchEvent(event) || result;
        result = result || super.onTouchEvent(event);
        return result;
    }

    //<editor-fold desc="OnGestureListener">
    @Override
    public boolean onDown(MotionEvent e) {
        // Stops any settle or fling run so the finger takes over; returning true keeps the
        // gesture's events coming.
        scroller.abortAnimation();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // fitMatrix serves as scratch here, to preview where the drag would put the content.
        fitMatrix.set(transform);
        fitMatrix.postTranslate(-distanceX, -distanceY);

        //Compute fitMatrix rect to update overscroll factor
        fitMatrix.mapRect(mappedRect, contentRect);

        // A drag that widens a gap between a content edge and the view edge is cut to a fifth,
        // giving rubber-band resistance.
        if (distanceX < 0 && mappedRect.left > viewRect.left
                || distanceX > 0 && mappedRect.right < viewRect.right) {
            distanceX /= 5;
        }

        if (distanceY < 0 && mappedRect.top > viewRect.top
                || distanceY > 0 && mappedRect.bottom < viewRect.bottom) {
            distanceY /= 5;
        }

        //Apply transform
        transform.postTranslate(-distanceX, -distanceY);

        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        //Perform fling, only when we don't overflow
        transform.mapRect(mappedRect, contentRect);
        // Flings only when the content overflows both axes and no edge sits more than the edge
        // slop inside the view; otherwise the settle on release handles it.
        int maxOverflow = ViewConfiguration.get(getContext()).getScaledEdgeSlop();
        if (mappedRect.width() > viewRect.width() &&
                mappedRect.height() > viewRect.height()
                && mappedRect.left < viewRect.left + maxOverflow
                && mappedRect.right > viewRect.right - maxOverflow
                && mappedRect.top < viewRect.top + maxOverflow
                && mappedRect.bottom > viewRect.bottom - maxOverflow) {
            // The bounds keep the top-left between view size minus content size and 0, which
            // relies on viewRect starting at 0,0 as onLayout sets it.
            scroller.fling((int) mappedRect.left, (int) mappedRect.top, (int) velocityX, (int) velocityY,
                    (int) (viewRect.width() - mappedRect.width()), 0,
                    (int) (viewRect.height() - mappedRect.height()), 0);
            return true;
        } else {
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="OnScaleGestureListener">
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // The scale factor is relative to the previous event, so successive postScale calls
        // compose into the whole pinch.
        transform.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
    //</editor-fold>
}
