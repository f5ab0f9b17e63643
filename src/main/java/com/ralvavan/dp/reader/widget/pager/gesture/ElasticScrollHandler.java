/*
 * Lets a pager be dragged past its first and last screens and pulls it back afterwards. Scrolls
 * the delegate declines are checked against bounds widened by one pager width or height, and are
 * moved only when they reach or cross an edge. A move is halved when it goes further out. settle
 * then scrolls back to the edge screen and records the start time. snapPending marks a running
 * snap so that one following fling is swallowed rather than passed to the delegate.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

/**
 * An elastic scroll handler that lets the pager scroll beyond its first and last screens at half speed,<br>
 * and scrolls it back when the scroll ends.
 * 
 */
public class ElasticScrollHandler extends DelegatingGestureHandler {

    /**
     * Set when a snap starts. Cleared when a gesture begins with no start time held, when this
     * handler ends its own locked scroll or a fling, or by the one fling it swallows.
     */
    private boolean snapPending;

    public ElasticScrollHandler(BasePagerGestureHandler delegate) {
        super(delegate);
        snapPending = false;
    }

    public ElasticScrollHandler(BasePagerGestureHandler delegate, boolean withTimeout) {
        super(delegate, withTimeout);
        snapPending = false;
    }

    @Override
    protected void markGestureStart() {
        super.markGestureStart();
        snapPending = true;
    }

    @Override
    public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
        boolean consumed = super.beginGesture(type, context, point);

        // The parent clears the start time on a delegate direction change or an expired or refused
        // window, and with it the pending snap is dropped.
        if (gestureStartTime == -1) {
            snapPending = false;
        }

