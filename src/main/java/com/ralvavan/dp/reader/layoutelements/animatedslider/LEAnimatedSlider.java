/*
 * Shows the description's cells as an endlessly repeating vertical list that glides back and forth
 * on its own. LoopingAdapter reports Integer.MAX_VALUE rows and maps each one to a cell by modulo,
 * and the list starts near the middle so neither end is reached. Two runnables posted on _handler
 * alternate forward and backward scrolls, and currentRunnable records which one restartAnimation
 * posts next. ScrollListener tracks the first visible row and the scroll state, which the
 * runnables and SliderGestureHandler read. The gesture handler feeds synthetic touches in through
 * handleTouch, and lifecycle callbacks stop or restart the motion.
 */
package com.ralvavan.dp.reader.layoutelements.animatedslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.ralvavan.dp.reader.layoutelements.EventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedSliderDescription;
import com.ralvavan.framework.utils.widgets.nointeracts.ListViewNoInteraction;
import com.ralvavan.utils.adapter.AFGenAdapter;

public class LEAnimatedSlider extends LayoutElement<LEAnimatedSliderDescription> {

	private ListViewNoInteraction listView;

	public LEAnimatedSlider(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		listView = new ListViewNoInteraction(getContext());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		// Five times the platform scroll friction makes flings stop sooner.
		listView.setFriction(ViewConfiguration.getScrollFriction() * 5f);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions repeat the cells, so the modulo picks the cell. With 3 cells,
				// position 1073741823 maps to cell 0 and 1073741824 maps to cell 1.
				int selectedItem = position % _layoutElementDescription.getCells().size();
				if(_layoutElementDescription.getCells().get(selectedItem) != null) {
					for (AveActionDescription actionDescription : _layoutElementDescription.getCells().get(selectedItem).getActions()) {
						performOnAveAction(actionDescription);
					}
				}
				// Restarts the animation that the gesture handler stopped before it sent the
				// synthetic click.
				restartAnimation();
			}
		});
		addView(listView);
	}

	@Override
	public void onPreload() {
		setBackgroundColor(_layoutElementDescription.getBackgroundColor());
		// The adapter is set only when there are cells, because LoopingAdapter's modulo would
		// divide by zero with none.
		if (_layoutElementDescription.getCells().size() > 0) {
			listView.setAdapter(new LoopingAdapter(new AFGenAdapter<>(getContext(), _layoutElementDescription.getCells(), AnimatedSliderItem.class)));
		}
		// 1073741823 is about half the Integer.MAX_VALUE row count, so scrolling either way starts
		// far from both ends.
		listView.setSelection(1073741823);
	}

	@Override
	public void onLoad() {
	}

	@Override
	public void onStart() {
		restartAnimation();
	}

	@Override
	public void onPause() {
		stopAnimation();
	}

	@Override
	public void onUnload() {
		listView.setSelection(1073741823);
		// Resets to the middle position and the forward direction. setFactorScale restarts the
		// animation through updateItemScales, so stopAnimation must come last to leave the slider
		// still.
		currentRunnable = advanceRunnable;
		setFactorScale(1.0);
		stopAnimation();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onActivityPause() {
		stopAnimation();
	}

	@Override
	public void onActivityResume() {
		restartAnimation();
	}

	@Override
	public EventWellListener<?> getEventWellListener() {
		return gestureListener;
	}

	@Override
	public void setFactorScale(double factorScale) {
		super.setFactorScale(factorScale);
		updateItemScales();
	}

	private void updateItemScales() {
		int childCount = listView.getChildCount();
		double scale = getParentScale();
		// Only rows that are currently laid out are rescaled here; rows created later get the
		// scale in LoopingAdapter.getView. The animation is stopped around the loop and restarted
		// afterwards.
		stopAnimation();
		for (int i = 0; i < childCount; i++) {
			((AnimatedSliderItem) listView.getChildAt(i)).setTextScale(scale);
		}
		restartAnimation();
	}

	public boolean handleTouch(MotionEvent ev) {
		return listView.handleTouchEvent(ev);
	}

	class ScrollListener implements AbsListView.OnScrollListener {
		int previousFirstItem = 0;
		int previousScrollState = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While a finger is down, restarting is left to the gesture handler. Otherwise, a
			// change from any moving state to idle (0) restarts the animation in currentRunnable's
			// direction.
			if (!((SliderGestureHandler) getEventWellListener()).isTouchDown()) {
				if (previousScrollState != 0 && scrollState == 0) {
					restartAnimation();
				}
			}
			previousScrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            /*
			 * Next part ensures that the first and the last item are never
			 * displayed in the slider.
			 * It will prevent a double display of the first item or
			 * the slider cycle being un-noticed. 
			 */
			if (visibleItemCount != 0 && (firstVisibleItem == 0 || firstVisibleItem + visibleItemCount == Integer.MAX_VALUE)) {
				listView.setSelection(1073741823);
			}

			// A drop in the first visible row means the list moved backwards, so the next restart
			// rewinds; a rise makes it advance. This also follows user drags: a change from
			// 1073741823 to 1073741821 selects rewindRunnable.
			if (previousFirstItem != firstVisibleItem) {
				currentRunnable = previousFirstItem - firstVisibleItem > 0 ? rewindRunnable : advanceRunnable;
			}
			previousFirstItem = firstVisibleItem;
		}
	}

	private SliderGestureHandler gestureListener = new SliderGestureHandler(this);

	/**
	 * Removing both runnables first leaves only one step pending before currentRunnable is posted.
	 */
	public void restartAnimation() {
		stopAnimation();
		_handler.post(currentRunnable);
	}

	public void stopAnimation() {
		_handler.removeCallbacks(rewindRunnable);
		_handler.removeCallbacks(advanceRunnable);
		// A zero-distance smooth scroll halts any smooth scroll the list is running, so it stops
		// where it is.
		listView.smoothScrollBy(0, 0);
	}

	/**
	 * Presents the wrapped adapter as Integer.MAX_VALUE rows and forwards every position-based
	 * call with the position taken modulo the wrapped count.
	 */
	private class LoopingAdapter implements ListAdapter {

		ListAdapter wrappedAdapter;

		public LoopingAdapter(ListAdapter wrappedAdapter) {
			this.wrappedAdapter = wrappedAdapter;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			return wrappedAdapter.getItem(position % wrappedAdapter.getCount());
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			wrappedAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			wrappedAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public long getItemId(int position) {
			return wrappedAdapter.getItemId(position % wrappedAdapter.getCount());
		}

		@Override
		public boolean hasStableIds() {
			return wrappedAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = wrappedAdapter.getView(position % wrappedAdapter.getCount(), convertView, parent);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			// Width and height are both set to the slider's width, which makes every row a square
			// as wide as the slider.
			params.width = params.height = getWidth();
			view.setLayoutParams(params);
			((AnimatedSliderItem) view).setTextScale(getParentScale());
			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return wrappedAdapter.getItemViewType(position % wrappedAdapter.getCount());
		}

		@Override
		public int getViewTypeCount() {
			return wrappedAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return wrappedAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return wrappedAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return wrappedAdapter.isEnabled(position % wrappedAdapter.getCount());
		}
	}

	private Runnable rewindRunnable = new Runnable() {

		@Override
		public void run() {
			int firstVisiblePosition = scrollListener.previousFirstItem;
			// Scrolls back two full cycles of cells at 5000 ms per row, then posts the forward
			// pass 50 ms after the scroll ends. With 3 cells from row 1073741823, the target is
			// 1073741817, the duration is 30000 ms and advanceRunnable runs at 30050 ms.
			int targetPosition = firstVisiblePosition - 2 * _layoutElementDescription.getCells().size();
			int duration = 5000 * (firstVisiblePosition - targetPosition);
			listView.smoothScrollToPositionFromTop(targetPosition, 0, duration);
			_handler.postDelayed(advanceRunnable, duration + 50);
			currentRunnable = rewindRunnable;
		}
	};

	private Runnable advanceRunnable = new Runnable() {

		@Override
		public void run() {
			int firstVisiblePosition = scrollListener.previousFirstItem;
			// Mirrors rewindRunnable by going two cycles forward and then posting the rewind. Both
			// runnables record themselves in currentRunnable so that a restart continues in the
			// running direction.
			int targetPosition = firstVisiblePosition + 2 * _layoutElementDescription.getCells().size();
			int duration = 5000 * (targetPosition - firstVisiblePosition);
			listView.smoothScrollToPositionFromTop(targetPosition, 0, duration);
			_handler.postDelayed(rewindRunnable, duration + 50);
			currentRunnable = advanceRunnable;
		}
	};
	/**
	 * Holds the direction that restartAnimation posts. It starts forward and is changed by the
	 * runnables, by onScroll and by onUnload.
	 */
	private Runnable currentRunnable = advanceRunnable;
	/**
	 * Package-visible so that SliderGestureHandler can read the scroll state; the runnables read
	 * previousFirstItem as the current first row.
	 */
	ScrollListener scrollListener = new ScrollListener();

}
