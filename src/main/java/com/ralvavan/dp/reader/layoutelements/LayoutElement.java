/*
 * An abstract FrameLayout base for one element on a reader page. It turns a description's relative
 * frame into pixel bounds, places itself through FrameLayout margins and size, and adds a parallax
 * offset while the parent container scrolls. It can also play a keyframed path, scale and alpha
 * animation built from the description. The engine drives it through preload, load and start, then
 * pause, unload and destroy. Each of these does shared work before or after calling an abstract
 * hook that subclasses implement. The expected setup order is setLayoutElementDescription (or
 * initWithoutDescription), then setLayoutContainerParent, which computes the first bounds. _bounds
 * and _parallaxPosition are the shared state that every call to updateBounds turns into layout
 * params.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EngineFlags;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.AnimationDescription;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionSetTapActions;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.easing.Easing;
import com.ralvavan.events.DispatchEvent1;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.graphics.CanvasUtils;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.AnimationMultiple.AnimationMultipleListener;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Base class for each LayoutElement used in the engine; could be texts, pictures etc.
 *
 */
@SuppressLint("NewApi")
public abstract class LayoutElement<T extends LayoutElementDescription> extends FrameLayout implements AnimationListener {

    // CONSTANTES
    private static String LOG_TAG = "LayoutElement";
    // ATTRIBUTES
    protected EventWellListener<?> _eventWellListener;
    /**
     * Every deferred task in this class goes through this handler: the delayed animation start,
     * both preload fade steps and the restore of injected state. Because of that, removeCallbacks
     * on it can cancel them.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    /**
     * Starts empty and is swapped as a whole list reference by setTapActions. It is never merged
     * with an earlier list.
     */
    private List<AveActionDescription> _onTapActions = new ArrayList<AveActionDescription>();
    /**
     * Remaining number of tap-action runs. setTapActions sets it and onTapActionExecuted lowers it
     * by one. It is not clamped here, so callers decide what zero or less means.
     */
    private int _tapActionsToExecute = 0;
    /**
     * Bounds are used for frame of the layoutelement.
     * _roundedBounds are just bounds of the layoutelement but without any change with decimals
     */
    public Rect _bounds;
    protected Rect _roundedBounds;
    /**
     * When false, onParentScrollPositionChanged stops recomputing the parallax offset. The last
     * _parallaxPosition is still added by updateBounds.
     */
    protected boolean _isParallaxActive = true;

    // RESSOURCES
    private Paint _paintDebug;

    /**
     * Set by setLayoutElementDescription or initWithoutDescription. setLoadContentState, load,
     * unload and getLocation read it without a null check, so it must be set before any lifecycle
     * call.
     */
    protected T _layoutElementDescription;
    /**
     * Screen-fit scale of the parent container, copied in initBounds. It stays 1 until initBounds
     * runs with a parent.
     */
    protected double _layoutScale;
    /**
     * Supplies the scales, bounds, paddings and page used for bounds, background and parallax
     * computations.
     */
    protected LayoutContainer _parentLayoutContainer;
    // Contains the current _parentVisibleRect
    protected Rect _currentVisibleRect;
    protected Rect _currentParentRect;
    /**
     * Own scale of the parent container. It is multiplied with _layoutScale when relative frames
     * become pixels, and setLayoutElementDescription resets it to 1.
     */
    protected double _parentScale;
    /**
     * Pixel offset added to the left and top margins in updateBounds. parallaxCalculus writes it,
     * and it is reset to (0,0) when no parallax applies.
     */
    private PointF _parallaxPosition;
    /**
     * Buffers reused by getRectInScreenPhone so the method allocates nothing per call.
     */
    private int[] _sizeInScreenPhoneRecycle;
    private Rect _rectInScreenPhoneTemp;
    /**
     * Decides what the toggleFullscreenWithAnimation overloads do. When true they finish the
     * hosting Activity; when false they dispatch a fullscreen request. The two-argument
     * constructor sets it to true.
     */
    private boolean _inFullscreen = false;
    /**
     * Stored and exposed through isBlockGesture and setBlockGesture. This class never reads it
     * itself.
     */
    private boolean _blockGesture;
    /**
     * Indicates if the layoutelement is the main LayoutElement in its page
     */
    private boolean _isInCurrentPage;

    // Listener for touchs and others actions
    protected LayoutElementActionListener _aveActionListener;
    /**
     * Non-null only when the description carries an AnimationDescription. It feeds a progress
     * value from 0 to 1 into the listener made by buildAnimationFromDescription.
     */
    protected AnimationMultiple _anim;
    /**
     * Kept as a field so the delayed start posted by startAnimationFromDescription can be removed
     * again by a later start or a stop.
     */
    Runnable _startAnimRunnable = new Runnable() {

        @Override
        public void run() {
            _anim.startAnimation();
        }
    };

    /**
     * If this flag is set to true (default value), the preloading will fade the LE from transparent opacity to
     * the opaque one.
     */
    private boolean _isPreloadingFadeEnabled;


    /**
     * Leaves the description null. setLayoutElementDescription or initWithoutDescription must
     * follow before bounds, layout or lifecycle methods are used.
     */
    public LayoutElement(final Context context) {
        super(context);
        init();
    }

    /**
     * init runs before the description is applied so the animations and reused objects already
     * exist. This form also marks the element as shown in fullscreen.
     */
    public LayoutElement(final Context context, T layoutelementDescription) {
        super(context);

        init();

        setLayoutElementDescription(layoutelementDescription);
        this._inFullscreen = true;
    }

    /**
     * Shared by both constructors. It allocates the reusable rects and buffers, enables the
     * preload fade and builds the two fade animations, all before any description is known.
     */
    private void init() {
        _sizeInScreenPhoneRecycle = new int[2];
        _rectInScreenPhoneTemp = new Rect();

        _bounds = new Rect();
        _roundedBounds = new Rect();
        _parallaxPosition = new PointF();

        _paintDebug = new Paint(Paint.ANTI_ALIAS_FLAG);
        _paintDebug.setStyle(Paint.Style.STROKE);
        _paintDebug.setStrokeWidth(2.0f);
        _paintDebug.setColor(ColorUtils.nextColor());

        _blockGesture = false;

        // Enabled by default. setLayoutElementDescription turns it off for animated descriptions.
        _isPreloadingFadeEnabled = true;
        _isRunningAlphaAnimation = false;
        // setVisibilityWithAnimation and onAnimationEnd use these fields, so they must be built
        // here.
        buildAnimations();

        // Only debug builds get a text size. Otherwise _debugTextSize keeps its initial -1.
        if (EngineFlags.DEBUG) {
            debugInit();
        }
    }

