/*
 * Builds a popup whose root is a vertical LinearLayout: a centred arrow image on top, and below it
 * a FrameLayout with a rounded, translucent background. That FrameLayout receives whatever is
 * later passed to setContentView. The constructor installs the real root through
 * super.setContentView, and the override then redirects every later call into the container.
 * show() computes a horizontal offset so the popup sits centred under its anchor.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ralvavan.utils.R;

/**
 * A popup shown under the view it points at, with an arrow towards that view; its content is held
 * by a container with rounded edges.
 */
public class ArrowPopup extends PopupWindow {

	private final Context context;
	private final ImageView arrowView;
	/**
	 * Holds the caller's content; being protected, subclasses can also add views to it directly.
	 */
	protected FrameLayout _containerLayout;

	public ArrowPopup(Context context) {
		this(context, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * @param width the width of the popup, in pixels
	 */
	public ArrowPopup(Context context, int width) {
		super(context);
		this.context = context;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		arrowView = new ImageView(context);
		arrowView.setImageResource(R.drawable.popup_arrow_top);
		// A weight of 0 keeps the arrow at its own size.
		root.addView(arrowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
		((LinearLayout.LayoutParams) arrowView.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		_containerLayout = new FrameLayout(context);
		_containerLayout.setBackgroundResource(R.drawable.popup_edges);
		// mutate() gives this background its own state, so the alpha does not spread to other
		// users of popup_edges.
		_containerLayout.getBackground().mutate().setAlpha(230);
		root.addView(_containerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// This must call super, because the override below would put the root inside its own
		// container.
		super.setContentView(root);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background, so only the arrow and the container show around the content.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public Context getContext() {
		return context;
	}

	/** The container is drawn without transparency. */
	public void useOpaqueDrawables() {
		// No mutate() is needed here: this is the same drawable the constructor already mutated.
		_containerLayout.getBackground().setAlpha(255);
	}

	/** Tints the container and the arrow. */
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		_containerLayout.getBackground().setColorFilter(color, mode);
		Drawable arrow = arrowView.getDrawable();
		if (arrow != null) {
			// mutate() keeps the tint off other users of the shared arrow resource.
			arrow.mutate().setColorFilter(color, mode);
		}
	}

	/** The content shown in the container. */
	@Override
	public void setContentView(View contentView) {
		// Until the constructor has created the container, calls go to PopupWindow itself.
		if (_containerLayout == null) {
			super.setContentView(contentView);
			return;
		}
		// Replaces rather than adds: earlier content is removed, and null leaves the container
		// empty.
		_containerLayout.removeAllViews();
		if (contentView != null) {
			_containerLayout.addView(contentView);
		}
	}

	/** Shows the popup under the view, the arrow at the view's middle. */
	public void show(View anchor) {
		int popupWidth = getWidth();
		// With WRAP_CONTENT the width is not known yet, so the whole root is measured without
		// constraints to find it.
		if (popupWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			getContentView().measure(unspecified, unspecified);
			popupWidth = getContentView().getMeasuredWidth();
		}
		// For example, an anchor 300 px wide and a popup 200 px wide give xoff = 50, which puts
		// the arrow over the anchor's middle. A negative width such as MATCH_PARENT gives no
		// offset.
		int xoff = popupWidth < 0 ? 0 : (anchor.getWidth() - popupWidth) / 2;
		showAsDropDown(anchor, xoff, 0);
	}
}
