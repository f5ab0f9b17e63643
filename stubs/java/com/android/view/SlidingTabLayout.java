// Stand-in for com.android.view.SlidingTabLayout (the tab strip of the Android samples, with a four-colour TabColorizer): one tab per page of a ViewPager, the selected one underlined.
package com.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {

	/** The colours of the tab strip. */
	public interface TabColorizer {

		int getIndicatorColor(int position);

		int getDividerColor(int position);

		int getTextColor();

		int getBottomBorderColor();
	}

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private TabColorizer colorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		colorizer = tabColorizer;
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			((TextView) tabStrip.getChildAt(i)).setTextColor(colorizer.getTextColor());
		}
		tabStrip.invalidate();
	}

	/** One tab per page, titled by the pager's adapter; a tap shows its page. */
	public void setViewPager(ViewPager pager) {
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null) {
			return;
		}
		// In the Android sample the strip also follows onPageScrolled and slides the indicator
		// between tabs during a swipe. Here only onPageSelected redraws, so the indicator jumps to
		// the chosen tab.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabStrip.invalidate();
				View tab = tabStrip.getChildAt(position);
				if (tab != null) {
					smoothScrollTo(tab.getLeft(), 0);
				}
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setAllCaps(true);
			if (colorizer != null) {
				tab.setTextColor(colorizer.getTextColor());
			}
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	/** The tabs in a row, with the dividers between them, the bottom border and the indicator. */
	private class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private final float density = getResources().getDisplayMetrics().density;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (colorizer == null) {
				return;
			}
			int height = getHeight();
			paint.setColor(colorizer.getBottomBorderColor());
			canvas.drawRect(0, height - 2 * density, getWidth(), height, paint);
			for (int i = 0; i < getChildCount(); i++) {
				View tab = getChildAt(i);
				if (i > 0) {
					paint.setColor(colorizer.getDividerColor(i));
					canvas.drawRect(tab.getLeft(), height / 4f, tab.getLeft() + density, height * 3 / 4f, paint);
				}
				if (viewPager != null && i == viewPager.getCurrentItem()) {
					paint.setColor(colorizer.getIndicatorColor(i));
					canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
				}
			}
		}
	}
}
