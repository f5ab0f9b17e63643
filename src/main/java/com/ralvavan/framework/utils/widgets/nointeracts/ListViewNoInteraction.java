package com.ralvavan.framework.utils.widgets.nointeracts;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that takes no touch from the view tree: its owner hands it the events it wants
 * scrolled or clicked through {@link #handleTouchEvent(MotionEvent)}.
 */
public class ListViewNoInteraction extends ListView
{
	public ListViewNoInteraction(Context context)
	{
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Refusing every event keeps the view tree from scrolling or clicking this list directly;
		// the gesture goes to the parent instead.
		return false;
	}

	public boolean handleTouchEvent(MotionEvent ev)
	{
		return super.onTouchEvent(ev);
	}
}
