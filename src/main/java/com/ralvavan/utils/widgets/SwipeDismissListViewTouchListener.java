/*
 * Turns horizontal drags on ListView rows into swipe-to-dismiss. A down on a row the callbacks
 * allow records the row, its position and start x, and starts a velocity tracker. Moves past the
 * touch slop take the gesture from the list and slide and fade the row. Up or cancel either slides
 * the row out or brings it back, then clears the gesture state. The callbacks learn of a dismissal
 * only when the slide-out ends.
 */
package com.ralvavan.utils.widgets;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped away sideways. A row dragged past half its width, or
 * flung in the direction of the drag, slides out and the callbacks get its position; a shorter
 * drag puts it back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView _listView;
    private final DismissCallbacks _callbacks;
    private final int _touchSlop;
    private final int _minFlingVelocity;
    private final long _animationTime;

    private View _downView;
    private int _downPosition;
    private float _downX;
    private boolean _swiping;
    private VelocityTracker _velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        _listView = listView;
        _callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        _touchSlop = configuration.getScaledTouchSlop();
        // The platform's minimum fling speed times 16, so only a fast flick counts as a fling.
        _minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        _animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downPosition = _listView.pointToPosition((int) event.getX(), (int) event.getY());
                // Rows the callbacks refuse leave _downView null, so the later moves and the up
                // are ignored.
                if (_downPosition != AbsListView.INVALID_POSITION && _callbacks.canDismiss(_downPosition)) {
                    // Child views are indexed from the first visible row: position 12 with first
                    // visible 10 is child 2.
                    _downView = _listView.getChildAt(_downPosition - _listView.getFirstVisiblePosition());
                    _downX = event.getRawX();
                    _velocityTracker = VelocityTracker.obtain();
                    _velocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (_downView == null) {
                    return false;
                }
                _velocityTracker.addMovement(event);
                // Raw screen coordinates are used, so the row's own translation does not change
                // the measured distance.
                float deltaX = event.getRawX() - _downX;
                if (!_swiping && Math.abs(deltaX) > _touchSlop) {
                    // From here on the row takes the gesture: the list stops its scroll or click.
                    _swiping = true;
                    // The list's parents stop intercepting, and the synthetic cancel ends any
                    // press or scroll the list had begun.
                    _listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    _listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (_swiping) {
                    _downView.setTranslationX(deltaX);
                    // Opacity reaches zero at half the row's width. For a 400-pixel row, a
                    // 100-pixel drag gives 0.5 and a 200-pixel drag gives 0.
                    _downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / _downView.getWidth()));
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_downView == null) {
                    return false;
                }
                boolean swiped = _swiping;
                float distance = event.getRawX() - _downX;
                _velocityTracker.addMovement(event);
                // Velocities are in pixels per second.
                _velocityTracker.computeCurrentVelocity(1000);
                float velocityX = _velocityTracker.getXVelocity();
                // A cancel never dismisses. On up, the row goes if it was dragged past half its
                // width (integer half, so 401 gives 200), or if it was flung fast, more sideways
                // than vertically, in the direction of the drag.
                boolean dismiss = swiped && event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(distance) > _downView.getWidth() / 2
                        || (Math.abs(velocityX) >= _minFlingVelocity && Math.abs(velocityX) > Math.abs(_velocityTracker.getYVelocity())
                        && (velocityX < 0) == (distance < 0)));
                if (dismiss) {
                    dismiss(_downView, _downPosition, distance < 0);
                } else if (swiped) {
                    // A swipe that falls short slides the row back and restores its opacity.
                    _downView.animate().translationX(0).alpha(1).setDuration(_animationTime);
                }
                // A new tracker is obtained on each accepted down, so it is recycled here and all
                // gesture state is cleared.
                _velocityTracker.recycle();
                _velocityTracker = null;
                _downView = null;
                _swiping = false;
                // True only when this gesture was a swipe, so plain taps still reach the list.
                return swiped;

            default:
                return false;
        }
    }

    private void dismiss(final View row, final int position, boolean toLeft) {
        row.animate().translationX(toLeft ? -row.getWidth() : row.getWidth()).alpha(0).setDuration(_animationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The row view goes back in place for the adapter's next use.
                        row.setTranslationX(0);
                        row.setAlpha(1);
                        // The position is the one found at the down; the callbacks receive it as a
                        // single-element array.
                        _callbacks.onDismiss(_listView, new int[] {position});
                    }
                });
    }
}
