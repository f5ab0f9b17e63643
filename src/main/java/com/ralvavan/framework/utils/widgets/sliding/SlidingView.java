/*
 * A ViewGroup holding one content view that slides in from the edge named by _side and covers the
 * fractions _sizeX and _sizeY of this view. Showing and hiding work by scrolling this whole view:
 * computeScrollOffsets returns zero when visible, or the content's measured size pushed off-screen
 * when hidden. The offset is applied at once with scrollTo, or over ANIM_TIME through the
 * Scroller, which computeScroll advances each frame and which turns the view GONE when a hide
 * finishes. Because offsets need measured sizes, the first onMeasure after a content change
 * applies the state. A tap in the uncovered area hides the panel, and every state change is
 * reported to the registered listeners.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.concurrent.CopyOnWriteArrayList;

public class SlidingView extends ViewGroup
{
	public static final boolean DEBUG = false;
	/**
	 * Duration in milliseconds of the slide, also used by the subclass for its fade.
	 */
	public static final int ANIM_TIME = 250;

	protected Scroller _scroller;
	/**
	 * Caller's listener, consulted only after the built-in hide handling has passed on an event.
	 */
	protected View.OnTouchListener _toucheListener;

	protected int _side = Gravity.RIGHT;
	protected boolean _visible = false;

	/**
	 * Set when an animated scroll starts, so computeScroll may make the view GONE once it ends in
	 * the hidden state.
	 */
	protected boolean _needsGone = false;
	/**
	 * Offsets depend on measured sizes, so applying the state waits for the next onMeasure.
	 */
	protected boolean _needsFirstScroll = true;
	protected View _contentView;
	
	/**
	 * Fractions of this view's size given to the content; for example 0.5 of a 1080 px width gives
	 * 540 px, less horizontal padding.
	 */
	protected float _sizeX = 0.5f;
	protected float _sizeY = 1;
	
	/**
	 * Pixel floors on the content size, applied after the ratio.
	 */
	protected int _minimumHeight = 0;
	protected int _minimumWidth = 0;

	/**
	 * Copy-on-write, so a listener may register others during notification without breaking the
	 * loop.
	 */
	protected CopyOnWriteArrayList<OnSlidingViewStateChangedListener> _listener = new CopyOnWriteArrayList<SlidingView.OnSlidingViewStateChangedListener>();
	
	public SlidingView(Context context)
	{
		this(context, null);
	}

	public SlidingView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		_scroller = new Scroller(context, null);

		// ViewGroups skip onDraw by default; this turns drawing on.
		setWillNotDraw(false);
		// Installed through super because the override below only stores a listener.
		super.setOnTouchListener(new View.OnTouchListener()
		{
			boolean pressed = false;
			// True when the touch falls outside the area the content covers; for RIGHT with width
			// 1000 and _sizeX 0.5, any x below 500 counts.
			boolean isInSideArea(MotionEvent event)
			{
				boolean result = false;

				switch (_side)
				{
					case Gravity.RIGHT:
						result = event.getX() < getMeasuredWidth() - getMeasuredWidth() * _sizeX;
						break;

					case Gravity.LEFT:
						result = event.getX() > getMeasuredWidth() * _sizeX;
						break;

					case Gravity.BOTTOM:
						result = event.getY() < getMeasuredHeight() - getMeasuredHeight() * _sizeY;
						break;

					case Gravity.TOP:
						result = event.getY() > getMeasuredHeight() * _sizeY;
						break;

					default:
						result = false;
						break;
				}

				return result;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getActionMasked())
				{
					case MotionEvent.ACTION_DOWN:
						// The down is consumed only while shown and outside the content, and
						// pressed records it so an up only hides when the press also began
						// outside.
						if (isInSideArea(event) && _visible)
						{
							pressed = true;
							return true;
						}
						break;

					case MotionEvent.ACTION_UP:
						if (isInSideArea(event) && _visible && pressed)
						{
							pressed = false;
							hide();

							// return true, we want the event to be consumed.
							// any click event located in the side area is a direct hit to hide.
							return true;
						}
						break;
				}

				if (_toucheListener != null)
				{
					return _toucheListener.onTouch(v, event);
				}

				return false;
			}
		});
	}

	public void setInterpolator(Interpolator i)
	{
		// A new Scroller replaces the old one, so a slide running on the old one stops advancing.
		_scroller = new Scroller(getContext(), i);
	}

	public void setContentView(View view)
	{
		if (_contentView != null)
			super.removeView(_contentView);

		_contentView = view;
		super.addView(_contentView);

		_needsFirstScroll = true;
		
		// Minimums come from the content only while both are still zero, so values set earlier
		// win; View's minimum getters need API 16.
		if(_minimumWidth == _minimumHeight && _minimumWidth == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setContentViewMinimumHeight(_contentView.getMinimumHeight());
			setContentViewMinimumWidth(_contentView.getMinimumWidth());
		}
		
		requestLayout();
	}

	public View getContentView()
	{
		return _contentView;
	}

	public void setContentSizeRatio(float x, float y)
	{
		_sizeX = x;
		_sizeY = y;
		requestLayout();
	}

	public void setSlidingSide(int side)
	{
		_side = side;

		// Only acts if the panel was shown, hiding it at once; the new side's offset is applied by
		// onLayout on the relayout.
		setState(false, false, false);

		requestLayout();
	}
	
	public void setState(boolean visible, boolean animated, boolean invoke)
	{
		// invoke forces the state to be applied again even when unchanged, as onMeasure does on
		// first measure.
		if(visible != _visible || invoke) {
			_visible = visible;

			if(animated)
			{
				// Made visible before the slide so it can be seen; the GONE after a hide comes
				// from computeScroll.
				super.setVisibility(VISIBLE);
				animateScrollTo(computeScrollOffsets());
			}
			else
			{
				scrollTo(computeScrollOffsets());
				super.setVisibility(visible ? VISIBLE : GONE);
			}
				
			// Being clickable lets this view consume touches while shown.
			setClickable(visible);
			
			if(_listener != null)
				for(OnSlidingViewStateChangedListener listener : _listener)
					listener.onSlidingViewStateChanged(_visible);
			
			boolean layoutInProgress = false;
			// onMeasure calls setState, and a layout request during a layout pass is skipped;
			// isInLayout exists from API 18.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				layoutInProgress = isInLayout();
			}

			if (!layoutInProgress) {
				requestLayout();
			}
		}
	}

	public void setState(boolean visible, boolean animated)
	{
		setState(visible, animated, false);
	}
	
	public void setState(boolean visible)
	{
		setState(visible, true, false);
	}

	@Override
	public boolean isShown()
	{
		// Reports the logical state rather than View's window check, so it is true as soon as a
		// show begins.
		return _visible;
	}

	public void toggle()
	{
		setState(!_visible);
	}

	public void hide()
	{
		setState(false);
	}

	public void show()
	{
		setState(true);
	}

	/**
	 * Scrolling by a positive x moves content left; for a 540 px content on RIGHT, hidden gives
	 * scrollX -540, pushing it 540 px right and off-screen. Needs a content view that has been
	 * measured.
	 */
	protected Pair<Integer, Integer> computeScrollOffsets()
	{
		int x = 0;
		int y = 0;

		if (!_visible)
		{
			switch (_side)
			{
				case Gravity.RIGHT:
				case Gravity.END:
					x = -_contentView.getMeasuredWidth();
					break;

				case Gravity.LEFT:
				case Gravity.START:
					x = _contentView.getMeasuredWidth();
					break;

				case Gravity.BOTTOM:
					y = -_contentView.getMeasuredHeight();
					break;

				case Gravity.TOP:
					y = _contentView.getMeasuredHeight();
					break;
			}
		}

		return new Pair<Integer, Integer>(x, y);
	}

	protected void scrollTo(Pair<Integer, Integer> offsets)
	{
		scrollTo(offsets.first, offsets.second);
		invalidate();
	}

	protected void animateScrollTo(Pair<Integer, Integer> offsets)
	{
		_needsGone = true;

		// Stopping a running scroll and starting from the current position lets a reversal
		// mid-slide continue smoothly; from scrollX -200 a show gets dx 200.
		_scroller.forceFinished(true);
		_scroller.startScroll(getScrollX(), getScrollY(), offsets.first - getScrollX(), offsets.second - getScrollY(), ANIM_TIME);
		invalidate();
	}

	@Override
	public void computeScroll()
	{
		super.computeScroll();

		// While the scroller runs, copy its position and invalidate to get another frame.
		if(_scroller.computeScrollOffset())
		{
			scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
			invalidate();
		}
		else
		{
			// Only after the animation ends and the state is hidden does the view go GONE.
			if(_needsGone && !_visible && getVisibility() == VISIBLE)
			{
				super.setVisibility(GONE);
				_needsGone = false;

				requestLayout();
			}
		}
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		// Keeps a hidden panel GONE until setState shows it; internal changes call
		// super.setVisibility to bypass this.
		if(getVisibility() == GONE && visibility != GONE && !_visible)
		{
			return;
		}

		super.setVisibility(visibility);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
		int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// For a 1080 px spec, _sizeX 0.5 and 20 px padding on each side, the content gets 540 - 40
		// = 500 px, or the minimum if larger.
		int contentWidth = Math.max((int)(selfWidth * _sizeX) - getPaddingLeft() - getPaddingRight(), _minimumWidth);
		int contentHeight = Math.max((int)(selfHeight * _sizeY) - getPaddingTop() - getPaddingBottom(), _minimumHeight);

		// The parent's modes are passed to the content unchanged.
		_contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, widthMode), MeasureSpec.makeMeasureSpec(contentHeight, heightMode));

		if (_needsFirstScroll)
		{
			_needsFirstScroll = false;
			// Sizes now exist, so the offset for the current state is applied without animation.
			setState(_visible, false, true);
		}

		// Wrap-content sizes this view to the content plus padding.
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
			selfWidth = _contentView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();

		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
			selfHeight = _contentView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();

		super.onMeasure(MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(selfHeight, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (_contentView != null)
		{
			// Recomputed from the real bounds the same way onMeasure does.
			int width = Math.max((int)((right - left) * _sizeX) - getPaddingLeft() - getPaddingRight(), _minimumWidth);
			int height = Math.max((int)((bottom - top) * _sizeY) - getPaddingTop() - getPaddingBottom(), _minimumHeight);

			// Reapplied because the content size, and so the hidden offset, may have changed.
			scrollTo(computeScrollOffsets());

			int x = 0;
			int y = 0;

			switch (_side)
			{
				case Gravity.TOP:
					break;

				case Gravity.LEFT:
				case Gravity.START:
					break;

				case Gravity.RIGHT:
				case Gravity.END:
					// Right panels sit flush with the right edge; width 1000, content 500 and no
					// padding give x 500.
					x = getMeasuredWidth() - width - getPaddingLeft() - getPaddingRight();
					break;

				case Gravity.BOTTOM:
					y = getMeasuredHeight() - height - getPaddingTop() - getPaddingBottom();
					break;

				default:
					break;
			}

			_contentView.layout(x + getPaddingLeft(), y + getPaddingTop(), x + getPaddingLeft() + width, y + getPaddingTop() + height);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public boolean shouldDelayChildPressedState()
	{
		return false;
	}

	// Force only one view child

	@Override
	@Deprecated
	public void addView(View child)
	{
		// Only one child is allowed; it is routed through setContentView so its bookkeeping runs.
		if (_contentView != null)
			throw new UnsupportedOperationException("This view already have a bound child");

		setContentView(child);
	}

	@Override
	@Deprecated
	public void removeView(View view)
	{
		// Only the current content can be removed, after which no content is bound.
		if (view != _contentView)
			throw new UnsupportedOperationException("No child bound");

		super.removeView(_contentView);
		_contentView = null;
	}

	@Override
	public void setOnTouchListener(View.OnTouchListener l)
	{
		// Stored, not installed, so the built-in handler keeps running first.
		_toucheListener = l;
	}
	
	/**
	 * Get content view minimum width
	 * @return content view minimum width
	 */
	public int getContentViewMinimumWidth() {
		return _minimumWidth;
	}
	
	/**
	 * Set content view minimum width
	 * @param width Content view minimum width
	 */
	public void setContentViewMinimumWidth(int width) {
		_minimumWidth = width;
	}
	
	/**
	 * Get content view minimum height
	 * @return content view minimum height
	 */
	public int getContentViewMinimumHeight() {
		return _minimumHeight;
	}
	
	/**
	 * Set content view minimum height
	 * @param height Content view minimum height
	 */
	public void setContentViewMinimumHeight(int height) {
		_minimumHeight = height;
	}
	
	/**
	 * Add a new {@link OnSlidingViewStateChangedListener}
	 */
	public void addStateChangedListener(OnSlidingViewStateChangedListener listener) {
		// Null is ignored; adding the same listener twice makes it notified twice.
		if(listener != null)
			_listener.add(listener);
	}

	public interface OnSlidingViewStateChangedListener
	{
		/**
		 * Receives the new state after it has been applied.
		 */
		public void onSlidingViewStateChanged(boolean shown);
	}

	private Paint _debugPaint = new Paint() {
		{
			setColor(Color.RED);
		}
	};
}
