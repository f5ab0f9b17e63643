/*
 * Draws a Fresco image through a user transform. onDraw applies transform on top of centerMatrix,
 * which inverts the centred fit of contentRect into viewRect, so transform acts on image-pixel
 * coordinates. contentRect is set from final image info by a listener that setController moves
 * onto each new controller, and viewRect is set on layout. Each time either changes, centerMatrix
 * is rebuilt and any scaleToFit layout is reapplied. The transform can be set directly or animated
 * through its property.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.ralvavan.framework.utils.animation.evaluator.MatrixEvaluator;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * {@link SimpleDraweeView} subclass allowing custom transformations
 */

public class TransformableSimpleDraweeView extends SimpleDraweeView {

    protected Matrix transform = new Matrix();
    /**
     * The inverse of the centred contentRect-to-viewRect fit, rebuilt by updateCenterMatrix.
     */
    protected Matrix centerMatrix = new Matrix();
    /**
     * Scratch matrix that is overwritten before each use, both here and in the interactive
     * subclass.
     */
    protected Matrix fitMatrix = new Matrix();
    protected RectF contentRect = new RectF();
    protected RectF viewRect = new RectF();

    /**
     * Null means no automatic layout, so the transform is left alone on image load and relayout.
     */
    protected ScaleToFit scaleToFit = null;

    public TransformableSimpleDraweeView(Context context) {
        super(context);
        initView();
    }

    public TransformableSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TransformableSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Called from each constructor, which is before subclass field initializers run.
     */
    protected void initView() {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
    }

    public @NonNull
    Matrix getTransform() {
        return transform;
    }

    public void setTransform(@NonNull Matrix matrix) {
        transform.set(matrix);
        invalidate();
    }

    public void setTransformToRect(@NonNull RectF rect, ScaleToFit scaleToFit) {
        fitContentToRect(transform, rect, scaleToFit);
        invalidate();
    }

    /**
     * result maps rect (in content pixels) onto contentRect and then fits contentRect into
     * viewRect. E.g. with rect equal to a 200x100 contentRect, a 100x100 view and CENTER, result
     * scales by 0.5 and shifts down by 25.
     */
    public void fitContentToRect(@NonNull Matrix result, @NonNull RectF rect, ScaleToFit scaleToFit) {
        fitMatrix.setRectToRect(contentRect, viewRect, scaleToFit);
        result.setRectToRect(rect, contentRect, scaleToFit);
        result.postConcat(fitMatrix);
    }

    public void animateTransform(@NonNull Matrix from, @NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration) {
        // The "transform" property name makes the animator call setTransform each frame, which
        // copies in the evaluated matrix and invalidates.
        ObjectAnimator objectAnimator = ObjectAnimator.ofObject(this, "transform", new MatrixEvaluator(), from, to).setDuration(duration);
        objectAnimator.setInterpolator(interpolator);
        objectAnimator.start();
    }

    public void animateTransform(@NonNull Matrix to, @NonNull TimeInterpolator interpolator, int duration) {
        // Starts from a copy: the animator writes every frame into the live transform.
        animateTransform(new Matrix(transform), to, interpolator, duration);
    }

    public void setScaleToFit(@Nullable ScaleToFit scaleToFit) {
        this.scaleToFit = scaleToFit;
        applyScaleToFit(false);
    }

    public @Nullable
    ScaleToFit getScaleToFit() {
        return scaleToFit;
    }

    /**
     * With animate, the fitted matrix is reached linearly over 250 ms from the current transform;
     * otherwise it is set at once. Nothing happens while scaleToFit is null.
     */
    public void applyScaleToFit(boolean animate) {
        if (scaleToFit != null) {
            if (animate) {
                Matrix matrix = new Matrix();
                fitContentToRect(matrix, contentRect, scaleToFit);
                animateTransform(matrix, new LinearInterpolator(), 250);
            } else {
                setTransformToRect(contentRect, scaleToFit);
            }
        }
    }

    public void onImageSet() {

    }

    public void onImageFailed() {

    }

    //<editor-fold desc="Image loading">
    private final ControllerListener imageLoadListener = new BaseControllerListener<Object>() {
        @Override
        public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable anim) {
            // Only an ImageInfo result carries a size; onImageSet is called either way.
            if (imageInfo instanceof ImageInfo) {
                ImageInfo info = (ImageInfo) imageInfo;
                // contentRect must be set first, because updateCenterMatrix and applyScaleToFit
                // both read it.
                contentRect.set(0, 0, info.getWidth(), info.getHeight());
                updateCenterMatrix();
                applyScaleToFit(false);
            }
            onImageSet();
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            onImageFailed();
        }
    };

    @Override
    public void setController(@Nullable DraweeController controller) {
        //Remove listener from old controller
        DraweeController oldController = getController();
        // The listener moves from the old controller to the new one, so only the current
        // controller's images update contentRect; a controller that is not an
        // AbstractDraweeController gets no listener.
        if (oldController != null && oldController instanceof AbstractDraweeController) {
            ((AbstractDraweeController)oldController).removeControllerListener(imageLoadListener);
        }
        //Super call
        super.setController(controller);
        //Add listener to new controller
        if (controller != null && controller instanceof AbstractDraweeController) {
            ((AbstractDraweeController)controller).addControllerListener(imageLoadListener);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Drawing">

    //Update the center matrix when contentRect or viewRect changes
    private void updateCenterMatrix() {
        //Center mapping
        this.centerMatrix.setRectToRect(contentRect, viewRect, ScaleToFit.CENTER);
        // The inverse is written into fitMatrix as scratch and then copied back.
        this.centerMatrix.invert(fitMatrix);
        this.centerMatrix.set(fitMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring keeps these matrices from affecting anything drawn on this canvas
        // afterwards.
        int checkpoint = canvas.save();
        canvas.concat(getTransform());
        // Concatenated after transform, so drawn pixels pass through centerMatrix first and
        // transform second.
        canvas.concat(centerMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(checkpoint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        //Update viewport, applying scale to fit if needed
        this.viewRect.set(0, 0, right - left, bottom - top);
        updateCenterMatrix();

        if (changed) {
            applyScaleToFit(false);
        }
    }
    //</editor-fold>
}
