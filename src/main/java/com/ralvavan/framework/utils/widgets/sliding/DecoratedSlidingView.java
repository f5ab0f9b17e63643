/*
 * Wraps a sliding panel's content in a LinearLayout that adds a 16 dp translucent shadow strip on
 * the edge facing the rest of the screen, and dims the area behind the panel while it is shown.
 * setContentView stores the caller's view in _wrappedView and then calls setSlidingSide, which
 * rebuilds the wrapper for the current side, so a later side change rebuilds it again. From then
 * on the superclass's _contentView holds the wrapper, not the caller's view.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;

public class DecoratedSlidingView extends SlidingView
{
	private View _wrappedView;

	public DecoratedSlidingView(Context context)
	{
		this(context, null);
	}

	public DecoratedSlidingView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DecoratedSlidingView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setContentView(View view)
	{
		// Must be stored before the superclass call, since setSlidingSide reads it to build the
		// wrapper.
		_wrappedView = view;
		super.setContentView(view);

		setSlidingSide(_side);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setState(boolean visible, boolean animate, boolean forceInvoke)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && _visible != visible)
		{
			// The "backgroundColor" property is set through setBackgroundColor(int), and
			// ArgbEvaluator interpolates each channel, so only the alpha moves between 0 and 0x90
			// over ANIM_TIME; the fade runs even when animate is false.
			ObjectAnimator colorAnim = ObjectAnimator.ofObject(this, "backgroundColor", new ArgbEvaluator(), visible ? 0x00000000 : 0x90000000, visible ? 0x90000000 : 0x00000000);
			colorAnim.setDuration(ANIM_TIME);
			colorAnim.start();
		} else if (visible) {
			// Reached below Honeycomb, or when the state is unchanged, so the backdrop is set at
			// once.
			setBackgroundColor(0x90000000);
		} else {
			ViewUtils.setBackgroundCompat(this, null);
		}

		// The backdrop is set before the superclass changes visibility and scroll position.
		super.setState(visible, animate, forceInvoke);
	}

	@Override
	public void setSlidingSide(int side)
	{
		// The superclass call dispatches to the setState override above, so a shown panel is
		// hidden and its backdrop fades out.
		super.setSlidingSide(side);

		if (_wrappedView != null)
		{
			// When a previous wrapper holds the view it must leave that parent before it can be
			// added to a new one; when it sits directly in this view, removeAllViews below
			// detaches it.
			if (_contentView instanceof ViewGroup && ((ViewGroup) _contentView).indexOfChild(_wrappedView) != -1)
			{
				((ViewGroup) _wrappedView.getParent()).removeView(_wrappedView);
			}
			removeAllViews();

			// wrap the content with a shadow on the side facing the screen
			switch (side)
			{
				case Gravity.TOP:
					// Top panel: the shadow goes below the content, on the side facing the screen.
					super.setContentView(new LinearLayout(getContext())
					{
						{
							setOrientation(VERTICAL);

							addView(_wrappedView);
							addView(new View(getContext())
							{
								{
									setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(16), 0f));
									setBackgroundResource(R.drawable.af_shadow15_up);
									// Alpha 64 of 255 draws the shadow at about a quarter of its
									// opacity.
									getBackground().setAlpha(64);
								}
							});
						}
					});
					break;
				case Gravity.LEFT:
				case Gravity.START:
					// Left panel: shadow to the right of the content.
					super.setContentView(new LinearLayout(getContext())
					{
						{
							setOrientation(HORIZONTAL);

							addView(_wrappedView);
							addView(new View(getContext())
							{
								{
									setLayoutParams(new LayoutParams(DensityUtils.dpToPx(16), LayoutParams.MATCH_PARENT, 0f));
									setBackgroundResource(R.drawable.af_shadow15_left);
									getBackground().setAlpha(64);
								}
							});
						}
					});
					break;
				case Gravity.RIGHT:
				case Gravity.END:
					// Right panel: shadow added first, so it lies to the left of the content.
					super.setContentView(new LinearLayout(getContext())
					{
						{
							setOrientation(HORIZONTAL);

							addView(new View(getContext())
							{
								{
									setLayoutParams(new LayoutParams(DensityUtils.dpToPx(16), LayoutParams.MATCH_PARENT, 0f));
									setBackgroundResource(R.drawable.af_shadow15_right);
									getBackground().setAlpha(64);
								}
							});
							addView(_wrappedView);

						}
					});
					break;
				case Gravity.BOTTOM:
					// Bottom panel: shadow added first, so it lies above the content.
					super.setContentView(new LinearLayout(getContext())
					{
						{
							setOrientation(VERTICAL);

							addView(new View(getContext())
							{
								{
									setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(16), 0f));
									setBackgroundResource(R.drawable.af_shadow15_down);
									getBackground().setAlpha(64);
								}
							});
							addView(_wrappedView);
						}
					});
					break;
				default:
					break;
			}
		}
	}
}
