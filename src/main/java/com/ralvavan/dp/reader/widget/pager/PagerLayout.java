package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.widget.pager.adapter.BasePagerAdapter;
import com.ralvavan.dp.reader.widget.pager.transform.AbstractPageTransformer;
import com.ralvavan.dp.reader.widget.pager.transform.TransformerRegistry;
import com.ralvavan.utils.EventListenerList;

import java.util.EventListener;

/**
 * Pager view that hosts any number of child views, one per screen.
 *
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class PagerLayout extends ViewGroup {

    private static String TAG = "PagerLayout";

    /**
     * Sentinel value for an unset screen index.
     */
    protected static final int INVALID_SCREEN = -1;

    public static final int ANIMATION_DURATION = 650;

    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;


    protected int currentScreen;
    protected int targetScreen = INVALID_SCREEN;
    protected Scroller scroller;

    private int scrollStartX;
    private int scrollStartY;

    protected float lastTouchX;
    protected float lastTouchY;

    protected int orientation;
    protected int marginViews;
    protected boolean inversedReading;

    protected Rect bounds, scrollBounds;

    private boolean snapEnabledWhenScaled;

    protected OnScrollListener scrollListener;

    /**
     * GestureEngine in charge of the current scroll, if any.
     */
    protected GestureEngine currentPage;

    /**
     * Registered listeners.
     */
    protected EventListenerList listeners = new EventListenerList();

    /**
     * The velocity tracker used to calculate the fling velocity
     */
    protected VelocityTracker velocityTracker;

    protected int touchState = TOUCH_STATE_REST;
    protected int touchSlop;
    protected int maximumVelocity;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private static final int FLING_MIN_VELOCITY = 700;

    protected BasePagerAdapter adapter;

    protected AbstractPageTransformer pageTransformer;
    /**
     * Indicates the page transformation is enabled or not.
     * When enabled, it will visually affect the Pager animations.
     * Default is true
     */
    protected boolean pageTransformationEnabled;
    /**
     * Indicates where to find the next screen if targetScreen is not valid.
     * Useful to check if next screen is loaded and ready, even if targetScreen or currentScreen is not ready.
     * Varies on orientation.
     */
    protected int tmpNextScreen = INVALID_SCREEN;
    /**
     * Indicates whether the pager is paused.
     * When paused, no page transformation is applied.
     */
    protected boolean paused = false;

    protected boolean touchEventActivated;

    /**
     * Constructor
     *
     * @param context the context
     */
    public PagerLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     *
     * @param context the context
     * @param attrs   the attribute set
     */
    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Layout initialization
     */
    private void init() {
        scrollStartX = scrollStartY = 0;
        snapEnabledWhenScaled = true;
        bounds = new Rect(0,0,0,0);
        scrollBounds = new Rect();
        scroller = new Scroller(getContext(), new DecelerateInterpolator(2f));
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        orientation = HORIZONTAL;
        inversedReading = false;
        marginViews = 0;
        touchEventActivated = true;
        setPageTransformationEnabled(true);
        pageTransformer = TransformerRegistry.getInstance().getTransformer(PageTransition.TransitionType.NONE);
    }

    /**
     * Sets the margin between views (in pixels)
     *
     * @param margin the child margin
     */
    public void setMarginViews(int margin) {
        marginViews = margin;
    }

    /**
     * Returns the number of pixel used for margin between views.
     *
     * @return the margin between views
     */
    public int getMarginViews() {
        return marginViews;
    }

    /**
     * Sets the orientation for this view.
     *
     * @param orientation either {@link #HORIZONTAL}
     *                    or {@link #VERTICAL}
     */
    public void setOrientation(int orientation) {
        if (this.orientation != orientation) {
            this.orientation = orientation;
            requestLayout();
        }
    }

    /**
     * Returns the current orientation.
     *
     * @return either {@link #HORIZONTAL}
     *         or {@link #VERTICAL}
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the current inversed reading.
     *
     * @param inversedReading is inverse reading.
     *
     */
    public void setInversedReading(boolean inversedReading) {
        this.inversedReading = inversedReading;
        requestLayout();
    }

    /**
     * Returns the current inverse reading
     *
     * @return the current inversed reading
     */
    public boolean isInversedReading() {
        return inversedReading;
    }

    /**
     * @return the current scroller.
     */
    public Scroller getScroller() {
        return scroller;
    }

    /**
     * @return the maximum velocity
     */
    public int getMaximumVelocity() {
        return maximumVelocity;
    }

    /**
     * Sets the interpolator.
     * If the scroller is in motion (e.g. flick), the scroller needs to stop movement before changing the interpolator
     *
     * @param interpolator the interpolator.
     */
    public void setScrollerInterpolator(Interpolator interpolator) {
        // The running animation is aborted because the new Scroller replaces the old one and would
        // not continue its motion.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scroller = new Scroller(getContext(), interpolator);
    }

    //region ViewGroup Essentials

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int x = 0;
        int y = 0;
        if(!inversedReading){
            if (orientation == HORIZONTAL) {
                // The scroll is set back to the current screen's position so that the same screen
                // stays in view after a resize. For example, width 800, margin 10 and screen 3
                // give x = 2430.
                x += currentScreen * w + marginViews * currentScreen;
            } else {
                y += currentScreen * h + marginViews * currentScreen;
            }
        } else {
            if (orientation == HORIZONTAL) {
                x -= currentScreen * w + marginViews * currentScreen;
            } else {
                y -= currentScreen * h + marginViews * currentScreen;
            }
        }
        scrollTo(x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured with the parent's spec, so each screen needs an exact size for
        // the span arithmetic to hold.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }
        // The children are given the same width and height as this view
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Updates internal bounds of the scroller.
     */
    protected void updateBounds(){
        int pageCount = getChildCount();
        if(pageCount > 0) {
            View lastChild = getChildAt(pageCount - 1);
            scrollBounds.left = 0;
            scrollBounds.top = 0;
            // The scrollable range runs up to the start edge of the last child, the furthest
            // scroll position that still shows a whole screen.
            scrollBounds.right = lastChild.getLeft();
            scrollBounds.bottom = lastChild.getTop();

            if(!inversedReading) {
                bounds.left = 0;
                bounds.top = 0;
                bounds.right = lastChild.getRight();
                bounds.bottom = lastChild.getBottom();
            } else {
                bounds.left = lastChild.getLeft();
                bounds.top = lastChild.getTop();
                bounds.right = getWidth();
                bounds.bottom = getHeight();
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int childLeft = 0, childTop = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                if(!inversedReading) {
                    if (orientation == HORIZONTAL) {
                        child.layout(childLeft, 0, childLeft + childWidth, childHeight);
                        childLeft += childWidth + marginViews;
                    } else {
                        child.layout(0, childTop, childWidth, childTop + childHeight);
                        childTop += childHeight + marginViews;
                    }
                } else {
                    if (orientation == HORIZONTAL) {
                        // In inversed reading the children are laid out towards negative
                        // coordinates. Child 0 stays at the origin and child i sits at minus i
                        // spans.
                        child.layout(-childLeft, 0, -childLeft + childWidth, childHeight);
                        childLeft += childWidth + marginViews;
                    } else {
                        child.layout(0, -childTop, childWidth, -childTop + childHeight);
                        childTop += childHeight + marginViews;
                    }
                }
            }
        }
        // The bounds are derived from the children's final positions, so they must be updated only
        // after every child has been laid out.
        updateBounds();
    }

    public Rect getBounds(){
        return bounds;
    }

    public Rect getScrollBounds() {
        return scrollBounds;
    }

    public void setActivatedDefaultTouchEvent(boolean activated){
        touchEventActivated = activated;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEventActivated){
            return false;
        }

        addVelocityMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = x;
                lastTouchY = y;

                // After the abort above the scroller is finished, so a touch down always starts in
                // the rest state.
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(x - lastTouchX);
                final int yDiff = (int) Math.abs(y - lastTouchY);

                final boolean xMoved = xDiff > touchSlop;
                final boolean yMoved = yDiff > touchSlop;

                // Only movement along the paging axis beyond the touch slop starts a drag.
                // Movement across the axis is left alone.
                if ((xMoved && orientation == HORIZONTAL) || (yMoved && orientation == VERTICAL)) {
                    touchState = TOUCH_STATE_SCROLLING;
                }

                if (touchState == TOUCH_STATE_SCROLLING) {
                    // Scroll to follow the motion event
                    int deltaXi = 0, deltaYi = 0;

                    float deltaX = (lastTouchX - x);
                    float deltaY = (lastTouchY - y);
                    lastTouchX = x;
                    lastTouchY = y;

                    final int scrollX = getScrollX();
                    final int scrollY = getScrollY();

                    // Only the axis of the orientation is scrolled
                    deltaXi = orientation == HORIZONTAL ? (int) deltaX : 0;
                    deltaYi = orientation == HORIZONTAL ? 0 : (int) deltaY;

                    if(!inversedReading){
                        //normal way
                        if (orientation == HORIZONTAL) {
                            if (deltaX < 0) {
                                // The delta is clamped so the scroll never goes below 0, the first
                                // screen, in normal reading.
                                if (scrollX > 0) {
                                    deltaXi = Math.max(-scrollX, deltaXi);
                                } else {
                                    deltaXi = 0;
                                }
                            } else if (deltaX > 0) {
                                // The space left is the last child's far edge minus the visible
                                // window. Dragging stops when the last screen fills the view.
                                final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                                if (availableToScroll > 0) {
                                    deltaXi = Math.min(availableToScroll, deltaXi);
                                } else {
                                    deltaXi = 0;
                                }
                            } else {
                                deltaXi = 0;
                            }
                        } else {
                            if (deltaY < 0) {
                                if (scrollY > 0) {
                                    deltaYi = Math.max(-scrollY, deltaYi);
                                } else {
                                    deltaYi = 0;
                                }
                            } else if (deltaY > 0) {
                                final int availableToScroll = getChildAt(getChildCount() - 1).getBottom() - scrollY - getHeight();
                                if (availableToScroll > 0) {
                                    deltaYi = Math.min(availableToScroll, deltaYi);
                                } else {
                                    deltaYi = 0;
                                }
                            } else  {
                                deltaYi = 0;
                            }
                        }
                    }
                    else {
                        //inverse reading way
                        if (orientation == HORIZONTAL) {
                            if (deltaX < 0) {
                                // In inversed reading the last child's left edge is the most
                                // negative scroll allowed, and 0 is the upper limit.
                                final int availableToScroll = getChildAt(getChildCount() - 1).getLeft() - scrollX;
                                if (availableToScroll < 0) {
                                    deltaXi = Math.max(availableToScroll, deltaXi);
                                } else {
                                    deltaXi = 0;
                                }
                            }
                            else if (deltaX > 0) {
                                if (scrollX < 0) {
                                    deltaXi = Math.min(-scrollX, deltaXi);
                                } else {
                                    deltaXi = 0;
                                }
                            } else  {
                                deltaXi = 0;
                            }
                        }
                        else {
                            if (deltaY < 0) {
                                final int availableToScroll = getChildAt(getChildCount() - 1).getTop() - scrollY;
                                if (availableToScroll < 0) {
                                    deltaYi = Math.max(availableToScroll, deltaYi);
                                } else {
                                    deltaYi = 0;
                                }
                            }
                            else if (deltaY > 0) {
                                if (scrollY < 0) {
                                    deltaYi = Math.min(-scrollY, deltaYi);
                                } else {
                                    deltaYi = 0;
                                }
                            } else  {
                                deltaYi = 0;
                            }
                        }
                    }
                    scrollBy(deltaXi, deltaYi);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is taken in pixels per second, capped at the system maximum fling
                    // velocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);

                    int velocityX = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();

                    int nextScreen = INVALID_SCREEN;
                    if (!inversedReading) {
                        if (orientation == HORIZONTAL) {
                            // A positive velocity means the finger moved right or down, towards
                            // the previous screen in normal reading. Inversed reading swaps the
                            // directions.
                            if (velocityX > FLING_MIN_VELOCITY && currentScreen > 0) {
                                // Fling hard enough to move left
                                nextScreen = currentScreen - 1;
                            } else if (velocityX < -FLING_MIN_VELOCITY && currentScreen < getChildCount() - 1) {
                                // Fling hard enough to move right
                                nextScreen = currentScreen + 1;
                            }
                        } else {
                            if (velocityY > FLING_MIN_VELOCITY && currentScreen > 0) {
                                // Fling hard enough to move down
                                nextScreen = currentScreen - 1;
                            } else if (velocityY < -FLING_MIN_VELOCITY && currentScreen < getChildCount() - 1) {
                                // Fling hard enough to move up
                                nextScreen = currentScreen + 1;
                            }
                        }
                    } else {
                        if (orientation == HORIZONTAL) {
                            if (velocityX < -FLING_MIN_VELOCITY && currentScreen > 0) {
                                // Fling hard enough to move left
                                nextScreen = currentScreen - 1;
                            } else if (velocityX > FLING_MIN_VELOCITY && currentScreen < getChildCount() - 1) {
                                // Fling hard enough to move right
                                nextScreen = currentScreen + 1;
                            }
                        } else {
                            if (velocityY < -FLING_MIN_VELOCITY && currentScreen > 0) {
                                // Fling hard enough to move down
                                nextScreen = currentScreen - 1;
                            } else if (velocityY > FLING_MIN_VELOCITY && currentScreen < getChildCount() - 1) {
                                // Fling hard enough to move up
                                nextScreen = currentScreen + 1;
                            }
                        }
                    }
                    // A fling that is too slow, or that is made on the first or last screen, falls
                    // back to snapping to the nearest screen.
                    if (nextScreen != INVALID_SCREEN) {
                        scrollToScreen(nextScreen);
                    } else {
                        snapToNearest();
                    }

                    // The tracker is only released after a drag. Otherwise it keeps collecting
                    // movements across gestures until releaseVelocityTracker is called.
                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                }
                touchState = TOUCH_STATE_REST;
                break;

            // A cancel resets the state without snapping, so the view can be left between two
            // screens.
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                break;
        }
        return true;
    }
    //endregion

    //region Public methods

    /**
     * snaps back to nearest page after a possible out of bound scroll
     */
    public void snapToNearest() {
        snapToNearestWithListener(null);
    }

    /**
     * Same as snapToNearest, with the GestureEngine in charge of the scroll
     * passed to the page change listeners.
     */
    public void snapToNearestWithListener(GestureEngine gestureEngine) {
        int screen = 0;
        if (!inversedReading) {
            if (orientation == HORIZONTAL) {
                int currentWidth = getWidth();
                // A zero size means the view has not been laid out yet. No snap happens then,
                // which also avoids a division by zero.
                if (currentWidth > 0) {
                    // Adding half a screen before the integer division rounds to the nearest
                    // screen. For example, width 1000, margin 20 and scrollX 1530 give (1530 +
                    // 500) / 1020 = 1.
                    screen = (getScrollX() + (currentWidth / 2)) / (currentWidth + marginViews);
                    startScroll(gestureEngine, screen, ANIMATION_DURATION);
                }
            } else {
                int currentHeight = getHeight();
                if (currentHeight > 0) {
                    screen = (getScrollY() + (currentHeight / 2)) / (currentHeight + marginViews);
                    startScroll(gestureEngine, screen, ANIMATION_DURATION);
                }
            }
        } else {
            if (orientation == HORIZONTAL) {
                int currentWidth = getWidth();
                if (currentWidth > 0) {
                    // When inversed, screens lie at negative scroll positions, so the scroll is
                    // negated to get a positive index.
                    screen = (-getScrollX() + (currentWidth / 2)) / (currentWidth + marginViews);
                    startScroll(gestureEngine, screen, ANIMATION_DURATION);
                }
            } else {
                int currentHeight = getHeight();
                if (currentHeight > 0) {
                    screen = (-getScrollY() + (currentHeight / 2)) / (currentHeight + marginViews);
                    startScroll(gestureEngine, screen, ANIMATION_DURATION);
                }
            }
        }
    }

    /**
     * scrolls to the neighbor screen pointed out by the indice
     * (little check so that we ignore screens out of range)
     *
     * @param whichScreen new screen
     */
    public void scrollToScreen(int whichScreen) {
        startScroll(null, whichScreen, ANIMATION_DURATION);
    }

    /**
     * Same as scrollToScreen with a custom duration in milliseconds
     *
     * @param whichScreen    new screen
     * @param transitionTime custom duration for transition between views
     */
    public void scrollToScreenWithDuration(int whichScreen, long transitionTime) {
        startScroll(null, whichScreen, transitionTime);
    }

    /**
     * Same as scrollToScreen, but linked to a GestureEngine that trigger it.
     * Used to associate a screen to its handling GestureEngine
     */
    public void scrollToScreenWithListener(GestureEngine gestureEngine, int whichScreen) {
        startScroll(gestureEngine, whichScreen, ANIMATION_DURATION);
    }

    /**
     * Starts the scroller and triggers the scrolling
     *
     * @param whichScreen    the selected page
     * @param transitionTime duration of the scroller
     */
    public void startScroll(GestureEngine gestureEngine, int whichScreen, long transitionTime)  {
        // A new scroll is ignored while the scroller is still running, so a request made
        // mid-animation is dropped rather than queued.
        if (scroller.isFinished()) {
            /* Set the gesture engine that handles this case */
            currentPage = gestureEngine;
            /* check value of the new page */
            whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
            // Target screen value
            targetScreen = whichScreen;
            // The next screen is recorded before listeners are notified, so the page transformer
            // is prepared before onPageSelected runs.
            if(targetScreen != currentScreen) {
                setTmpNextScreen(whichScreen);
            }
            if (targetScreen != currentScreen) {
                selectPage(gestureEngine, targetScreen);
            }
            // Current scroll value
            int currentX = getScrollX();
            int currentY = getScrollY();
            // Scroll axis
            boolean horizontal = orientation == HORIZONTAL;
            // The size to use to know the span
            int size = (horizontal) ? getWidth() : getHeight();
            // The span of one screen, margin included
            int span = size + marginViews;
            // The screen's offset is its index times one span, negated when reading is inversed
            // because the screens then sit at negative coordinates. For example, width 1000,
            // margin 20, screen 2 and scroll 0 give a delta of 2040, or -2040 when inversed.
            int delta = (whichScreen * span) * ((inversedReading) ? -1 : 1) - ((horizontal) ? currentX : currentY);
            // The time interpolation
            int durationLeft = (int) (((float) Math.abs(delta) / span) * transitionTime);
            // The target dX & dY
            int dX = (horizontal) ? delta : currentX;
            int dY = (horizontal) ? currentY : delta;
            // Save the current scroll coordinates
            scrollStartX = currentX;
            scrollStartY = currentY;
            // Start the scroll with these informations
            scroller.startScroll(currentX, currentY, dX, dY, durationLeft);
            // Redraw to run the scroll
            invalidate();
        }
    }

    /**
     * Notifies listeners that the given page is being selected by the given GestureEngine.
     *
     * @param gestureEngine the GestureEngine in charge, may be null
     * @param page          the selected page
     */
    protected void selectPage(GestureEngine gestureEngine, int page) {
        dispatchPageSelected(gestureEngine, page);
    }

    /**
     * Notifies listeners that the given GestureEngine is done with the page.
     *
     * @param gestureEngine the GestureEngine in charge, may be null
     * @param page          the page
     */
    protected void deselectPage(GestureEngine gestureEngine, int page) {
        dispatchPageDeselected(gestureEngine, page);
    }

    /**
     * Resumes page transformations.
     */
    public void resume(){
        paused = false;
    }

    /**
     * Pauses page transformations and aborts the current scroll.
     */
    public void pause(){
        // Aborting jumps the scroller to its final position, so the next computeScroll still
        // finalizes the target screen, without transforms.
        paused = true;
        scroller.abortAnimation();
    }
    /**
     * Sets the next screen to scroll into, in order to find the next screen
     * @param screenNext the next screen index
     */
    public void setTmpNextScreen(int screenNext) {
        // The transformer is only reinitialized when the value changes, and never while paused or
        // disabled.
        if(screenNext != tmpNextScreen) {
            tmpNextScreen = screenNext;
            if (pageTransformationEnabled && !paused) {
                initializePageTransformer();
            }
        }
    }

    /**
     * Returns the next screen to scroll into.
     * @return the next screen index
     */
    public int getTmpNextScreen(){
        return tmpNextScreen;
    }

    /**
     * Sets the transform state
     * @param b true to enable page transformations
     */
    public void setPageTransformationEnabled(boolean b) {
        pageTransformationEnabled = b;
    }

    /**
     * Returns the page transformation enabled state.
     * @return the state
     */
    public boolean getPageTransformationEnabled(){
        return pageTransformationEnabled;
    }

    /**
     * Advances the scroller animation and finalizes the screen change once it is done.
     */
    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves the view and schedules another frame. The
        // branches below run only once it has stopped.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(),  scroller.getCurrY());
            postInvalidate();

        } else if (targetScreen != currentScreen && targetScreen != INVALID_SCREEN) {
            if(!paused){
                // The transformer is applied before currentScreen moves to the target, so it still
                // receives the old screen and the next screen.
                getAdapter().applyTransformer(getContext(), currentScreen, tmpNextScreen);
                if (pageTransformationEnabled && tmpNextScreen != INVALID_SCREEN){
                    updatePageTransformation();
                    setTmpNextScreen(INVALID_SCREEN);
                }
            }
            // The deselect notification uses the GestureEngine stored when the scroll started, and
            // dispatchPageDeselected then clears it.
            currentScreen = Math.max(0, Math.min(targetScreen, getChildCount() - 1));
            deselectPage(currentPage, currentScreen);
            targetScreen = INVALID_SCREEN;
        } else if (targetScreen == currentScreen && targetScreen != INVALID_SCREEN){
            targetScreen = INVALID_SCREEN;
        }else if(tmpNextScreen == currentScreen && targetScreen == INVALID_SCREEN && pageTransformationEnabled && !paused && pageTransformer != null){
            /* If scroller is finished and the current view is the tmp screen*/
            pageTransformer.transformPage(getChildAt(currentScreen), 0f);
            setTmpNextScreen(INVALID_SCREEN);
        }
    }

    @Override
    public void scrollTo(int x, int y){
        super.scrollTo(x, y);
        // Every scroll, from a drag, a fling or setCurrentScreen, refreshes the transformation
        // whenever a next screen is pending.
        if(pageTransformationEnabled && tmpNextScreen != INVALID_SCREEN){
            updatePageTransformation();
        }
    }

    /**
     * Perform a new transformation between the current screen and the tmp screen
     */
    public void updatePageTransformation(){
        if(pageTransformer != null) {
            pageTransformer.setOrientation(getOrientation());

            float mDensity = 0f;
            // The camera distance stays 0 unless the transformer reverses the draw order. In that
            // case it is twice the density times the page size.
            if(pageTransformer.isDrawOrderReversed()) {
                mDensity = getContext().getResources().getDisplayMetrics().density * 2f;
            }
            View currentView = getChildAt(currentScreen);
            if(getOrientation() == HORIZONTAL) {
                if(currentView != null && currentView.getVisibility() != View.GONE) {
                    float viewCurrentLeft = currentView.getLeft();
                    float viewTotalWidth = currentView.getWidth();
                    // The position is the view's offset from the visible window, in page widths.
                    // For example, left 1000, scrollX 500 and width 1000 give 0.5, and 0 means the
                    // view is fully in view.
                    float currentTransformPosition = (viewCurrentLeft - getScrollX()) / viewTotalWidth;
                    pageTransformer.transformPage(currentView, currentTransformPosition);
                    currentView.setCameraDistance(mDensity * viewTotalWidth);
                }

                View nextView = getChildAt(tmpNextScreen);
                if(nextView != null && nextView.getVisibility() != View.GONE) {
                    float viewNextLeft = nextView.getLeft();
                    float viewTotalWidth = nextView.getWidth();
                    float nextTransformPosition = (viewNextLeft - getScrollX()) / viewTotalWidth;
                    pageTransformer.transformPage(nextView, nextTransformPosition);
                    nextView.setCameraDistance(mDensity * viewTotalWidth);
                }
            }
            else{
                if(currentView != null && currentView.getVisibility() != View.GONE) {
                    float viewCurrentTop = currentView.getTop();
                    float viewTotalHeight = currentView.getHeight();
                    float currentTransformPosition = (viewCurrentTop - getScrollY()) / viewTotalHeight;
                    pageTransformer.transformPage(currentView, currentTransformPosition);
                    currentView.setCameraDistance(mDensity * viewTotalHeight);
                }

                View nextView = getChildAt(tmpNextScreen);
                if(nextView != null && nextView.getVisibility() != View.GONE) {
                    float viewNextTop = nextView.getTop();
                    float viewTotalHeight = nextView.getHeight();
                    float nextTransformPosition = (viewNextTop - getScrollY()) / viewTotalHeight;
                    pageTransformer.transformPage(nextView, nextTransformPosition);
                    nextView.setCameraDistance(mDensity * viewTotalHeight);
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(final int x, final int y, final int oldX, final int oldY) {
        dispatchScrolled(scrollStartX, scrollStartY, x, y, oldX, oldY);
        super.onScrollChanged(x, y, oldX, oldY);
    }

    /**
     * @return the index of the currently displayed screen.
     */
    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Sets the current screen.
     *
     * @param currentScreen new screen to be displayed
     */
    public void setCurrentScreen(int currentScreen) {
        setCurrentScreen(currentScreen, true);
    }

    /**
     * Sets the current screen.
     *
     * @param currentScreen       new screen to be displayed
     * @param callStartScrollSide if true, notifies listeners of the page selection and deselection
     */
    public void setCurrentScreen(int currentScreen, boolean callStartScrollSide) {
        // The index is clamped, and the scroll jumps straight to that screen with no animation.
        this.currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        int x = 0;
        int y = 0;
        // When notifying, both the select and deselect events fire around the jump with a null
        // GestureEngine.
        if (callStartScrollSide) {
            selectPage(null, this.currentScreen);
        }
        if(!inversedReading){
            if (orientation == HORIZONTAL) {
                x += this.currentScreen * getWidth() + marginViews*this.currentScreen;
            } else {
                y += this.currentScreen * getHeight() + marginViews*this.currentScreen;
            }
        } else {
            if (orientation == HORIZONTAL) {
                x -= this.currentScreen * getWidth() + marginViews*this.currentScreen;
            } else {
                y -= this.currentScreen * getHeight() + marginViews*this.currentScreen;
            }
        }

        scrollTo(x, y);
        if (callStartScrollSide) {
            deselectPage(null, this.currentScreen);
        }
        invalidate();
    }

    public BasePagerAdapter getAdapter() {
        return adapter;
    }

    // The update flag is ignored, and this behaves the same as setAdapter(adapter).
    public void setAdapter(final BasePagerAdapter adapter, final boolean update) {
        setAdapter(adapter);
    }

    public void setAdapter(final BasePagerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Adds an {@link OnPageChangeListener} that will be triggered
     * upon scrolling to next/previous screen.
     *
     * @param listener the listener to add
     */
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(OnPageChangeListener.class, listener);
    }

    /**
     * Remove an {@link OnPageChangeListener}.
     *
     * @param listener the listener to remove
     */
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(OnPageChangeListener.class, listener);
    }

    /**
     * Sets on scroll listener
     *
     * @param listener the listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }
    //endregion

    //region Listeners utils

    /**
     * Notifies listeners that a new page has been loaded.
     * Keeps track of the associated GestureEngine.
     *
     * @param source    the GestureEngine in charge, may be null
     * @param whichPage the selected page
     */
    public void dispatchPageSelected(GestureEngine source, int whichPage) {
        // The source stays recorded as the GestureEngine in charge until the matching deselect
        // clears it.
        currentPage = source;
        Object listenerList[] = listeners.getListeners(OnPageChangeListener.class);
        for (int i = 0; i < listenerList.length; i++) {
            ((OnPageChangeListener) listenerList[i]).onPageSelected(this, whichPage, source);
        }
    }

    /**
     * Notifies listeners that a page has been exited.
     *
     * @param source    the GestureEngine in charge, may be null
     * @param whichPage the page
     */
    public void dispatchPageDeselected(GestureEngine source, int whichPage) {
        Object listenerList[] = listeners.getListeners(OnPageChangeListener.class);
        for (int i = 0; i < listenerList.length; i++) {
            ((OnPageChangeListener) listenerList[i]).onPageDeselected(this, whichPage, source);
        }
        currentPage = null;
    }

    /**
     * To be called upon touch event
     *
     * @param ev the touch event
     */
    public void addVelocityMovement(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    public VelocityTracker getVelocityTracker() {
        return velocityTracker;
    }

    public void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * When scroll occurs, notifies the scroll listener.
     */
    public void dispatchScrolled(int startX, int startY, int currentX, int currentY, int deltaX, int deltaY) {
        if (scrollListener != null) {
            scrollListener.onScrolled(startX, startY, currentX, currentY, deltaX, deltaY);
        }
    }

    public void setSnapEnableWhenScaled(boolean isSnap) {
        snapEnabledWhenScaled = isSnap;
    }

    public boolean isSnapEnabledWhenScaled() {
        return snapEnabledWhenScaled;
    }
    //endregion

    /**
     * Initializes the page transformer from the adapter, or resets it to the
     * default one when no next screen is set.
     */
    public void initializePageTransformer() {
        if (tmpNextScreen != INVALID_SCREEN) {
            // An existing transformer is kept. The adapter is only asked for one when none is set,
            // and a reset installs the NONE transformer again.
            if(pageTransformer == null) {
                BasePagerAdapter defaultAdapter = getAdapter();
                if (defaultAdapter != null) {
                    pageTransformer = defaultAdapter.getPageTransformer(getContext(),currentScreen,tmpNextScreen);
                }
                else{
                    Log.e(TAG, "null adapter in initializePageTransformer. Adapter can't be null.");
                    // Either way the transformer falls back to the NONE transition with fading
                    // turned off.
                    resetPageTransformer();
                }
                if(pageTransformer != null) {
                    pageTransformer.setOrientation(getOrientation());
                } else {
                    resetPageTransformer();
                }
            }
        }
        else {
            resetPageTransformer();
        }
    }

    protected void resetPageTransformer() {
        pageTransformer = TransformerRegistry.getInstance().getTransformer(PageTransition.TransitionType.NONE);
        if(pageTransformer != null) {
            pageTransformer.setFadeEnabled(false);
            pageTransformer.setOrientation(getOrientation());
        }
    }

    //region Listeners
    public interface OnPageChangeListener extends EventListener {

        /**
         * When a page is selected
         *
         * @param source Source of event
         * @param index  The current page
         * @param src    The GestureEngine in charge, may be null
         */
        void onPageSelected(PagerLayout source, int index, GestureEngine src);

        /**
         * When a page is deselected.
         *
         * @param source Source of event
         * @param index  The current page
         * @param src    The GestureEngine in charge, may be null
         */
        void onPageDeselected(PagerLayout source, int index, GestureEngine src);
    }

    public interface OnScrollListener {

        void onScrolled(int startX, int startY, int currentX, int currentY, int deltaX, int deltaY);
    }

    //endregion

    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any running scroll is stopped, since its target was worked out for the old size.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
    }

}
