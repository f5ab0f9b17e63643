/*
 * A toggle button that calls registered listeners on each click and fades in and out.
 * setBookmarkChecked sets the checked state and the opacity for the next flash: 1 when checked,
 * 0.5 when not. flashButtons fades to that opacity over 800 ms, then after a 1500 ms pause fades
 * to 0 over 1000 ms. Only the Context constructor exists, so this view is created in code and not
 * inflated from XML attributes.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.animation.Animator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import java.util.concurrent.CopyOnWriteArrayList;

public class QuickActionButtonView extends ToggleButton implements
		QuickActionButton {

	public float alpha = 1f;
	public CopyOnWriteArrayList<OnQuickActionListener> listeners = new CopyOnWriteArrayList<OnQuickActionListener>();

	public QuickActionButtonView(Context context) {
		super(context);
		// A ToggleButton flips its own checked state before the click listener runs. alpha is not
		// recomputed until setBookmarkChecked is called.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				QuickActionButtonView.this.notifyClick();
			}
		});
	}

	protected void notifyClick() {
		for (OnQuickActionListener l : listeners) {
			l.onTriggered();
		}
	}

	@Override
	public void addListener(OnQuickActionListener listener) {
		// Null is ignored, but duplicates are not, so a listener added twice fires twice per
		// click.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void flashButtons() {
		animate().cancel();
		this.animate().alpha(alpha).setStartDelay(0).setDuration(800)
				.setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						QuickActionButtonView.this.animate().alpha(0f)
								.setStartDelay(1500).setDuration(1000);
						// Clearing the listener stops the end of the fade-out from starting
						// another fade-out.
						QuickActionButtonView.this.animate().setListener(null);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
	}

	@Override
	public void setBookmarkChecked(boolean checked) {
		setChecked(checked);
		updateAlpha();
	}

	private void updateAlpha() {
		this.alpha = 1f;
		if (!isChecked()) {
			alpha = 0.5f;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