    /**
     * Builds two 500 ms alpha animations, one fading in and one fading out. setFillAfter keeps the
     * final alpha after they end. The listener is this element, so onAnimationEnd can hide the
     * view once the fade-out finishes. Subclasses may override this with other animations.
     */
    protected void buildAnimations() {

        _animVisibilityOut = new AlphaAnimation(1, 0);
        _animVisibilityOut.setDuration(500L);
        _animVisibilityOut.setFillAfter(true);
        _animVisibilityOut.setAnimationListener(this);

        _animVisibilityIn = new AlphaAnimation(0, 1);
        _animVisibilityIn.setDuration(500L);
        _animVisibilityIn.setFillAfter(true);
        _animVisibilityIn.setAnimationListener(this);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    /**
     * Bounds are computed only while _bounds reports empty, which is normally the first time. A
     * later parent change keeps the old bounds unless initBounds is called directly.
     */
    public void setLayoutContainerParent(LayoutContainer layoutContainerParent) {
        _parentLayoutContainer = layoutContainerParent;
        if (_bounds.isEmpty()) {
            initBounds();
        }
    }

    public LayoutContainer getLayoutContainerParent() {
        return _parentLayoutContainer;
    }

    public Rect getBounds() {
        return _bounds;
    }

    /**
     * Copies the four values into the element's own _bounds instead of keeping the caller's rect,
     * so the caller may reuse its rect. updateBounds then pushes the values to the layout params.
     */
    public void setBounds(Rect bounds) {
        _bounds.origin.x = bounds.origin.x;
        _bounds.origin.y = bounds.origin.y;
        _bounds.size.width = bounds.size.width;
        _bounds.size.height = bounds.size.height;

        updateBounds();
    }

    /**
     * The cast to T is unchecked. Besides storing the description, it sets the status to None
     * (which zeroes the memory size), resets both scales to 1 and installs fresh layout params. It
     * also rebuilds or clears _anim.
     */
    public void setLayoutElementDescription(LayoutElementDescription layoutElementDescription) {
        this._layoutElementDescription = (T) layoutElementDescription;

        // setLoadContentState reads the description's status, so this call must follow the
        // assignment above.
        setLoadContentState(Status.LoadState.None);

        this._parentScale = 1;
        this._layoutScale = 1;

        // Width 0, height 0, gravity 0. updateBounds later overwrites width, height and margins,
        // and it needs FrameLayout.LayoutParams to already be installed.
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(0, 0, 0);
        layParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layParams);

        AnimationDescription animationDescription = _layoutElementDescription.getAnimationDescription();

        if (animationDescription != null) {
            // Animated elements skip the preload fade, so only the animation listener writes their
            // alpha.
            disablePreloadingFade();
            // Progress runs from 0 to 1 over the described duration. The listener reads it as
            // value[0].
            _anim = new AnimationMultiple(0F, 1F, animationDescription.getDuration());
            _anim.setLoop(animationDescription.isLooped());
            _anim.setReversed(animationDescription.isReversed());
            _anim.addAnimationMultipleListener(buildAnimationFromDescription(_layoutElementDescription));

            // Easing codes map as 1 to QUADRATIC_IN, 2 to QUADRATIC_OUT and 3 to QUADRATIC_IN_OUT.
            // Any other code, such as 0 or 7, keeps LINEAR.
            Easing easing = Easing.LINEAR;
            if (animationDescription.getEasing() == 1) {
                easing = Easing.QUADRATIC_IN;
            } else if (animationDescription.getEasing() == 2) {
                easing = Easing.QUADRATIC_OUT;
            } else if (animationDescription.getEasing() == 3) {
                easing = Easing.QUADRATIC_IN_OUT;
            }

            if (easing != null) {
                _anim.setAnimationEasing(easing);
            }
        } else {
            _anim = null;
        }
    }

    // ////////////////////////////////////////////////
    //
    // ANIMATIONS
    //
    // ////////////////////////////////////////////////

    public void startAnimationFromDescription() {
        // Does nothing without _anim or an AnimationDescription. The delay is passed to
        // postDelayed in milliseconds.
        if (_anim != null) {
            if (_anim != null) {
                AnimationDescription animationDescription = _layoutElementDescription.getAnimationDescription();
                if (animationDescription != null) {
                    // A pending start is removed before a new one is posted, so repeated calls
                    // leave a single start queued.
                    _handler.removeCallbacks(_startAnimRunnable);
                    _handler.postDelayed(_startAnimRunnable, animationDescription.getDelay());
                }
            }
        }
    }

    /**
     * Always cancels a pending delayed start. It stops and rewinds only when the animation has
     * moved past seek 0; one that never advanced is left as it is.
     */
    public void stopAnimationFromDescription() {
        if (_anim != null) {
            _handler.removeCallbacks(_startAnimRunnable);

            if (_anim.getSeek() > 0) {
                _anim.stopAnimation();
                _anim.seekToStart();
            }
        }
    }

    /**
     * Pauses only an animation that is running.
     */
    public void pauseAnimationFromDescription() {
        if (_anim != null && _anim.isAnimationRunning()) {
            _anim.pauseAnimation();
        }
    }

    /**
     * Looks only at the description. After setLayoutElementDescription, _anim is non-null in
     * exactly this case.
     */
    public boolean isAnimatedFromDescription() {
        return _layoutElementDescription != null && _layoutElementDescription.getAnimationDescription() != null;
    }

    /**
     * Hook called from the animation listener when the animation starts. The default does nothing.
     */
    protected void onLEAnimationStart() {
    }

    /**
     * Hook called from the animation listener when the animation ends. The default does nothing.
     */
    protected void onLEAnimationEnd() {
    }

