/*
 * Wraps another gesture handler and offers each gesture to it first. Gestures the delegate
 * declines fall back to the inherited base logic, which locks this handler onto the pager's axis.
 * The locks then route that axis's scrolls and its end to this handler, and everything else to the
 * delegate. A start time set by markGestureStart lets an elastic subclass refuse a gesture that
 * comes soon after a snap begins; -1 means no time is held.
 */
package com.ralvavan.dp.reader.widget.pager.gesture;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.SafeHandler;

/**
 * A handler that forwards gestures to a delegate handler and handles itself the scrolls that the delegate does not take.
 * 
 */
public abstract class DelegatingGestureHandler extends BasePagerGestureHandler {

    protected Handler handler;
    protected GestureContext lastDirection = GestureContext.None;
    private BasePagerGestureHandler delegate;
    protected long gestureStartTime;
    /**
     * Stays false with the one-argument constructor, and only when true does beginGesture apply
     * its time window.
     */
    protected boolean elasticEnabled;

    public DelegatingGestureHandler(BasePagerGestureHandler delegate) {
        super(delegate.getPager());
        this.delegate = delegate;

        handler = SafeHandler.getInstance().createHandler();
        gestureStartTime = -1;
    }

    public DelegatingGestureHandler(BasePagerGestureHandler delegate, boolean elasticEnabled) {
        super(delegate.getPager());
        this.elasticEnabled = elasticEnabled;
        this.delegate = delegate;
        handler = SafeHandler.getInstance().createHandler();
        gestureStartTime = -1;
    }

    protected void markGestureStart() {
        gestureStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public ViewGroup getContainer() {
        return delegate.getContainer();
    }

    @Override
    public AVEDocument.NavigationModeType getNavigationMode() {
        return delegate.getNavigationMode();
    }

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        return delegate.isContainsGesture(point);
    }

    @Override
    public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
        boolean begin = delegate.beginGesture(type, context, point);
        // A delegate gesture in a new direction clears any held start time, so the window no
        // longer applies.
        if (begin && lastDirection != context) {
            lastDirection = context;
            gestureStartTime = -1;
        }

        // Handle gestures that are not taken by the delegate
        if (!begin) {
            begin = super.beginGesture(type, context, point);
            // Example: a gesture 1000 ms after the start is refused and unlocks both axes; one
            // after 2500 ms, or within 700 ms, is accepted; past 700 ms the start time is cleared
            // either way.
            if (begin && elasticEnabled && gestureStartTime > 0) {
                long time = SystemClock.elapsedRealtime() - gestureStartTime;
                if (time > 2000) {
                    gestureStartTime = -1;
                } else if (time > 700) {
                    horizontalLocked = false;
                    verticalLocked = false;
                    gestureStartTime = -1;
                    begin = false;

                }
            }
        }
        return begin;
    }

    @Override
    public boolean endGesture(GestureType type, GestureContext context) {
        // The locks are this handler's own, set by the inherited beginGesture. A locked axis is
        // ended by the base logic, which settles and unlocks, and all else is ended by the
        // delegate.
        return horizontalLocked && type == GestureType.ScrollHorizontal || verticalLocked && type == GestureType.ScrollVertical ? super.endGesture(type, context) : delegate.endGesture(
                type, context);
    }

    @Override
    public GestureResult scale(float x, float y, float factor) {
        return delegate.scale(x, y, factor);
    }

    @Override
    public GestureResult scrollHorizontal(MotionEvent e, float distance) {
        GestureResult result = GestureResult.NotHandled;
        // When locked, the base logic calls this class's scrollByHorizontal if the pager is
        // horizontal; otherwise it reports the scroll as not handled.
        if (horizontalLocked) {
            result = super.scrollHorizontal(e, distance);
        } else {
            result = delegate.scrollHorizontal(e, distance);
        }
        return result;
    }

    @Override
    public GestureResult scrollVertical(MotionEvent e, float distance) {
        GestureResult result = GestureResult.NotHandled;
        if (verticalLocked) {
            result = super.scrollVertical(e, distance);
        } else {
            result = delegate.scrollVertical(e, distance);
        }

        return result;
    }

    @Override
    public boolean fling(float x, float y) {
        return delegate.fling(x, y);
    }

    public enum ElasticMode {
        NONE, ELLASTIC, ELLASTICONCE
    }

}
