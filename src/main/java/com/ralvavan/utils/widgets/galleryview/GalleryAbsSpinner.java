package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of the item views of an adapter, side by side with a spacing, scrolled by a drag or a
 * fling (slowed by a deceleration coefficient) and, when auto scroll is on, settled on an item. The
 * item whose start is the nearest to the left edge (or the item at the centre, when the centre item
 * is the selected one) is the selected item: the listeners hear of each change while the strip moves and once it stops, and an
 * animation of the class given plays on it. The moves made by hand are passed on to the strips
 * that scroll with this one; the moves asked for in code are not.
 */
public class GalleryAbsSpinner extends ViewGroup {

    /** The only type: the items in a row. */
    public static final int HORIZONTAL_LIST_VIEW = 0;

    private static final int SETTLE_DURATION = 300;

    public interface OnItemSelectedChangeListener {

        /** The strip stopped on another item. */
        void onItemSelectedChange(int position);

        /** Another item reached the reference point while the strip moves. */
        void onItemSelectedChangeInLayout(int position);

        /** An item was double tapped. */
        void onItemValidated(int position);
    }

    private Adapter _adapter;
    private int _spacing;
    private int _gravity = Gravity.TOP;
    private int _galleryType = HORIZONTAL_LIST_VIEW;
    private boolean _centerItemSelected = true;
    private float _velocityCoefficient = 1f;
    private boolean _doubleTapListenerEnable = true;
    private Class<?> _animationClass;
    private boolean _autoScrollActivate = true;
    private final List<OnItemSelectedChangeListener> _listeners = new ArrayList<OnItemSelectedChangeListener>();
    private final List<GalleryAbsSpinner> _scrollDispatchViews = new ArrayList<GalleryAbsSpinner>();

    private final OverScroller _scroller;
    private final GestureDetector _gestureDetector;
    private final int _touchSlop;
    private VelocityTracker _velocityTracker;
    private float _downX;
    private float _lastX;
    private boolean _dragging;
    /** The scroller runs a move made by hand (a fling or the settling after it). */
    private boolean _scrollByHand;
    private boolean _settling;