    /**
     * Builds the listener that turns each progress value into a frame. It places the element at
     * the point reached along the optional path, sets the view scale from 1 toward the target
     * scale, and applies the optional fade. The listener expects desc to have an
     * AnimationDescription; initialize dereferences it.
     */
    public AnimationMultipleListener buildAnimationFromDescription(final LayoutElementDescription desc) {
        return new AnimationMultipleListener() {

            private AnimationDescription animationDescription;
            private PathMeasure pathMeasure;
            private Matrix matrix = new Matrix();
            private RectF originalRect = new RectF();
            private RectF transformedRect = new RectF();
            private float[] position = new float[2];
            private int alphaAnimType = 0;
            private boolean initialized = false;

            {
                // The instance initializer prepares the fields when the listener is created. The
                // initialized flag makes the call in onAnimationMultipleStarted a no-op
                // afterwards.
                initialize();
            }

            private void initialize() {
                if (!initialized) {
                    animationDescription = desc.getAnimationDescription();
                    alphaAnimType = animationDescription.getAlphaAnimType();
                    // The frame is computed at scale 1.0, so it stays in unscaled page units. The
                    // matrix in onAnimationMultipleChanged applies _layoutScale * _parentScale,
                    // matching the scale initBounds uses.
                    Rect originalFrame = computeBoundsFromRelativeFrame(desc, 1.0f);

                    toRectF(originalRect, originalFrame);

                    // Without a path, position stays (0,0) and the translation step adds nothing.
                    if (animationDescription.getPath() != null) {
                        pathMeasure = new PathMeasure(animationDescription.getPath(), false);
                    }

                    initialized = true;
                }
            }

            @Override
            public void onAnimationMultipleStarted(Object animator) {
                initialize();
                onLEAnimationStart();
            }

            // Converts origin and size to left, top, right and bottom. For example, origin (10,20)
            // with size 100x50 becomes (10,20,110,70).
            public void toRectF(RectF result, Rect rect) {
                result.set(((float) rect.origin.x), ((float) rect.origin.y), ((float) (rect.origin.x + rect.size.width)), ((float) (rect.origin.y + rect.size.height)));
            }

            // Reverse of toRectF: writes the left and top edges as origin and the rect's width and
            // height as size.
            public void fromRectF(Rect rect, RectF result) {
                rect.origin.x = result.left;
                rect.origin.y = result.top;
                rect.size.width = result.width();
                rect.size.height = result.height();
            }

            @Override
            public void onAnimationMultipleEnded(Object animator) {
                onLEAnimationEnd();
            }

            @Override
            public void onAnimationMultipleChanged(Object animator, float[] value) {
                float alpha = 1.0f;
                float progress = value[0];
                AnimationDescription ad = animationDescription;

                try {
                    if (ad != null) {
                        matrix.reset();

                        if (pathMeasure != null) {
                            // The point is taken at a distance of length * progress. With a
                            // 200-unit path and progress 0.5, it is the point 100 units along.
                            pathMeasure.getPosTan((pathMeasure.getLength() * progress), position, null);
                        }
                        matrix.postTranslate(position[0], position[1]);

                        // Linear from 1 at progress 0 to the target at progress 1. For example,
                        // target 2 at progress 0.25 gives 1.25. The scale is applied to the view's
                        // scale properties, not to _bounds.
                        float scaleX = 1f + (animationDescription.getScaleX() - 1f) * progress;
                        float scaleY = 1f + (animationDescription.getScaleY() - 1f) * progress;

                        float pivotX = this.originalRect.width() * animationDescription.getOffsetX() + position[0] + this.originalRect.left;
                        float pivotY = this.originalRect.height() * animationDescription.getOffsetY() + position[1] + this.originalRect.top;

                        // The pivot is a fraction of the view's current size, so offsets of 0.5
                        // scale around the centre.
                        setPivotX(getWidth() * animationDescription.getOffsetX());
                        setPivotY(getHeight() * animationDescription.getOffsetY());

                        setScaleX(scaleX);
                        setScaleY(scaleY);

                        matrix.postScale((float) (_layoutScale * _parentScale), (float) (_layoutScale * _parentScale));

                        matrix.mapRect(transformedRect, originalRect);

                        fromRectF(_bounds, transformedRect);
                        updateBounds();

                        // Runs only on API levels above Honeycomb and for a nonzero type. Type 1
                        // fades in with alpha equal to progress, and type 2 fades out with 1 -
                        // progress. At progress 0.3, type 2 gives 0.7. Any other type leaves alpha
                        // at 1.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && alphaAnimType != 0) {
                            if (alphaAnimType == 1) {
                                alpha = progress;
                            } else if (alphaAnimType == 2) {
                                alpha = 1.0f + progress * (-1f);
                            }

                            setAlpha(alpha);

                            // Shows a hidden element as soon as its alpha rises above 0. Reaching
                            // alpha 0 never hides it here.
                            if (alpha > 0 && getVisibility() != VISIBLE) {
                                setVisibility(VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown while computing a frame is printed and not passed on to
                    // the animator.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationMultipleStopped(Object animator) {

            }
        };
    }

    /**
     * Init bounds if there is no LayoutConatainer.
     */
    public void initWithoutDescription(Rect frame, final Size size) {
        // We don't have a layoutElementDescription and we need one
        _layoutElementDescription = (T) new LayoutElementDescription();
        // Stores the frame and size on a fresh plain description. Unlike
        // setLayoutElementDescription, it leaves the status, the scales and _anim untouched.
        _layoutElementDescription.setRelativeFrame(frame, size);

        // We prepare the layoutParamas
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(0, 0, 0);
        // The same empty FrameLayout params that updateBounds requires.
        layParams.setMargins(0, 0, 0, 0);
        setLayoutParams(layParams);
    }

    /**
     * Reads both scales from the parent when there is one. It converts the relative frame with
     * their product and applies the result only when it is non-empty. It then refreshes
     * _roundedBounds and runs the onInitBounds hook. For auto-play animations, the seek runs last,
     * after the static bounds are in place.
     */
    public void initBounds() {
        if (_parentLayoutContainer != null) {
            this._parentScale = _parentLayoutContainer.getScale();
            this._layoutScale = _parentLayoutContainer.getScreenFitScale();
        }

        Rect originalFrame = computeBoundsFromRelativeFrame(_layoutElementDescription, (this._parentScale * this._layoutScale));

        // An empty result keeps the previous _bounds. For example, a description without a
        // relative frame or original page size gives a zero rect.
        if (!originalFrame.isEmpty()) {
            setBounds(originalFrame);
        }

        // setBounds already rounds through updateBounds. This call also refreshes _roundedBounds
        // on the path where setBounds was skipped.
        roundBounds();

        onInitBounds();

        if (_anim != null) {
            AnimationDescription animationDescription = _layoutElementDescription.getAnimationDescription();
            if ((animationDescription != null && animationDescription.isAutoPlay())) {
                // on force à jouer le premier frame de l'animation
                _anim.seekTo(0);
            }

        }
    }

    /**
     * Hook run after bounds are set in initBounds. The default does nothing.
     */
    protected void onInitBounds() {
    }

    /**
     * Converts fractional frame values into pixels. In page content mode 5 they scale by the
     * parent container's bounds size; otherwise by the description's original page size. Both
     * results are then multiplied by scale. For example, relative (0.1, 0.2, 0.5, 0.25) on a
     * 1000x800 page at scale 1.5 gives origin (150,240) and size 750x300. The mode test reads this
     * element's own description, not the argument. Mode 5 without a parent returns a zero rect.
     */
    private Rect computeBoundsFromRelativeFrame(LayoutElementDescription layoutElementDescription, double scale) {
        Rect originalFrame = new Rect();

        if (layoutElementDescription != null) {
            Rect relativeRect = layoutElementDescription.getRelativeFrame();

            // Page content mode 5: the frame is relative to the parent container bounds
            boolean isAbsolute = getLayoutElementDescription() != null && getLayoutElementDescription().getParentPage() != null && getLayoutElementDescription().getParentPage().getPageContentMode() == 5;

            if (isAbsolute) {
                if (_parentLayoutContainer != null) {
                    Rect loadedRect = _parentLayoutContainer.getBounds();

                    // Relative values are fractions of the parent's width and height. For example,
                    // x 0.25 in a 600-wide container at scale 1 gives 150.
                    originalFrame.origin.x = relativeRect.origin.x * (loadedRect.size.width) * scale;
                    originalFrame.origin.y = relativeRect.origin.y * (loadedRect.size.height) * scale;

                    originalFrame.size.width = relativeRect.size.width * (loadedRect.size.width) * scale;
                    originalFrame.size.height = relativeRect.size.height * (loadedRect.size.height) * scale;
                }
            } else {
                Size originalPageSize = layoutElementDescription.getOriginalPageSize();

                if (relativeRect != null && originalPageSize != null) {
                    originalFrame.origin.x = (relativeRect.origin.x * originalPageSize.width) * scale;
                    originalFrame.origin.y = (relativeRect.origin.y * originalPageSize.height) * scale;

                    originalFrame.size.width = (relativeRect.size.width * originalPageSize.width) * scale;
                    originalFrame.size.height = (relativeRect.size.height * originalPageSize.height) * scale;
                }
            }
        }

        return originalFrame;
    }

    /**
     * Refreshes _parentScale, or sets it to 1 without a parent, but multiplies the current _bounds
     * instead of recomputing them from the relative frame. Calls therefore compound: factor 2
     * twice gives four times the size. _layoutScale is not changed.
     */
    public void setFactorScale(double factor) {
        if (_parentLayoutContainer != null) {
            this._parentScale = _parentLayoutContainer.getScale();
        } else {
            this._parentScale = 1.0;
        }
        _bounds.origin.x *= factor;
        _bounds.origin.y *= factor;
        _bounds.size.width *= factor;
        _bounds.size.height *= factor;
        updateBounds();
    }

    public double getParentScale() {
        return _parentScale;
    }

    /**
     * Used to make values doesn't contain any decimal, it uses
     * _roundedBounds instead of _bounds.
     * Rounded values are just used to set marginLeft & MarginRight & width & height
     * so there is no impact on drawn
     */
    protected void roundBounds() {
        // We round values
        _roundedBounds.origin.x = Math.round((float) _bounds.origin.x);
        _roundedBounds.origin.y = Math.round((float) _bounds.origin.y);
        // The right and bottom edges are rounded, and width and height are derived from them, so
        // neighbours sharing an edge stay flush. For example, x 10.4 and width 20.4 give right
        // round(30.8) = 31 and left 10, so width 21, whereas round(20.4) alone would be 20.
        int right = Math.round((float) (_bounds.size.width + _bounds.origin.x));
        int bottom = Math.round((float) (_bounds.size.height + _bounds.origin.y));
        _roundedBounds.size.width = right - (int) _roundedBounds.origin.x;
        _roundedBounds.size.height = bottom - (int) _roundedBounds.origin.y;
    }

    /**
     * Moves and sizes the view by editing its margins and size, not by setting the view's
     * translation. It requires FrameLayout.LayoutParams to be installed; the cast fails for any
     * other params type.
     */
    public void updateBounds() {
        roundBounds();

        int marginLeft = (int) _roundedBounds.origin.x;
        int marginTop = (int) _roundedBounds.origin.y;

        int loadedRectWidth = (int) _roundedBounds.size.width;
        int loadedRectHeight = (int) _roundedBounds.size.height;

        // Adding 0.5 and then truncating to int rounds positive offsets (2.6 gives 3). Truncation
        // goes toward zero, so -2.6 becomes (int)(-2.1) = -2.
        marginLeft += (int) (_parallaxPosition.x + 0.5f);
        marginTop += (int) (_parallaxPosition.y + 0.5f);

        LayoutParams layParams = ((FrameLayout.LayoutParams) this.getLayoutParams());

        layParams.width = loadedRectWidth;
        layParams.height = loadedRectHeight;
        layParams.setMargins(marginLeft, marginTop, 0, 0);

        // Edited layout params only take effect on the next layout pass, which requestLayout
        // schedules.
        requestLayout();
    }

    /**
     * Notifies the LayoutElement when its parent visibleRect is changing
     * parentVisibleRect can be null if we do not move it.
     *
     * @param parentVisibleRect
     * @param absoluteParentRect
     */
    public void onParentVisibleRectChange(Rect parentVisibleRect, Rect absoluteParentRect) {
        // Both references are stored as given, and parentVisibleRect may be null.
        _currentVisibleRect = parentVisibleRect;
        _currentParentRect = absoluteParentRect;
    }

    /**
     * Indicates if a LayoutElement is considered as a background
     *
     * @return
     */
    public boolean isBackground() {
        // Returns true when the element covers the container's full unpadded height from its top
        // edge, or its full unpadded width from its left edge. For example, with container top 0
        // and unpadded height 800, an element at y 0 with height 800 is a background. The method
        // requires a parent container.
        boolean bBackground = true;
        Rect rectLayoutContainer = _parentLayoutContainer.getBounds();
        Rect rectWithoutPadding = _parentLayoutContainer.getBoundsWithoutPadding();
        rectWithoutPadding.origin.x -= _parentLayoutContainer.getPageHorizontalPadding();
        rectWithoutPadding.origin.y -= _parentLayoutContainer.getPageVerticalPadding();
        if (getBounds().origin.y <= rectLayoutContainer.origin.y
                && getBounds().origin.y + getBounds().size.height >= rectLayoutContainer.origin.y + rectWithoutPadding.size.height) {
            bBackground = true;
        } else if (getBounds().origin.x <= rectLayoutContainer.origin.x
                && getBounds().origin.x + getBounds().size.width >= rectLayoutContainer.origin.x + rectWithoutPadding.size.width) {
            bBackground = true;
        } else {
            bBackground = false;
        }

        return bBackground;
    }

    public void setIsParallaxActive(boolean isParallaxActive) {
        _isParallaxActive = isParallaxActive;
    }

    public boolean getIsParallaxActive() {
        return _isParallaxActive;
    }

    /**
     * Performs the parallax calculus
     *
     * @param scrollX
     * @param scrollY
     * @param smooth
     * @param scrollDirection
     */
    public void onParentScrollPositionChanged(int scrollX, int scrollY, int currentX, int currentY, int parentWidth,
                                              int parentHeight, boolean smooth, LayoutContainer.ScrollDirection scrollDirection) {
        // If display size is 0, there is no need to compute anything
        if (!this.isBackground()
                && getVisibility() != GONE
                && parentHeight != 0
                && parentWidth != 0
                && (scrollX != 0 || scrollY != 0)) {

            // When the next page defines no parallax, the offset is not recomputed. The existing
            // _parallaxPosition is still applied below.
            PageTransition.ParallaxItem parallaxItem = _parentLayoutContainer.getPage().getNextPageParallax();

            if (_isParallaxActive && parallaxItem != null) {
                parallaxCalculus(parallaxItem, scrollX, scrollY, currentX, currentY, parentWidth, parentHeight, smooth, scrollDirection);
            }
            // Margins are refreshed on every scroll change, whether or not parallaxCalculus ran.
            updateBounds();
        } else {
            // No parallax applies: reset the parallax offset
            _parallaxPosition.x = 0;
            // Reached for background or GONE elements, a zero parent size, or zero scroll on both
            // axes. In each case the offset is cleared before margins are refreshed.
            _parallaxPosition.y = 0;
            updateBounds();
        }
    }

    /**
     * Computes _parallaxPosition from the element centre, the amplitude and the scroll. A type
     * that matches none of the four branches leaves the offset unchanged.
     */
    protected void parallaxCalculus(PageTransition.ParallaxItem parallaxItem, int scrollX, int scrollY,
                                    int currentX, int currentY, int parentWidth, int parentHeight,
                                    boolean smooth, LayoutContainer.ScrollDirection scrollDirection) {

        float coef = parallaxItem.getAmplitude();
        PageTransition.ParallaxType type = parallaxItem.getType();

        // Get Center of display
        double absoluteLayoutX = _bounds.origin.x + _bounds.size.width / 2;
        double absoluteLayoutY = _bounds.origin.y + _bounds.size.height / 2;

        double relativeLayoutX = 0;
        double relativeLayoutY = 0;

        if (type == PageTransition.ParallaxType.NONE) {
            if (_parallaxPosition.x != 0) {
                _parallaxPosition.x = 0;
            }

            if (_parallaxPosition.y != 0) {
                _parallaxPosition.y = 0;
            }

        } else if (type == PageTransition.ParallaxType.SIMPLE) {

            // SIMPLE uses only the axis of the scroll direction; the other relative value stays 0,
            // so its offset is 0. For example, LEFT_TO_RIGHT with parentWidth 1000, centre x 250,
            // amplitude 0.5 and scrollX 100 gives relative 0.25, x = -0.125 and an offset of
            // -12.5.
            if (scrollDirection == LayoutContainer.ScrollDirection.LEFT_TO_RIGHT) {

                relativeLayoutX = absoluteLayoutX / parentWidth;
            } else if (scrollDirection == LayoutContainer.ScrollDirection.RIGHT_TO_LEFT) {

                relativeLayoutX = (parentWidth - absoluteLayoutX) / parentWidth;
            } else if (scrollDirection == LayoutContainer.ScrollDirection.TOP_TO_BOTTOM) {

                relativeLayoutY = absoluteLayoutY / parentHeight;
            } else if (scrollDirection == LayoutContainer.ScrollDirection.BOTTOM_TO_TOP) {

                relativeLayoutY = (parentHeight - absoluteLayoutY) / parentHeight;
            }

            double x = -relativeLayoutX * coef;
            double y = -relativeLayoutY * coef;

            _parallaxPosition.set((float) (x * scrollX), (float) (y * scrollY));

        } else if (type == PageTransition.ParallaxType.DOUBLE) {

            // Based on the current position, get distance from our layout element
            relativeLayoutX = absoluteLayoutX - currentX;
            // DOUBLE scales the centre's distance from the current position by half the parent
            // size. For example, centre 700, currentX 500, width 1000, amplitude 0.5 and scrollX
            // -100 give 200 / 500 * 0.5 * 100 = 20. The absolute value makes the offset ignore the
            // sign of the scroll.
            relativeLayoutY = absoluteLayoutY - currentY;

            _parallaxPosition.set((float) (relativeLayoutX / (parentWidth / 2.0f) * coef * Math.abs(scrollX)),
                    (float) (relativeLayoutY / (parentHeight / 2.0f) * coef * Math.abs(scrollY)));

        } else if (type == PageTransition.ParallaxType.MULTIPLE) {

            relativeLayoutX = absoluteLayoutX - currentX;
            relativeLayoutY = absoluteLayoutY - currentY;

            double factorX = (relativeLayoutX / (parentWidth / 2.0f)) * coef;
            double factorY = (relativeLayoutY / (parentHeight / 2.0f)) * coef;

            // MULTIPLE derives a missing scroll for the idle axis from the page aspect. For
            // example, scrollX 300 with width 1000 and height 2000 gives heightPage 600, truncated
            // to int before use.
            if (scrollY == 0 && scrollX != 0) {

                double heightPage = parentHeight * ((float) scrollX / (float) parentWidth);

                this._parallaxPosition.set((float) (factorX * Math.abs(scrollX)), (float) (factorY * Math.abs((int) heightPage)));
            } else if (scrollX == 0 && scrollY != 0) {

                double widthPage = parentWidth * ((float) scrollY / (float) parentHeight);

                this._parallaxPosition.set((float) (factorX * Math.abs((int) widthPage)), (float) (factorY * Math.abs(scrollY)));
            } else {

                this._parallaxPosition.set((float) (factorX * Math.abs(scrollX)), (float) (factorY * Math.abs(scrollY)));
            }

        }
    }

    /**
     * Both the int array and the rect are reused fields, so the returned rect is overwritten by
     * the next call. The width and height come from _bounds and the origin from the screen
     * location; the rect is clipped to its page on screen.
     */
    public Rect getRectInScreenPhone() {

        getLocationOnScreen(_sizeInScreenPhoneRecycle);

        //For the moment we don't manage the Rect orientation, supposing it's always the origin top left
        _rectInScreenPhoneTemp.origin.x = _sizeInScreenPhoneRecycle[0];
        _rectInScreenPhoneTemp.origin.y = _sizeInScreenPhoneRecycle[1];
        // Size comes from _bounds, not from the measured view, so a view scale set by the
        // animation is not included.
        _rectInScreenPhoneTemp.size.width = _bounds.size.width;
        _rectInScreenPhoneTemp.size.height = _bounds.size.height;

        if (_parentLayoutContainer != null) {
            Rect parent = _parentLayoutContainer.getParentBoundsInScreenUpdate();
            _rectInScreenPhoneTemp.intersect(parent);
        }
        return _rectInScreenPhoneTemp;
    }

    /**
     * The per-ID hidden flag defaults to the description's isHidden, and that value is passed as
     * the default for the group lookup. The element counts as visible only when the group result
     * is false. Without a description or storage it is visible.
     */
    public boolean getDPVisibility() {
        boolean id = false;
        boolean groups = false;
        boolean result = false;

        ElementStorage storage = ElementStorage.getInstance(this.getContext());
        if (_layoutElementDescription != null && storage != null) {
            id = storage.getBoolean(_layoutElementDescription.getID(), "hidden", _layoutElementDescription.isHidden());
            groups = storage.getBooleanForGroups(_layoutElementDescription.getGroupsIDs(), "hidden", id);
        }

        if (!groups) {
            // the element is not hidden in the restore mode
            result = true;
        }

        return result;
    }

    /**
     * Enables the listener to be notified when action has to be executed.
     *
     * @param listener the listener to be notified when action has to be executed
     */
    public void setOnActionListener(LayoutElementActionListener listener) {
        this._aveActionListener = listener;
    }

    /**
     * Returns the listener to be notified when action has to be executed.
     *
     * @return the listener to be notified when action has to be executed.
     */
    public Object getAveActionListener() {
        return _aveActionListener;
    }

    /**
     * Indicates to the OnActionListener that an action has to be executed.
     *
     * @param aveAction : the action to execute
     */
    public void performOnAveAction(AveActionDescription aveAction) {
        if (this._aveActionListener != null) {
            this._aveActionListener.onAveAction(this, aveAction);
        }
    }

    /**
     * Indicates to the OnActionListener that an list of actions has to be executed.
     *
     * @param aveActions : the actions to execute
     */
    public void performOnAveActions(List<AveActionDescription> aveActions) {
        if (this._aveActionListener != null) {
            this._aveActionListener.onAveActions(this, aveActions);
        }
    }

    /**
     * Saves the hidden state of the layout element when it is persistent.
     *
     * @return true if the state must be really saved, false if not.
     */
    protected boolean onSaveLEState() {
        // Only persistent descriptions write anything. Both INVISIBLE and GONE are stored as
        // hidden under the same "hidden" key that getDPVisibility reads.
        boolean result = _layoutElementDescription.isPersistent();
        if (result) {
            boolean hidden = getVisibility() != View.VISIBLE;
            ElementStorage.getInstance(getContext()).putBoolean(_layoutElementDescription.getID(), "hidden", hidden);
        }
        return result;
    }

    /**
     * Restores the state of the layout element on the previous view. The state
     * consists of the layout element visibility and the first frame of its animation.
     */
    protected void onRestoreLEState() {
        // A hidden element becomes INVISIBLE, never GONE, so it keeps its layout space.
        this.setVisibility(getDPVisibility() ? View.VISIBLE : View.INVISIBLE);
        AnimationDescription animDescription = _layoutElementDescription.getAnimationDescription();
        if (_anim != null) {
            if (animDescription != null) {
                if (animDescription.isAutoPlay()) {
                    // on force à jouer le premier frame de l'animation
                    _anim.seekTo(0);
                }
            }
        }
    }

    /**
     * Indicates if the {@link LayoutElement} needs time to load (then
     * preloading the engine can be interesting).
     *
     * @return true if the {@link LayoutElement} needs time to load, false if
     * not.
     */
    public boolean needTimeToLoad() {
        // Subclasses return true when their content takes time to load. The base returns false.
        return false;
    }

    /**
     * Manually load the {@link LayoutElement} by calling {@link #preload()}, {@link #load()} and {@link #start()}
     */
    public void loadManually() {
        // The three calls run in engine order: preload marks Loading and fades, load marks the
        // element as on the current page and restores state, and start runs auto-play. No pause or
        // unload follows.
        preload();
        load();
        start();
    }

    /**
     * Hook for subclasses when the hosting activity pauses. The default does nothing.
     */
    public void onActivityPause() {

    }

    /**
     * Hook for subclasses when the hosting activity resumes. The default does nothing.
     */
    public void onActivityResume() {

    }

    /*
     * LAYOUT ELEMENT LIFECYCLE
	 */

    /**
     * Called when the engine will run the {@link #preload()} task.
     */
    public abstract void onPreload();

    /**
     * Called when the engine will run the {@link #load()} task.
     */
    public abstract void onLoad();

    /**
     * Called when the engine will run the {@link #start()} task.
     */
    public abstract void onStart();

    /**
     * Called when the engine will run the {@link #pause()} task.
     */
    public abstract void onPause();

    /**
     * Called when the engine will run the {@link #unload()} task.
     */
    public abstract void onUnload();

    /**
     * Called when the engine will run the {@link #destroy()} task.
     */
    public abstract void onDestroy();

    /**
     * Disables the preloading fade for this layout element.
     */
    public void disablePreloadingFade() {
        // Turns off the preload fade; setLayoutElementDescription calls this for animated
        // descriptions.
        _isPreloadingFadeEnabled = false;
    }

    /**
     * Renables the preloading fade (enabled by default after a {@link #disablePreloadingFade()} call)
     */
    public void activePreloadingFade() {
        // Turns the preload fade back on.
        _isPreloadingFadeEnabled = true;
    }

    private boolean isPreloadingFadeEnabled() {
        // The fade needs an API level above ICE_CREAM_SANDWICH and the enable flag.
        return (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH && _isPreloadingFadeEnabled);
    }

    /**
     * <b>This method is called by the engine</b>.<br/>
     * Starts the preload of this {@link LayoutElement}.
     */
    public void preload() {
        // Both fade steps are posted to the same handler, so the alpha-to-0 step runs before the
        // fade back to 1, and both run after preload returns. State is restored before onPreload
        // so the subclass sees the restored visibility.
        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeInit);
        }
        _isInCurrentPage = false;

        setLoadContentState(Status.LoadState.Loading);
        onRestoreLEState();
        onPreload();

        // on applique un fade in si nécéssaire
        if (isPreloadingFadeEnabled()) {
            _handler.post(_preloadingFadeOut);
        }
    }

    /**
     * <b>This method is called by the engine</b>.<br/>
     * Starts the {@link LayoutElement}.
     */
    public void start() {
        // The subclass starts first. Only auto-play descriptions then schedule the delayed
        // animation start.
        onStart();

        // On applique l'animation uniquement si l'animation est en mode "play"
        // on lance si nécessaire les animations
        if (_layoutElementDescription != null) {
            AnimationDescription animationDescription = _layoutElementDescription.getAnimationDescription();
            if (animationDescription != null && animationDescription.isAutoPlay()) {
                startAnimationFromDescription();
            }
        }
    }

    /**
     * The animation is paused before the subclass hook runs.
     */
    public void pause() {
        pauseAnimationFromDescription();
        onPause();
    }

    /**
     * <b>This method is called by the engine</b>.<br/>
     * Loads static contents of this {@link LayoutElement}.<br/>
     * <span style="color:red;">This method is directly called by the engine !</span><br/>
     */
    public void load() {
        // Marks the element as on the current page, restores state and runs onLoad. An injected
        // state is applied on a later handler pass, after onLoad. It is then cleared from the
        // description so it is applied only once.
        _isInCurrentPage = true;

        onRestoreLEState();
        onLoad();

        if (_layoutElementDescription.getInjectedState() != null) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    restoreInstanceState(_layoutElementDescription.getInjectedState());
                    _layoutElementDescription.injectState(null);
                }
            });
        }
    }

    /**
     * <b>This method is called by the engine</b>.<br/>
     * Unloads static contents of this {@link LayoutElement}.<br>
     * <span style="color:red;">This method is directly called by the engine !</span><br/>
     */
    public void unload() {
        // State is saved before the animation is stopped, so the visibility at unload time is what
        // gets persisted. clearAnimation also drops any running fade or rotation.
        _isInCurrentPage = false;

        onSaveLEState();
        stopAnimationFromDescription();
        clearAnimation();
        onUnload();
    }

    /**
     * <b>This method is called by the engine</b>.<br/>
     * Destroys the {@link LayoutElement}.
     */
    public void destroy() {
        // On indique que l'on est plus dans la page courante
        _isInCurrentPage = false;

        // The None status zeroes the memory size, and a pending fade-in is removed before the
        // subclass hook runs.
        setLoadContentState(Status.LoadState.None);
        _handler.removeCallbacks(_preloadingFadeOut);
        onDestroy();
    }

    /**
     * Cancels the preloading when updating the index content.
     */
    public void cancelLoading() {
    }

    // ////////////////////////////////////////////////
    //
    // CONTENT INDEX MANAGEMENT (for animations,
    // multioverlay, etc...)
    //
    // ////////////////////////////////////////////////

    public int getContentIndex() {
        // The base has no content index and returns -1 after logging.
        Log.w(LOG_TAG, "getContentIndex is not implemented in this LayoutElement.");
        return -1;
    }

    /**
     * Only logs a warning; subclasses with indexed content override it.
     */
    public void changeContentIndex(final int pIndex) {
        Log.w(LOG_TAG, "runActionChangeContentIndex is not implemented in this LayoutElement.");
    }

    /**
     * Only logs a warning; subclasses with indexed content override it.
     */
    public void previousContentIndex() {
        Log.w(LOG_TAG, "runActionPreviousContentIndex is not implemented in this LayoutElement.");
    }

    /**
     * Only logs a warning; subclasses with indexed content override it.
     */
    public void nextContentIndex() {
        Log.w(LOG_TAG, "runActionNextContentIndex is not implemented in this LayoutElement.");
    }

    // ////////////////////////////////////////////////
    //
    // FULLSCREEN MANAGEMENT (for video, threedview,
    // etc...)
    //
    // ////////////////////////////////////////////////

    public void startFullscreen() {
        // The base only logs. Fullscreen-capable subclasses override this.
        Log.w(LOG_TAG, "Warning : request for fullscreen on a wrong LayoutElement !");
        Log.w(LOG_TAG, "launchFullScrenActivity not implemented for : " + this.getClass().getName());
    }

    /**
     * Sends the element, intent, request code and animation id to every registered
     * FullscreenRequestListener through DispatchListenersManager. The boxed ints are cast back to
     * Integer in dispatch.
     */
    protected void dispatchFullscreenRequest(Intent intent, int requestCode, int animationId) {
        DispatchListenersManager.getInstance().perform(new DispatchEvent4(FullscreenLEActivity.FullscreenRequestListener.class) {

            @Override
            public void dispatch(Object listener, Object layoutElement, Object requestIntent,
                                 Object request, Object anim) {

                ((FullscreenLEActivity.FullscreenRequestListener) listener).onAnimatedFullscreenRequested((LayoutElement<?>) layoutElement,
                        (Intent) requestIntent, (Integer) request, (Integer) anim);
            }

        }, this, intent, requestCode, animationId);
    }

    /**
     * Same dispatch without intent or animation, calling onFullscreenRequested with this element.
     */
    protected void dispatchFullscreenRequest() {
        DispatchListenersManager.getInstance().perform(new DispatchEvent1(FullscreenLEActivity.FullscreenRequestListener.class) {

            @Override
            public void dispatch(Object listener, Object layoutElement) {
                ((FullscreenLEActivity.FullscreenRequestListener) listener).onFullscreenRequested((LayoutElement<?>) layoutElement);
            }

        }, this);
    }

    protected void toggleFullscreenWithAnimation(Intent intent, int requestCode, int animationId) {
        // In fullscreen the context must be an Activity, because finishing it is how fullscreen is
        // left.
        if (_inFullscreen) {
            // If we are in inFullscreen mode, we just have to finish
            ((Activity) getContext()).finish();
        } else {
            // Else we start a fullscreen LayoutElement
            dispatchFullscreenRequest(intent, requestCode, animationId);
        }
    }

    /**
     * Same toggle as the overload above, using the request without intent or animation.
     */
    protected void toggleFullscreenWithAnimation() {
        if (_inFullscreen) {
            ((Activity) getContext()).finish();
        } else {
            dispatchFullscreenRequest();
        }
    }

    /**
     * Overrides the fullscreen flag that the two-argument constructor sets to true.
     */
    public void setInFullscreen(boolean inFullscreen) {
        _inFullscreen = inFullscreen;
    }

    // ////////////////////////////////////////////////
    //
    // ALPHA ANIMATION
    //
    // ////////////////////////////////////////////////

    private Animation _animVisibilityIn;
    /**
     * Built in buildAnimations. onAnimationEnd compares its argument against this animation by
     * identity.
     */
    private Animation _animVisibilityOut;

    /**
     * Guard set while a fade runs. onAnimationEnd and stopVisibilityAnimation clear it, and both
     * visibility and rotation requests are ignored while it is set.
     */
    private boolean _isRunningAlphaAnimation;

    public void setVisibilityWithAnimation(int visibility) {
        // Uses the same 500 ms as the built animations.
        setVisibilityWithAnimation(visibility, 500);
    }

    /**
     * A fade-in sets VISIBLE first so the animation is drawn. A fade-out keeps the view VISIBLE
     * until onAnimationEnd sets INVISIBLE, so any non-VISIBLE target ends as INVISIBLE. A request
     * that matches the current state does nothing.
     */
    public void setVisibilityWithAnimation(int visibility, long duration) {
        // Si l'on est déjà en cours d'anim, on ne ré-anime pas !
        if (_isRunningAlphaAnimation) {
            return;
        }

        if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            _animVisibilityIn.setDuration(duration);
            _isRunningAlphaAnimation = true;
            setVisibility(VISIBLE);
            startAnimation(_animVisibilityIn);
        } else if (visibility != VISIBLE && getVisibility() == VISIBLE) {
            _animVisibilityOut.setDuration(duration);
            _isRunningAlphaAnimation = true;
            startAnimation(_animVisibilityOut);
        }
    }

    /**
     * Angles are negated and the rotation is centred on the view. With zero duration it jumps to
     * -newDeg. The same nonzero angle is reapplied, for example after clearAnimation removed it.
     * Both angles 0, or a view that is not shown, do nothing.
     */
    public void setRotationWithAnimation(float lastDeg, float newDeg) {
        // Si l'on est déjà en cours d'anim, on ne ré-anime pas !
        if (_isRunningAlphaAnimation) {
            return;
        }

        if (lastDeg != newDeg && isShown()) {
            RotateAnimation anim = new RotateAnimation(-lastDeg, -newDeg, getWidth() / 2, getHeight() / 2);
            anim.setDuration(0);
            startAnimation(anim);
            anim.setFillAfter(true);

        } else if (lastDeg == newDeg && isShown() && newDeg != 0) {
            RotateAnimation anim = new RotateAnimation(-lastDeg, -newDeg, getWidth() / 2, getHeight() / 2);
            anim.setDuration(0);
            startAnimation(anim);
            anim.setFillAfter(true);
        }
    }

    /**
     * Clears whatever view animation is attached, fade or rotation, and resets the guard so the
     * next visibility or rotation request is accepted.
     */
    public void stopVisibilityAnimation() {
        clearAnimation();
        _isRunningAlphaAnimation = false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // The view is hidden only once the fade-out ends. Clearing the animation after either fade
        // also drops the filled-after alpha.
        if (animation == _animVisibilityOut) {
            // On ne fait disparaitre le Layout qu'à la fin de l'animation
            setVisibility(INVISIBLE);
        }

        // On indique que l'on a plus d'anims en cours
        _isRunningAlphaAnimation = false;
        // On purge l'animation
        clearAnimation();
    }

    /**
     * True between the start of a fade and its end or stopVisibilityAnimation.
     */
    public boolean isRunningAlphaAnimation() {
        return _isRunningAlphaAnimation;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Each subclass supplies its own event well listener.
     */
    public abstract EventWellListener<?> getEventWellListener();

    /**
     * The base does nothing, so a visitor sees only subclasses that override accept.
     */
    public void accept(LayoutElementVisitor visitor) {
    }

    /**
     * Fade animation to show the preload animation
     */
    @SuppressLint("NewApi")
    Runnable _preloadingFadeOut = new Runnable() {

        @Override
        public void run() {
            // ViewPropertyAnimator starts on its own, raising alpha from the 0 set by
            // _preloadingFadeInit to 1 over 300 ms.
            animate().alpha(1.f).setDuration(300L);
        }
    };
    /**
     * Fade animation to show the preload animation
     */
    Runnable _preloadingFadeInit = new Runnable() {

        @Override
        public void run() {
            // Runs before _preloadingFadeOut on the same handler, so the element starts
            // transparent.
            LayoutElement.this.setAlpha(0.f);
        }
    };

    /**
     * Synchronized on the element. Loaded triggers a memory-size computation, None zeroes the
     * size, and any other state keeps the previous size. The description must be set.
     */
    protected synchronized void setLoadContentState(Status.LoadState loadState) {
        if (loadState == Status.LoadState.Loaded) {
            computeMemorySize();
        } else if (loadState == Status.LoadState.None) {
            _layoutElementDescription.getStatus().setMemorySize(0);
        }
        _layoutElementDescription.getStatus().setState(loadState);
    }

    protected synchronized void computeMemorySize() {
        // The size is only measured in debug builds; otherwise the stored value is left unchanged.
        if (EngineFlags.DEBUG) {
            long size = onComputeMemorySize();
            _layoutElementDescription.getStatus().setMemorySize(size);
        }
    }

    /**
     * Subclasses report their memory footprint here; the base reports 0.
     */
    protected long onComputeMemorySize() {
        return 0;
    }

    /**
     * Indicates if the LayoutElement is in the current page visible in the reader.
     *
     * @return true if the LayoutElement is in the current page.
     */
    public boolean isInCurrentPage() {
        // Set true by load and false by preload, unload and destroy.
        return _isInCurrentPage;
    }

    // //////////////////////////////////////////////////////
    //
    // USER INTERFACE
    //
    // //////////////////////////////////////////////////////

    public boolean isBlockGesture() {
        return _blockGesture;
    }

    public void setBlockGesture(boolean blocking) {
        _blockGesture = blocking;
    }

    /**
     * The base keeps no state and returns null.
     */
    public LayoutElementState saveInstanceState() {
        return null;
    }

    /**
     * Called from load for injected state. The base ignores it.
     */
    public void restoreInstanceState(LayoutElementState state) {
    }

    /**
     * A live bitmap passed in is cleared and reused. Otherwise a new one is created, capped at
     * maxSizeSelfRender per side. The canvas scale squeezes the whole view into the bitmap without
     * keeping its aspect: 1024x768 with cap 512 gives 512x512 at scales 0.5 and about 0.667. A new
     * bitmap needs a laid-out view, since Bitmap.createBitmap rejects zero sizes.
     */
    public Bitmap getSelfBitmap(Bitmap bitmap, int maxSizeSelfRender) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            int width = Math.min(maxSizeSelfRender, getWidth());
            int height = Math.min(maxSizeSelfRender, getHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.scale(
                ((float) bitmap.getWidth()) / ((float) getWidth()),
                ((float) bitmap.getHeight()) / ((float) getHeight()));
        // Drawing is enabled so draw() runs this view's own onDraw. willNotDraw is then set to
        // true whatever it was before.
        setWillNotDraw(false);
        draw(bitmapCanvas);
        setWillNotDraw(true);
        return bitmap;
    }

    public Bitmap getSelfBitmap(Bitmap bitmap) {
        // Caps the render at 512 pixels per side.
        return getSelfBitmap(bitmap, 512);
    }

    // TAP ACTIONS

    public void setTapActions(AveActionDescription aveActionDescription) {
        // Only AveActionSetTapActions changes anything; any other action, or null, is ignored.
        // Both the list and the execution count are replaced.
        if (aveActionDescription instanceof AveActionSetTapActions) {
            AveActionSetTapActions actionSetTapActions = (AveActionSetTapActions) aveActionDescription;
            this._onTapActions = actionSetTapActions.getTapActions();
            this._tapActionsToExecute = actionSetTapActions.getNumberOfExecutions();
        }
    }

    public List<AveActionDescription> getOnTapActions() {
        return this._onTapActions;
    }

    public int getNumberOfTimesOnTapActionsShouldBeExecuted() {
        return this._tapActionsToExecute;
    }

    public void onTapActionExecuted() {
        // Lowers the remaining run count by one each time the tap actions have run.
        _tapActionsToExecute--;
    }

    public PagePositionLocation getLocation() {
        // Requires a description with a parent page.
        return _layoutElementDescription.getParentPage().getLocation();
    }


    // debug

    protected Paint _debugPaint = new Paint();
    protected int _debugTextSize = -1;

    /**
     * Converts 10 dp to pixels for the overlay text size.
     */
    void debugInit() {
        _debugTextSize = DensityUtils.dpToPx(10);
        _debugPaint.setTextSize(_debugTextSize);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so it sits on top. It appears only with
        // DEBUG_DRAW. The text rows are one _debugTextSize apart: ID, Type, then Dim.
        super.dispatchDraw(canvas);

        if (!EngineFlags.DEBUG_DRAW) {
            return;
        }

        _debugPaint.setColor(getDebugOverlayColor());
        CanvasUtils.drawRect(canvas, 0, 0, getWidth(), getHeight(), _debugPaint);

        int textTop = _debugTextSize;
        if (_layoutElementDescription != null) {
            _debugPaint.setColor(getDebugTextColor());

            CanvasUtils.drawText(canvas, "ID: " + _layoutElementDescription.getID(),
                    0, textTop, _debugPaint);
            CanvasUtils.drawText(canvas, "Type: " + _layoutElementDescription.getClass().getSimpleName(),
                    0, textTop + _debugTextSize, _debugPaint);
        } else {
            _debugPaint.setColor(Color.RED);
            CanvasUtils.drawText(canvas, "No bound desc???", 0, textTop, _debugPaint);
        }
        CanvasUtils.drawText(canvas, "Dim: " + getWidth() + " * " + getHeight(),
                0, textTop + _debugTextSize * 2, _debugPaint);
    }

    protected int getDebugTextOffset() {
        // Four text rows down, below the three rows drawn in dispatchDraw, for subclasses to add
        // their own lines.
        return _debugTextSize * 4;
    }

    protected int getDebugOverlayColor() {
        return 301924352;
    }

    protected int getDebugTextColor() {
        return -16711936;
    }

    /**
     * Subclasses can add entries. toString prints whatever this map holds.
     */
    public void addDebugExtras(Map<String, Object> extras) {
        extras.put("visible", getVisibility() == VISIBLE);
        extras.put("size", String.valueOf(getWidth()) + " * " + getHeight());
        extras.put("model", _layoutElementDescription);
    }

    /**
     * Builds text like "[ClassName@hex, key = value, ...]". The entries come from a HashMap, so
     * their order is not fixed, and the model entry prints the description's own toString.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        Map<String, Object> extras = new HashMap<String, Object>();

        addDebugExtras(extras);

        stringBuilder.append('[');
        stringBuilder.append(getClass().getSimpleName());
        stringBuilder.append('@');
        stringBuilder.append(Integer.toHexString(this.hashCode()));

        for (Entry<String, Object> entry : extras.entrySet()) {
            stringBuilder.append(", ");
            stringBuilder.append(entry.getKey());
            stringBuilder.append(" = ");
            stringBuilder.append(entry.getValue());
        }

        stringBuilder.append(']');

        return stringBuilder.toString();
    }
}
