/*
 * A LinearLayout that holds a create-note button, a show-notes button with a counter and a
 * bookmark toggle, and reports taps to registered listeners. Every tap first flashes the bar at
 * full opacity and then notifies listeners in registration order. setNumberOfNotes and
 * setBookmarkChecked store state that updateAlpha turns into the opacity flashButtons fades to: 1
 * when there are notes or a bookmark, 0.5 otherwise. The child views are looked up in
 * onFinishInflate, so the setters only work after the layout has been inflated.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.utils.ButtonUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActionButtonsView extends LinearLayout implements ActionButtonsContract {

	/**
	 * Target opacity for the visible phase of flashButtons. updateAlpha recomputes it, and the
	 * click handlers force it to 1 for a single call.
	 */
	public float alpha = 1f;

	protected ImageView showNotesButton;
	protected ImageView createNoteButton;
	protected ToggleButton bookmarkButton;
	protected View showNotesContainer;
	protected TextView notesCounter;

	/**
	 * The list is copy-on-write, so a listener can add or remove listeners while a notify loop
	 * runs; the loop keeps iterating over its snapshot.
	 */
	protected CopyOnWriteArrayList<OnActionButtonListener> listeners = new CopyOnWriteArrayList<OnActionButtonListener>();

	/**
	 * Last value passed to setNumberOfNotes, read by updateAlpha.
	 */
	protected int numberOfNotes;

	public ActionButtonsView(Context context) {
		super(context);
	}

	
	public ActionButtonsView(Context context, AttributeSet attrs) {
	    super(context, attrs);
    }
	
	public ActionButtonsView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children exist only after inflation, so they are found here and not in the constructors;
		// the layout must contain all of these ids, or the calls below throw NullPointerException.
		createNoteButton = (ImageView) findViewById(AppResources.id.button_create_note);
		showNotesButton = (ImageView) findViewById(AppResources.id.button_show_notes);
		showNotesContainer = findViewById(AppResources.id.button_show_notes_container);
		bookmarkButton = (ToggleButton) findViewById(AppResources.id.button_bookmark);

		showNotesButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		createNoteButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		bookmarkButton.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		bookmarkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// make sure the buttons show-up during the animation
				final float oldAlpha = ActionButtonsView.this.alpha;
				// flashButtons reads the field when it is called, so setting 1 just before the
				// call and restoring it just after makes this flash reach full opacity while later
				// flashes keep the dimmed value.
				ActionButtonsView.this.alpha = 1f;
				flashButtons();
				ActionButtonsView.this.alpha = oldAlpha;
				// Listeners run after the flash has started, so state they change through
				// setBookmarkChecked affects only the next flash.
				notifyToggleBookmark();
			}
		});

		notesCounter = (TextView) findViewById(AppResources.id.notes_counter);

		showNotesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// make sure the buttons show-up during the animation
				final float oldAlpha = ActionButtonsView.this.alpha;
				ActionButtonsView.this.alpha = 1f;
				flashButtons();
				ActionButtonsView.this.alpha = oldAlpha;
				notifyShowNotes();
			}
		});

		createNoteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// make sure the buttons show-up during the animation
				final float oldAlpha = ActionButtonsView.this.alpha;
				ActionButtonsView.this.alpha = 1f;
				flashButtons();
				ActionButtonsView.this.alpha = oldAlpha;
				notifyCreateNote();
			}
		});
	}

	/**
	 * Each notify method calls every registered listener once, in registration order; with no
	 * listeners it does nothing.
	 */
	void notifyCreateNote() {
		for (OnActionButtonListener l : listeners) {
			l.openCreateNote();
		}
	}

	void notifyShowNotes() {
		for (OnActionButtonListener l : listeners) {
			l.openNotes();
		}
	}

	void notifyRefresh() {
		for (OnActionButtonListener l : listeners) {
			l.refreshCounter();
		}
	}

	void notifyToggleBookmark() {
		for (OnActionButtonListener l : listeners) {
			l.toggleBookmark();
		}
	}

	/**
	 * For example, 0 notes with the bookmark unchecked gives 0.5, while 3 notes or a checked
	 * bookmark gives 1. Only the next flashButtons call uses the new value; the current opacity is
	 * unchanged.
	 */
	private void updateAlpha() {
		this.alpha = 1f;
		if (this.numberOfNotes == 0 && !bookmarkButton.isChecked()) {
			alpha = 0.5f;
		}
	}

	@Override
	public void setNumberOfNotes(int numberOfNotes) {
		this.numberOfNotes = numberOfNotes;

		// Zero removes the show-notes container from the layout and leaves the counter text as it
		// was. Any other value, including a negative one, shows the container and writes the
		// number in decimal.
		if (numberOfNotes == 0) {
			showNotesContainer.setVisibility(GONE);
		} else {
			showNotesContainer.setVisibility(VISIBLE);
			notesCounter.setText(Integer.toString(numberOfNotes));
		}

		updateAlpha();
	}

	@Override
	public void setBookmarkChecked(boolean checked) {
		bookmarkButton.setChecked(checked);
		updateAlpha();
	}

	@Override
	public void addListener(OnActionButtonListener listener) {
		// Null and already registered listeners are ignored, so a listener fires once per tap
		// however often it is added.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(OnActionButtonListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches this view and is not consumed by a child restarts the flash, then
		// still goes to the normal LinearLayout handling.
		flashButtons();
		return super.onTouchEvent(event);
	}

	@Override
	public void flashButtons() {
		// Cancelling first stops any running fade, so repeated calls restart the sequence from the
		// current opacity and do not stack.
		animate().cancel();
		// Fades to alpha over 800 ms. When that ends, waits 1500 ms and fades to 0 over 1000 ms,
		// so the bar is hidden about 3.3 s after the last call.
		this.animate().alpha(alpha).setStartDelay(0).setDuration(800).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// animate() returns the view's single animator. This chain starts the fade-out,
				// and clearing the listener stops the end of the fade-out from scheduling yet
				// another one.
				ActionButtonsView.this.animate().alpha(0f).setStartDelay(1500).setDuration(1000);
				ActionButtonsView.this.animate().setListener(null);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as rotation, listeners are asked to refresh the
		// counter.
		notifyRefresh();
	}

	@Override
	public void hide() {
		// GONE also removes the bar from layout. Its alpha and any running animation are left as
		// they are.
		setVisibility(GONE);
	}

	@Override
	public void show() {
		setVisibility(VISIBLE);
	}
	
}