        return consumed;
    }

    @Override
    public boolean endGesture(GestureType type, GestureContext context) {
        if (horizontalLocked && type == GestureType.ScrollHorizontal || verticalLocked && type == GestureType.ScrollVertical || type == GestureType.Fling) {
            snapPending = false;
        }

        return super.endGesture(type, context);
    }

    @Override
    public boolean fling(float x, float y) {
        boolean processed = false;
        // While a snap is pending, the first fling is consumed and reported unprocessed without
        // reaching the delegate.
        if (!snapPending) {
            processed = super.fling(x, y);
        } else {
            snapPending = false;
        }
        return processed;
    }

    /**
     * Initiate the horizontal snapping.<br>
     * Scrolls the pager back when it is beyond its first or last screen.
     */
    protected void snapHorizontal() {
        boolean snapping = false;
        final int currentScreen = pager.getCurrentScreen();
        final int screenCount = pager.getChildCount();

        if (!pager.isInversedReading()) {
            // In normal reading, a negative scrollX on the first screen or one past
            // scrollBounds.right on the last is overscroll; inversed reading flips both checks.
            // scrollBounds holds the value from the last isHandledScroll or updateScrollBounds
            // call.
            if (currentScreen == 0 && pager.getScrollX() < 0) {
                pager.startScroll(this, 0, 1500);
                snapping = true;
            } else if (currentScreen == screenCount - 1 && pager.getScrollX() > scrollBounds.right) {
                pager.startScroll(this, screenCount - 1, 1500);
                snapping = true;
            }
        } else {
            if (currentScreen == 0 && pager.getScrollX() > 0) {
                pager.startScroll(this, 0, 1500);
                snapping = true;
            } else if (currentScreen == screenCount - 1 && pager.getScrollX() < scrollBounds.right) {
                pager.startScroll(this, screenCount - 1, 1500);
                snapping = true;
            }
        }

        if (snapping) {
            // Recording the start lets the parent refuse a new gesture that comes between 700 and
            // 2000 ms after this point, when elasticity is on.
            markGestureStart();
        }
    }

    /**
     * Initiate the vertical snapping.<br>
     * Scrolls the pager back when it is beyond its first or last screen.
     */
    protected void snapVertical() {
        boolean snapping = false;

        final int currentScreen = pager.getCurrentScreen();
        final int screenCount = pager.getChildCount();

        // Same checks as snapHorizontal, applied to scrollY against scrollBounds.bottom.
        if (!pager.isInversedReading()) {
            if (currentScreen == 0 && pager.getScrollY() < 0) {
                pager.startScroll(this, 0, 1500);
                snapping = true;
            } else if (currentScreen == screenCount - 1 && pager.getScrollY() > scrollBounds.bottom) {
                pager.startScroll(this, screenCount - 1, 1500);
                snapping = true;
            }
        } else {
            if (currentScreen == 0 && pager.getScrollY() > 0) {
                pager.startScroll(this, 0, 1500);
                snapping = true;
            } else if (currentScreen == screenCount - 1 && pager.getScrollY() < scrollBounds.bottom) {
                pager.startScroll(this, screenCount - 1, 1500);
                snapping = true;
            }
        }

        if (snapping) {
            markGestureStart();
        }
    }

    @Override
    public boolean isHandledScroll(GestureType type, GestureContext context) {

        scrollBounds = pager.getScrollBounds();

        // Example, normal reading: width 1000, height 800, bounds right 3000 and bottom 0 give the
        // rect (-1000, -800, 4000, 800), so scrolling up to one screen beyond either end is still
        // allowed; inversed reading negates the margins.
        int additional = (pager.isInversedReading() ? -1 : 1) * pager.getHeight();
        int horizAdditional = (pager.isInversedReading() ? -1 : 1) * pager.getWidth();
        boolean allowed = isScrollAllowed(type, context, new Rect(-horizAdditional, -additional, horizAdditional + scrollBounds.right, additional + scrollBounds.bottom));

        return allowed;
    }

    @Override
    public void updateScrollBounds() {
        scrollBounds = pager.getScrollBounds();
    }

    @Override
    public boolean scrollByHorizontal(MotionEvent e, int distance) {
        int scrollX = pager.getScrollX();

        // Only scrolls outside the bounds are done here, at half speed when moving further out
        if (!pager.isInversedReading()) {
            // Example, normal reading with right 3000: at scrollX -40, distance -30 targets -70
            // and, already at the edge and moving out, scrolls by -15. Distance +30 targets -10
            // and scrolls the full 30. At scrollX 100, distance 50 stays inside and nothing moves.
            if (scrollX + distance <= 0 || scrollX + distance >= scrollBounds.right) {
                if (distance < 0 && scrollX <= 0 || distance > 0 && scrollX >= scrollBounds.right) {
                    distance /= 2;
                }
                pager.scrollBy(distance, 0);
            }
        } else {
            if (scrollX + distance >= 0 || scrollX + distance <= scrollBounds.right) {
                if (distance > 0 && scrollX >= 0 || distance < 0 && scrollX <= scrollBounds.right) {
                    distance /= 2;
                }
                pager.scrollBy(distance, 0);
            }
        }

        // Always reports handled, even when nothing moved, so the base scrollHorizontal never
        // settles mid-scroll.
        return true;
    }

    @Override
    public boolean scrollByVertical(MotionEvent e, int distance) {
        int scrollY = pager.getScrollY();

        // Only scrolls outside the bounds are done here, at half speed when moving further out
        if (!pager.isInversedReading()) {
            if (scrollY + distance <= 0 || scrollY + distance >= scrollBounds.bottom) {
                if (distance < 0 && scrollY <= 0 || distance > 0 && scrollY >= scrollBounds.bottom) {
                    distance /= 2;
                }
                pager.scrollBy(0, distance);
            }
        } else {
            if (scrollY + distance >= 0 || scrollY + distance <= scrollBounds.bottom) {
                if (distance > 0 && scrollY >= 0 || distance < 0 && scrollY <= scrollBounds.bottom) {
                    distance /= 2;
                }
                pager.scrollBy(0, distance);
            }
        }

        return true;
    }

    @Override
    public void settle() {
        if (pager.getOrientation() == 0) {
            snapHorizontal();
        }
        if (pager.getOrientation() == 1) {
            snapVertical();
        }
    }
}
