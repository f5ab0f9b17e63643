package com.ralvavan.dp.reader.widget.pager.gesture;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.utils.DeviceUtils;

/**
 * A base class that handle a scroll in a given direction (vertical or horizontal).
 * 
 */
public abstract class BasePagerGestureHandler implements GestureEngine {

    protected Rect scrollBounds = new Rect();
    protected boolean horizontalLocked;
    protected boolean verticalLocked;

    // Callbacks
    private Runnable doubleTapAction;
    private Runnable singleTapAction;

    private GestureFilter filter;

    protected PagerLayout pager;

    private boolean enabled;

    public BasePagerGestureHandler(PagerLayout pager) {
        this.pager = pager;
        enabled = true;
    }

    /**
     * Retrieve the current pager managed by this engine.
     * 
     * @return {@link #pager}
     */
    public PagerLayout getPager() {
        return pager;
    }

    /**
     * Set a runnable to be called on double tap.
     * 
     * @param action
     */
    public void setDoubleTapAction(Runnable action) {
        doubleTapAction = action;
    }

    /**
     * Set a runnable to be called on single tap.
     * 
     * @param action
     */
    public void setSingleTapAction(Runnable action) {
        singleTapAction = action;
    }

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        return true;
    }

    @Override
    public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {

        // Bounds are refreshed at every gesture start so later checks use the pager's current
        // bounds.
        scrollBounds = pager.getScrollBounds();

        boolean handled = false;

        // Orientation 0 takes horizontal scrolls and 1 takes vertical ones; only a scroll along
        // the pager's axis locks it.
        if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0 || type == GestureType.ScrollVertical && pager.getOrientation() == 1) {

            if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0) {
                horizontalLocked = true;
            }
            if (type == GestureType.ScrollVertical && pager.getOrientation() == 1) {
                verticalLocked = true;
            }

            if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
                // The axis is locked even when the scroll is not allowed, so later scroll calls on
                // that axis still go to this handler.
                if (isHandledScroll(type, context)) {
                    updateScrollBounds();
                    handled = true;
                }
            }
        }

        // A cross-axis scroll while an axis is locked is swallowed so it does not reach other
        // handlers.
        if (type == GestureType.ScrollHorizontal && verticalLocked || type == GestureType.ScrollVertical && horizontalLocked) {
            handled = true;
        }

        if (type == GestureType.DoubleTap && doubleTapAction != null) {
            // Tap actions are posted to the pager rather than run inline, so they run after the
            // current gesture dispatch.
            pager.post(doubleTapAction);
            handled = true;
        }
        if (type == GestureType.SingleTapUpConfirmed && singleTapAction != null) {
            pager.post(singleTapAction);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean endGesture(GestureType type, GestureContext context) {
        boolean handled = false;

        if (type == GestureType.ScrollHorizontal && pager.getOrientation() == 0) {
            settle();
            handled = true;
        }
        if (type == GestureType.ScrollVertical && pager.getOrientation() == 1) {
            settle();
            handled = true;
        }

        // Both locks are cleared at the end of any scroll, whatever the orientation.
        if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
            horizontalLocked = false;
            verticalLocked = false;
        }

        return handled;
    }

    @Override
    public GestureResult scale(float x, float y, float factor) {
        return GestureResult.NotHandled;
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent e, float distance) {
        boolean handled = false;

        if (pager.getOrientation() == 0 && enabled) {
            // The float distance is truncated toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2.
            handled = scrollByHorizontal(e, (int) distance);
            if (!handled) {
                // A refused scroll brings the pager back into place at once.
                settle();
            }
        }

        // DispatchNotHandled lets the scroll pass on when this handler did not move the pager.
        return handled ? GestureResult.Handled : GestureResult.DispatchNotHandled;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent e, float distance) {
        boolean handled = false;

        if (pager.getOrientation() == 1 && enabled) {
            handled = scrollByVertical(e, (int) distance);
            if (!handled) {
                settle();
            }

        }

        return handled ? GestureResult.Handled : GestureResult.DispatchNotHandled;
    }

    @Override
    public boolean fling(float x, float y) {
        return false;
    }

    /**
     * Evaluate if a given scrolling on the pager can be performed within the given bounds.
     * 
     * @param type
     * @param context
     * @param scrollBounds
     *            the bounds to use, or null to use the bounds of the pager.
     * @return true if the scroll can be performed.
     */
    public boolean isScrollAllowed(GestureType type, GestureContext context, Rect scrollBounds) {
        boolean handled = false;
        int scrollX = pager.getScrollX();
        int scrollY = pager.getScrollY();

        // With snapping enabled when scaled, the on-screen position checks below are skipped.
        boolean pointsAdjusted = pager.isSnapEnabledWhenScaled();

        int[] backingLocation = new int[2];
        pager.getLocationOnScreen(backingLocation);
        Point displaySize = DeviceUtils.getDisplaySize(pager.getContext());
        if (scrollBounds == null) {
            scrollBounds = pager.getScrollBounds();
        }

        if (!pager.isInversedReading()) {
            if (pager.getOrientation() == 1) {
                if (type == GestureType.ScrollVertical) {
                    if (context == GestureContext.Top) {
                        // Scrolling toward the bottom is allowed only below the bottom bound and
                        // when the pager fits the display or its lower edge is on screen, with 2
                        // pixels of slack.
                        if (scrollY < scrollBounds.bottom && (pointsAdjusted || displaySize.y >= pager.getHeight() || displaySize.y + 2 >= pager.getHeight() + backingLocation[1])) {
                            handled = true;
                        }
                    } else {
                        if (context == GestureContext.Bottom && scrollY > scrollBounds.top) {
                            // Scrolling back up needs the pager's top edge at or below the screen
                            // top.
                            if (pointsAdjusted || backingLocation[1] >= 0) {
                                handled = true;
                            }
                        }
                    }
                }
            } else {
                if (type == GestureType.ScrollHorizontal) {
                    if (context == GestureContext.Left) {
                        // Same rule on the horizontal axis, with 1 pixel of slack.
                        if (scrollX < scrollBounds.right && (pointsAdjusted || displaySize.x >= pager.getWidth() || displaySize.x + 1 >= pager.getWidth() + backingLocation[0])) {
                            handled = true;
                        }
                    } else {
                        if (context == GestureContext.Right && scrollX > scrollBounds.left) {
                            if (pointsAdjusted || backingLocation[0] >= 0) {
                                handled = true;
                            }
                        }
                    }
                }
            }
        } else {
            // Inversed reading: the bounds are compared the other way round
            if (pager.getOrientation() == 1) {
                if (type == GestureType.ScrollVertical) {
                    if (context == GestureContext.Top) {
                        // In inversed reading the bounds are expected to be negative, so the
                        // comparisons here are mirrored.
                        if (scrollY < scrollBounds.top) {
                            handled = true;
                        }
                    } else {
                        if (context == GestureContext.Bottom && scrollY > scrollBounds.bottom) {
                            handled = true;
                        }
                    }
                }
            } else {
                if (type == GestureType.ScrollHorizontal) {
                    if (context == GestureContext.Left) {
                        if (scrollX < scrollBounds.left) {
                            handled = true;
                        }
                    } else if (context == GestureContext.Right) {
                        if (scrollX > scrollBounds.right) {
                            handled = true;
                        }
                    }
                }
            }
        }

        return handled;
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureContext context) {

        Rect scrollBounds = this.scrollBounds;

        boolean accepted = true;
        if (filter != null) {
            accepted = filter.accept(pager, type, context);
        }
        // The filter can veto a scroll before the bounds are checked.
        return accepted ? isScrollAllowed(type, context, scrollBounds) : false;
    }

    public void setFilter(GestureFilter filter) {
        this.filter = filter;
    }

    /**
     * Scroll by a given distance (using the property of the view).
     * 
     * @param e
     * @param distance
     * @return whether the scroll was handled or not.
     */
    public abstract boolean scrollByHorizontal(MotionEvent e, int distance);

    public abstract ViewGroup getContainer();

    /**
     * Scroll by a given distance (using the property of the view).
     * 
     * @param e
     * @param distance
     * @return whether the scroll was handled or not.
     */
    public abstract boolean scrollByVertical(MotionEvent e, int distance);

    public abstract AVEDocument.NavigationModeType getNavigationMode();

    /**
     * Refresh the bounds in which the scroll can be done.
     */
    public abstract void updateScrollBounds();

    /**
     * Called when a scroll ends or could not be handled, to bring the pager back into place.
     */
    public abstract void settle();

    public interface GestureFilter {
        /**
         * @param pager
         * @param type
         * @param context
         * @return true if the handler is authorized to work on the given set of arguments
         */
        public boolean accept(PagerLayout pager, GestureType type, GestureContext context);
    }

}