    private int _selection = -1;
    private int _reportedSelection = -1;
    private int _pendingItem = -1;
    private int _pendingPart;

    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildItems();
        }

        @Override
        public void onInvalidated() {
            buildItems();
        }
    };

    private final Runnable _scrollStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                moveTo(_scroller.getCurrX(), _scrollByHand);
                postOnAnimation(this);
            } else if (_scrollByHand && !_settling) {
                settle();
            } else {
                _scrollByHand = false;
                _settling = false;
                reportSelection(false);
            }
        }
    };

    public GalleryAbsSpinner(Context context) {
        super(context);
        _scroller = new OverScroller(context);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                int position = positionAt(getScrollX() + (int) event.getX());
                for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
                    listener.onItemValidated(position);
                }
                return true;
            }
        });
    }

    public void setSpacing(int spacing) {
        _spacing = spacing;
        requestLayout();
    }

    /** Where the items lower than the strip stand: Gravity.TOP, CENTER_VERTICAL or BOTTOM. */
    public void setGravity(int gravity) {
        _gravity = gravity;
        requestLayout();
    }

    public void setGalleryType(int galleryType) {
        _galleryType = galleryType;
    }

    public void setAdapter(Adapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }
        _adapter = adapter;
        _adapter.registerDataSetObserver(_dataSetObserver);
        buildItems();
    }

    /** True: the item at the centre is the selected one; false: the item at the left edge. */
    public void setCenterItemSelected(boolean centerItemSelected) {
        _centerItemSelected = centerItemSelected;
    }

    /** The share of a fling's speed that the strip keeps. */
    public void setVelocityDecelerationCoeficiant(float coefficient) {
        _velocityCoefficient = coefficient;
    }

    /** True: a double tap validates the item under it; false: the items take their own taps. */
    public void setDoubleTapListenerEnable(boolean enable) {
        _doubleTapListenerEnable = enable;
    }

    /** The class of the animation (built through its constructor without arguments) played on the item selected. */
    public void setAnimationClass(Class animationClass) {
        _animationClass = animationClass;
    }

    /** True: the strip settles on the selected item once moved by hand. */
    public void setAutoScrollActivate(boolean activate) {
        _autoScrollActivate = activate;
    }

    public void addItemSelectedListener(OnItemSelectedChangeListener listener) {
        _listeners.add(listener);
    }

    /** The moves made by hand on this strip move that one too, by as many pixels. */
    public void addViewToDispatchScroll(GalleryAbsSpinner view) {
        _scrollDispatchViews.add(view);
    }

    public View getItemSelected() {
        return getChildAt(Math.max(0, _selection));
    }

    /** Brings an item to the reference point and selects it. */
    public void setSelection(int position) {
        setSelection(position, 0, false);
    }

    /**
     * Brings a part of an item to the reference point: the parts of an item are as wide as an item
     * (with its spacing) of the first strip that scrolls with this one.
     */
    public void setSelection(int item, int part, boolean animate) {
        _pendingItem = item;
        _pendingPart = part;
        if (getWidth() == 0 || isLayoutRequested()) {
            return;
        }
        View child = getChildAt(item);
        if (child == null) {
            _pendingItem = -1;
            return;
        }
        int partWidth = 0;
        if (part > 0 && !_scrollDispatchViews.isEmpty()) {
            GalleryAbsSpinner other = _scrollDispatchViews.get(0);
            if (other.getChildCount() == 0 || other.getChildAt(0).getWidth() == 0) {
                return;
            }
            partWidth = other.getChildAt(0).getWidth() + other._spacing;
        }
        _pendingItem = -1;
        int target = clamp(child.getLeft() + part * partWidth - (_centerItemSelected ? getWidth() / 2 - child.getWidth() / 2 : 0));
        _scroller.forceFinished(true);
        if (animate) {
            _scrollByHand = false;
            _settling = true;
            _scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SETTLE_DURATION);
            postOnAnimation(_scrollStep);
        } else {
            moveTo(target, false);
            reportSelection(true);
        }
    }

    /** Moves the items by that many pixels: to the right when positive. */
    public void scrollByPixel(int pixels) {
        moveTo(getScrollX() - pixels, false);
        reportSelection(false);
    }

    private void buildItems() {
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        for (int i = 0; i < _adapter.getCount(); i++) {
            View view = _adapter.getView(i, i < old.size() ? old.get(i) : null, this);
            addViewInLayout(view, i, view.getLayoutParams() != null ? view.getLayoutParams() : generateDefaultLayoutParams(), true);
        }
        _selection = -1;
        _reportedSelection = -1;
        requestLayout();
        invalidate();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int height = b - t;
        int vertical = _gravity & Gravity.VERTICAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int top = vertical == Gravity.BOTTOM ? height - child.getMeasuredHeight()
                    : vertical == Gravity.CENTER_VERTICAL ? (height - child.getMeasuredHeight()) / 2 : 0;
            child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + _spacing;
        }
        if (_pendingItem >= 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (_pendingItem >= 0) {
                        setSelection(_pendingItem, _pendingPart, false);
                    }
                }
            });
        } else {
            scrollTo(clamp(getScrollX()), 0);
        }
    }

    private int minScroll() {
        return getChildCount() == 0 || !_centerItemSelected ? 0 : centerOf(0) - getWidth() / 2;
    }

    private int maxScroll() {
        if (getChildCount() == 0) {
            return 0;
        }
        int last = getChildCount() - 1;
        return _centerItemSelected ? centerOf(last) - getWidth() / 2 : getChildAt(last).getLeft();
    }

    private int centerOf(int position) {
        return (getChildAt(position).getLeft() + getChildAt(position).getRight()) / 2;
    }

    private int clamp(int scroll) {
        return Math.max(minScroll(), Math.min(maxScroll(), scroll));
    }

    /** The item whose place (spacing after it included) holds that point of the strip. */
    private int positionAt(int x) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (x >= getChildAt(i).getLeft()) {
                return i;
            }
        }
        return getChildCount() > 0 ? 0 : -1;
    }

    private void moveTo(int scrollX, boolean byHand) {
        int old = getScrollX();
        scrollTo(clamp(scrollX), 0);
        int moved = getScrollX() - old;
        if (byHand && moved != 0) {
            for (GalleryAbsSpinner view : _scrollDispatchViews) {
                view.scrollByPixel(-moved);
            }
        }
        updateSelection();
    }

    /** The item at the centre, or the one whose start is the nearest to the left edge. */
    private int selectedPosition() {
        if (_centerItemSelected || getChildCount() == 0) {
            return positionAt(getScrollX() + getWidth() / 2);
        }
        int nearest = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(getChildAt(i).getLeft() - getScrollX()) < Math.abs(getChildAt(nearest).getLeft() - getScrollX())) {
                nearest = i;
            }
        }
        return nearest;
    }

    private void updateSelection() {
        int position = selectedPosition();
        if (position >= 0 && position != _selection) {
            _selection = position;
            if (_animationClass != null) {
                try {
                    getChildAt(position).startAnimation((Animation) _animationClass.newInstance());
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot build the animation " + _animationClass, e);
                }
            }
            for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
                listener.onItemSelectedChangeInLayout(position);
            }
        }
    }

    private void reportSelection(boolean always) {
        updateSelection();
        if (_selection >= 0 && (always || _selection != _reportedSelection)) {
            _reportedSelection = _selection;
            for (OnItemSelectedChangeListener listener : new ArrayList<OnItemSelectedChangeListener>(_listeners)) {
                listener.onItemSelectedChange(_selection);
            }
        }
    }

    /** Once moved by hand, the strip comes to the start of the selected item. */
    private void settle() {
        _settling = true;
        View selected = getChildAt(Math.max(0, _selection));
        if (_autoScrollActivate && selected != null) {
            int target = clamp(selected.getLeft() - (_centerItemSelected ? getWidth() / 2 - selected.getWidth() / 2 : 0));
            if (target != getScrollX()) {
                _scrollByHand = true;
                _scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, SETTLE_DURATION);
                postOnAnimation(_scrollStep);
                return;
            }
        }
        _scrollStep.run();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (_doubleTapListenerEnable) {
            _gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _dragging = !_scroller.isFinished();
                _scroller.forceFinished(true);
                // The step of the stopped fling, still queued, would settle under the finger.
                removeCallbacks(_scrollStep);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && Math.abs(event.getX() - _downX) > _touchSlop) {
                    _dragging = true;
                    _lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = event.getX();
                _scroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && Math.abs(event.getX() - _downX) > _touchSlop) {
                    _dragging = true;
                    _lastX = event.getX();
                }
                if (_dragging) {
                    moveTo(getScrollX() + (int) (_lastX - event.getX()), true);
                    _lastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) (_velocityTracker.getXVelocity() * _velocityCoefficient);
                _velocityTracker.recycle();
                _velocityTracker = null;
                if (_dragging) {
                    _dragging = false;
                    _scrollByHand = true;
                    _settling = false;
                    if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
                        _scroller.fling(getScrollX(), 0, -velocity, 0, minScroll(), maxScroll(), 0, 0);
                        postOnAnimation(_scrollStep);
                    } else {
                        settle();
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
