/*
 * Pages through adapter items along one axis, keeping the pager's own scrollX or scrollY as the
 * single record of position. Adapter changes, layout passes, touch drags and animation frames all
 * end in moveTo, which scrolls, picks the current cell, binds and lays out the visible cells
 * through layoutCells and layoutCell, and notifies the listeners. A drag moves the scroll
 * directly; release hands over to settle, which starts an OverScroller snap or fling that
 * scrollStep advances once per frame until it finishes and runs any end action. currentCell,
 * reportedCell, targetCell and alignToCurrentCell are shared by these paths and must be kept in
 * step when changing any one of them.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.ralvavan.framework.utils.view.LayoutDirectionUtils.LayoutDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One-dimensional pager over a ListAdapter: cells of cellRatio times its inner size, cellSpacing
 * apart, run along its orientation. Only the visible cells hold views; the others go to the
 * recycle bin. Offsets are the pager's own scroll position on its axis: a reversed axis, or a
 * horizontal one in right-to-left layout, lays cell 0 at the far end and scrolls towards negative
 * offsets.
 */
public class DirectionalPager extends ViewGroup {

	public enum Orientation {
		HORIZONTAL,
		VERTICAL
	}

	/**
	 * Told when a cell becomes the current one and when it stops being it.
	 */
	public interface OnChildCellChangeListener {
		/**
		 * Called after layout, so child is the newly bound view whenever the cell is visible.
		 */
		void onCellEntered(int cellPosition, View child, DirectionalPager pager);

		/**
		 * Called before the views are rebound; child is null when that cell holds no active view,
		 * for example after resetViews.
		 */
		void onCellExited(int cellPosition, View child, DirectionalPager pager);
	}

	/**
	 * Told of every move, with the current cell and the offset counted from the minimum scroll.
	 */
	public interface OnScrollChangeListener {
		/**
		 * offsetInColumn is the whole distance from the minimum scroll, not the distance inside
		 * the current cell.
		 */
		void onScrollChanged(int column, int offsetInColumn, DirectionalPager source);
	}

	/**
	 * Views taken off a pager and kept for reuse; one bin may serve several pagers.
	 */
	public static class RecycleBin {
		/**
		 * Views are appended on scrap and searched from the end, so the most recently scrapped
		 * view of a type is reused first.
		 */
		public final List<View> scrapViews = new ArrayList<View>();
		/**
		 * Weak keys let an entry disappear along with its view; the type is recorded when
		 * layoutCells binds the view.
		 */
		private final Map<View, Integer> viewTypes = new WeakHashMap<View, Integer>();

		/**
		 * Returns null when no scrap view matches; comparing through Integer.equals treats a view
		 * with no recorded type as a mismatch instead of failing to unbox.
		 */
		private View getScrapView(int type) {
			for (int i = scrapViews.size() - 1; i >= 0; i--) {
				if (Integer.valueOf(type).equals(viewTypes.get(scrapViews.get(i)))) {
					return scrapViews.remove(i);
				}
			}
			return null;
		}
	}

	/**
	 * Milliseconds for snaps after a drag and for scrollToCellThen.
	 */
	static final int SNAP_DURATION = 250;

	protected RecycleBin recycleBin = new RecycleBin();
	/**
	 * The views of the visible cells, by cell position.
	 */
	protected SparseArray<View> activeViews = new SparseArray<View>();
	/**
	 * Every view is recycled because positions may now mean different items. The current cell is
	 * clamped to the new count (0 when empty), and the scroll is only clamped, not realigned, so
	 * the pager stays where it was when that is still in range. Before the first measure there is
	 * no size to clamp against, and the layout pass handles it.
	 */
	protected DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
			currentCell = clampCell(currentCell);
			if (getAxisSize() > 0) {
				moveTo(clampScroll(getScroll()), currentCell);
			}
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// An invalidation is handled the same way as a change.
			onChanged();
		}
	};
	protected int currentCell = 0;
	protected Orientation orientation = Orientation.HORIZONTAL;
	/**
	 * Highest fling velocity, in pixels per second.
	 */
	protected int velocity;
	/**
	 * Drives both timed scrolls and flings; its position is read by scrollStep each frame.
	 */
	protected OverScroller scroller;

	private ListAdapter adapter;
	private boolean reversedX = false, reversedY = false;
	private float cellRatio = 1;
	private int cellSpacing = 0;
	private boolean fillCell = true;
	private boolean snapToCell = true;
	private boolean cellCentered = false;
	private boolean scrollableX = true, scrollableY = true;
	private LayoutDirection layoutDirection = LayoutDirection.LTR;
	private OnChildCellChangeListener cellChangeListener;
	private OnScrollChangeListener scrollChangeListener;

	/**
	 * The cell last reported as entered, the cell a running scroll ends on (-1 for none) and
	 * what runs when it ends.
	 */
	int reportedCell = 0;
	int targetCell = -1;
	Runnable scrollEndAction;
	/**
	 * Set when the scroll must be brought back to the current cell at the next layout.
	 */
	boolean alignToCurrentCell = true;
	/**
	 * Filled in by layoutCells; first greater than last means no cell is visible.
	 */
	int firstVisiblePosition = 0, lastVisiblePosition = -1;

	/**
	 * Obtained on the first touch event and recycled when the gesture ends.
	 */
	VelocityTracker velocityTracker;
	/**
	 * Last touch coordinate on the pager's axis, used to compute drag deltas.
	 */
	float lastMotion;
	boolean dragging = false;
	final int touchSlop, minimumVelocity;

	public DirectionalPager(Context context) {
		this(context, null);
	}

	public DirectionalPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DirectionalPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		// The system maximum is the default cap on measured fling speed; setVelocity replaces it.
		velocity = configuration.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
		// Draws its scrollbars
		setWillNotDraw(false);
	}

	//<editor-fold desc="Adapter and settings">

	public void setAdapter(ListAdapter adapter) {
		// Unregistering first stops changes in the old adapter from resetting this pager.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		// Old views go to the bin keeping their recorded type, so a new adapter using the same
		// type numbers may receive them as convertView.
		resetViews();
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		// Both are zeroed without notifying, and alignToCurrentCell makes the next layout scroll
		// to cell 0.
		currentCell = reportedCell = 0;
		alignToCurrentCell = true;
		requestLayout();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Makes the cell current at once, without telling the listener, and binds every view again.
	 */
	public void setSelection(int position) {
		resetViews();
		// Setting reportedCell as well means moveTo sees no change and calls neither listener.
		currentCell = reportedCell = clampCell(position);
		alignToCurrentCell = true;
		// Before the first measure, offsets would be computed from a zero size, so aligning is
		// left to onLayout.
		if (getAxisSize() > 0) {
			stopScroll();
			moveTo(clampScroll(getOffsetForPosition(currentCell)), currentCell);
		} else {
			requestLayout();
		}
	}

	/**
	 * Sends every active view to the recycle bin.
	 */
	protected void resetViews() {
		for (int i = 0; i < activeViews.size(); i++) {
			recycleBin.scrapViews.add(activeViews.valueAt(i));
		}
		activeViews.clear();
		// Removing in layout avoids a layout request of its own; layoutCells adds the visible
		// views back.
		removeAllViewsInLayout();
		invalidate();
	}

	public void setRecycleBin(RecycleBin recycleBin) {
		this.recycleBin = recycleBin;
	}

	public void setOnCellChangeListener(OnChildCellChangeListener listener) {
		cellChangeListener = listener;
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		scrollChangeListener = listener;
	}

	public void setOrientation(Orientation orientation, boolean reversedX, boolean reversedY) {
		this.orientation = orientation;
		this.reversedX = reversedX;
		this.reversedY = reversedY;
		relayoutCells();
	}

	/**
	 * Skips the relayout when nothing changes.
	 */
	public void setCellRatio(float cellRatio) {
		if (this.cellRatio != cellRatio) {
			this.cellRatio = cellRatio;
			relayoutCells();
		}
	}

	public void setCellSpacing(int cellSpacing) {
		if (this.cellSpacing != cellSpacing) {
			this.cellSpacing = cellSpacing;
			relayoutCells();
		}
	}

	/**
	 * Whether the views are stretched to their cells or take the size of their layout params in
	 * them (a match_parent one the cell's), centred in them.
	 */
	public void setFillCell(boolean fillCell) {
		this.fillCell = fillCell;
		relayoutCells();
	}

	public void setSnapToCell(boolean snapToCell) {
		// Read only in settle, so it takes effect at the next drag release.
		this.snapToCell = snapToCell;
	}

	/**
	 * Whether the current cell stands in the middle of the pager rather than at its start.
	 */
	public void setCellCentered(boolean cellCentered) {
		this.cellCentered = cellCentered;
		relayoutCells();
	}

	/**
	 * Whether a drag along each axis scrolls the pager; only its own axis counts.
	 */
	public void setScrollable(boolean scrollableX, boolean scrollableY) {
		this.scrollableX = scrollableX;
		this.scrollableY = scrollableY;
	}

	public void setScrollEnabled(boolean enabled) {
		setScrollable(enabled, enabled);
	}

	public void setLayoutDirectionCompat(LayoutDirection layoutDirection) {
		this.layoutDirection = layoutDirection;
		relayoutCells();
	}

	public LayoutDirection getLayoutDirectionCompat() {
		return layoutDirection;
	}

	public void setVelocity(int velocity) {
		this.velocity = velocity;
	}

	/**
	 * onLayout honours this flag only when no scroll is running.
	 */
	private void relayoutCells() {
		alignToCurrentCell = true;
		requestLayout();
	}
	//</editor-fold>

	//<editor-fold desc="Geometry">

	private int getCellCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int clampCell(int cell) {
		// With no cells the upper bound is -1, so the result is 0, never -1.
		return Math.max(0, Math.min(cell, getCellCount() - 1));
	}

	private boolean isHorizontal() {
		return orientation == Orientation.HORIZONTAL;
	}

	/**
	 * Whether cell 0 lies at the far end of the axis.
	 */
	protected boolean isBackward() {
		// In right-to-left layout a horizontal reversal cancels out: reversedX true with RTL gives
		// a forward axis.
		return isHorizontal() ? reversedX != (layoutDirection == LayoutDirection.RTL) : reversedY;
	}

	private int getScroll() {
		return isHorizontal() ? getScrollX() : getScrollY();
	}

	private int getAxisSize() {
		return isHorizontal() ? getMeasuredWidth() : getMeasuredHeight();
	}

	private int getPaddingBefore() {
		return isHorizontal() ? getPaddingLeft() : getPaddingTop();
	}

	private int getPaddingAfter() {
		return isHorizontal() ? getPaddingRight() : getPaddingBottom();
	}

	private int getAvailableSize() {
		return getAxisSize() - getPaddingBefore() - getPaddingAfter();
	}

	private int getCenterShift() {
		// Half the space beside one cell: available size 1000 with cellRatio 0.8 gives cell 800
		// and shift 100.
		return cellCentered ? (getAvailableSize() - getMeasuredCellSize()) / 2 : 0;
	}

	private int getPitch() {
		return getMeasuredCellSize() + cellSpacing;
	}

	public int getMeasuredCellSize() {
		// Truncated, so cellRatio 0.333 of 1000 gives 333.
		return (int) (getAvailableSize() * cellRatio);
	}

	/**
	 * The scroll that brings the cell to the start of the pager, or to its middle when cells are
	 * centred.
	 */
	public int getOffsetForPosition(int position) {
		// With cell 800, spacing 10 (pitch 810) and shift 100, position 2 gives 1620 - 100 = 1520,
		// or -1520 on a backward axis.
		int offset = position * getPitch() - getCenterShift();
		return isBackward() ? -offset : offset;
	}

	/**
	 * The leading edge of the cell along the axis; on a backward axis it is counted from the far
	 * end, and so negative.
	 */
	public int getCellOffset(int position) {
		// With padding after 20, pitch 810 and cell 800, position 1 gives -20 - 810 - 800 = -1630;
		// layoutCell adds the axis size to turn this into a view coordinate.
		return isBackward() ? -getPaddingAfter() - position * getPitch() - getMeasuredCellSize() : getPaddingBefore() + position * getPitch();
	}

	private int getForwardMaximumScroll() {
		// Centred cells may scroll until the last cell stands in the middle: 5 cells, pitch 810,
		// shift 100 give 3140, exactly the last cell's offset.
		if (cellCentered) {
			return Math.max(0, getCellCount() - 1) * getPitch() - getCenterShift();
		}
		// Otherwise the content minus its trailing spacing minus the visible space: 5 × 810 - 10 -
		// 1000 = 3040; content shorter than the pager gives 0.
		return Math.max(0, getCellCount() * getPitch() - cellSpacing - getAvailableSize());
	}

	public int getMeasuredMinimumScroll() {
		// Forward, -shift lets cell 0 reach the middle; backward mirrors the forward range into
		// negative scrolls.
		return isBackward() ? -getForwardMaximumScroll() : -getCenterShift();
	}

	private int getMeasuredMaximumScroll() {
		return isBackward() ? getCenterShift() : getForwardMaximumScroll();
	}

	private int clampScroll(int scroll) {
		return Math.max(getMeasuredMinimumScroll(), Math.min(scroll, getMeasuredMaximumScroll()));
	}

	/**
	 * The cell whose offset is nearest to the given scroll.
	 */
	private int getCellAt(int scroll) {
		int pitch = getPitch();
		// Rounds to the nearest cell: pitch 810, shift 100, scroll 1900 gives 2000 / 810 ≈ 2.47,
		// so cell 2. With a pitch of 0 (not yet measured, no spacing) it answers 0.
		return pitch <= 0 ? 0 : clampCell(Math.round((float) ((isBackward() ? -scroll : scroll) + getCenterShift()) / pitch));
	}

	public int getFirstVisiblePosition() {
		return firstVisiblePosition;
	}

	public int getLastVisiblePosition() {
		return lastVisiblePosition;
	}
	//</editor-fold>

	//<editor-fold desc="Layout">

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int scroll = getScroll();
		// A running scroll keeps its course
		if ((changed || alignToCurrentCell) && scroller.isFinished()) {
			alignToCurrentCell = false;
			// Snaps the scroll back to the current cell after a size or setting change.
			scroll = clampScroll(getOffsetForPosition(currentCell));
		}
		// While a scroll runs, -1 lets the current cell follow the nearest cell instead of pinning
		// it.
		moveTo(scroll, scroller.isFinished() ? currentCell : -1);
	}

	/**
	 * Scrolls to the offset, binds the cells that came into sight, scraps those that left it and
	 * tells the listeners; cell -1 makes the nearest cell current.
	 */
	void moveTo(int scroll, int cell) {
		int oldScroll = getScroll();
		if (isHorizontal()) {
			scrollTo(scroll, 0);
		} else {
			scrollTo(0, scroll);
		}
		int newCell = cell >= 0 ? clampCell(cell) : getCellAt(scroll);
		// An empty adapter never produces cell-change callbacks.
		boolean cellChanged = newCell != reportedCell && getCellCount() > 0;
		// The cell left is reported while its view is still active
		if (cellChanged && cellChangeListener != null && reportedCell < getCellCount()) {
			cellChangeListener.onCellExited(reportedCell, activeViews.get(reportedCell), this);
		}
		currentCell = newCell;
		// The entered callback comes after this so it receives the freshly bound view.
		layoutCells();
		if (cellChanged) {
			reportedCell = newCell;
			if (cellChangeListener != null) {
				cellChangeListener.onCellEntered(newCell, activeViews.get(newCell), this);
			}
		}
		// Fires only on a real change of cell or scroll.
		if (scrollChangeListener != null && (cellChanged || scroll != oldScroll)) {
			scrollChangeListener.onScrollChanged(currentCell, scroll - getMeasuredMinimumScroll(), this);
		}
	}

	void layoutCells() {
		int pitch = getPitch();
		int first = 0, last = -1;
		if (pitch > 0) {
			// The part of the axis in sight, measured from the leading edge of cell 0
			int viewStart = isBackward() ? -getPaddingAfter() - getScroll() : getScroll() - getPaddingBefore();
			// The first cell whose trailing edge passes viewStart: with cell 800 and pitch 810,
			// floorDiv(720, 810) + 1 = 1.
			first = Math.max(0, Math.floorDiv(viewStart - getMeasuredCellSize(), pitch) + 1);
			// Negated floorDiv is ceiling division: with axis 1000, ceil(2520 / 810) - 1 = 3,
			// capped at the last cell.
			last = Math.min(getCellCount() - 1, -Math.floorDiv(-(viewStart + getAxisSize()), pitch) - 1);
		}
		firstVisiblePosition = first;
		lastVisiblePosition = last;

		// Walking backwards keeps indices valid while removeAt shifts the entries.
		for (int i = activeViews.size() - 1; i >= 0; i--) {
			int position = activeViews.keyAt(i);
			if (position < first || position > last) {
				View view = activeViews.valueAt(i);
				activeViews.removeAt(i);
				removeViewInLayout(view);
				recycleBin.scrapViews.add(view);
			}
		}
		for (int position = first; position <= last; position++) {
			View view = activeViews.get(position);
			if (view == null) {
				// adapter is non-null here because an absent adapter makes last -1. A negative
				// view type gets no scrap view to convert.
				int viewType = adapter.getItemViewType(position);
				view = adapter.getView(position, viewType < 0 ? null : recycleBin.getScrapView(viewType), this);
				recycleBin.viewTypes.put(view, viewType);
				activeViews.put(position, view);
				LayoutParams params = view.getLayoutParams();
				// The true flag adds the view without requesting another layout during this pass.
				addViewInLayout(view, -1, params != null ? params : generateDefaultLayoutParams(), true);
			}
			// Every visible cell is measured and placed again on each move, not only new ones.
			layoutCell(view, position);
		}
		invalidate();
	}

	private void layoutCell(View view, int position) {
		int cellSize = getMeasuredCellSize();
		int crossSize = isHorizontal() ? getMeasuredHeight() - getPaddingTop() - getPaddingBottom() : getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int along = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
		int across = MeasureSpec.makeMeasureSpec(crossSize, MeasureSpec.EXACTLY);
		if (!fillCell) {
			LayoutParams params = view.getLayoutParams();
			// getChildMeasureSpec turns match_parent into the exact cell size, wrap_content into
			// at-most, and a fixed size into exactly that size.
			along = getChildMeasureSpec(along, 0, isHorizontal() ? params.width : params.height);
			across = getChildMeasureSpec(across, 0, isHorizontal() ? params.height : params.width);
		}
		view.measure(isHorizontal() ? along : across, isHorizontal() ? across : along);

		// On a backward axis the negative cell offset plus the axis size gives the view coordinate
		// matching the negative scroll.
		int start = getCellOffset(position) + (isBackward() ? getAxisSize() : 0);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();
		// The view is centred in its cell on both axes; a view larger than the cell gets a
		// negative inset.
		int left = isHorizontal() ? start + (cellSize - width) / 2 : getPaddingLeft() + (crossSize - width) / 2;
		int top = isHorizontal() ? getPaddingTop() + (crossSize - height) / 2 : start + (cellSize - height) / 2;
		view.layout(left, top, left + width, top + height);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// The range is the scroll span plus one view's extent, and the offset is measured from the
		// minimum, so the scrollbar starts at 0.
		return isHorizontal() ? getMeasuredMaximumScroll() - getMeasuredMinimumScroll() + getWidth() : super.computeHorizontalScrollRange();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return isHorizontal() ? getScrollX() - getMeasuredMinimumScroll() : super.computeHorizontalScrollOffset();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return isHorizontal() ? super.computeVerticalScrollRange() : getMeasuredMaximumScroll() - getMeasuredMinimumScroll() + getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return isHorizontal() ? super.computeVerticalScrollOffset() : getScrollY() - getMeasuredMinimumScroll();
	}
	//</editor-fold>

	//<editor-fold desc="Scrolling">

	public void scrollToCell(int cell) {
		// Unlike setSelection, views are kept and moveTo notifies the listeners.
		stopScroll();
		currentCell = clampCell(cell);
		if (getAxisSize() > 0) {
			moveTo(clampScroll(getOffsetForPosition(currentCell)), currentCell);
		} else {
			relayoutCells();
		}
	}

	/**
	 * Same as scrollToCell.
	 */
	public void scrollToColumn(int column) {
		scrollToCell(column);
	}

	public void smoothScrollToCell(int cell) {
		scrollToCellThen(cell, null);
	}

	/**
	 * Scrolls smoothly to the cell, then runs the action.
	 */
	public void scrollToCellThen(int cell, Runnable then) {
		if (getAxisSize() > 0) {
			startScroll(clampScroll(getOffsetForPosition(clampCell(cell))), SNAP_DURATION, clampCell(cell), then);
		} else {
			scrollToCell(cell);
			if (then != null) {
				// Posted so the action runs after this call returns, as it would after an animated
				// scroll.
				post(then);
			}
		}
	}

	public void scrollToOffset(int offset) {
		stopScroll();
		// The offset is used as given, not clamped, and the nearest cell becomes current.
		moveTo(offset, -1);
	}

	public void smoothScrollToOffset(int offset, int durationMs, Runnable onEnd) {
		// Cell -1 means the nearest cell becomes current when the scroll ends.
		startScroll(offset, durationMs, -1, onEnd);
	}

	private void startScroll(int offset, int duration, int cell, Runnable then) {
		// Stopping first drops any earlier end action without running it.
		stopScroll();
		targetCell = cell;
		scrollEndAction = then;
		int scroll = getScroll();
		if (isHorizontal()) {
			// OverScroller takes the distance, not the target.
			scroller.startScroll(scroll, 0, offset - scroll, 0, duration);
		} else {
			scroller.startScroll(0, scroll, 0, offset - scroll, duration);
		}
		postOnAnimation(scrollStep);
	}

	/**
	 * Removing the callback keeps a pending frame from moving the view after the scroller is
	 * stopped.
	 */
	private void stopScroll() {
		removeCallbacks(scrollStep);
		scroller.forceFinished(true);
		targetCell = -1;
		scrollEndAction = null;
	}

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				moveTo(isHorizontal() ? scroller.getCurrX() : scroller.getCurrY(), -1);
				postOnAnimation(this);
			} else {
				// A final move with the target pins it as current even where rounding in getCellAt
				// would pick another cell.
				if (targetCell >= 0) {
					moveTo(getScroll(), targetCell);
				}
				// Fields are cleared before the action runs, so the action may start a new scroll
				// without its state being wiped afterwards.
				Runnable then = scrollEndAction;
				targetCell = -1;
				scrollEndAction = null;
				if (then != null) {
					then.run();
				}
			}
		}
	};

	/**
	 * Ends a drag: snaps to the nearest cell, or to the next one on a fling, or flings freely.
	 */
	private void settle(int scrollVelocity) {
		int scroll = getScroll();
		if (snapToCell) {
			int cell = getCellAt(scroll);
			// Moves on one cell when a fast fling is heading away from the nearest cell: pitch
			// 810, scroll 1700 and velocity +2000 give cell 2 at 1620, behind the fling, so cell
			// 3. Increasing scroll lowers the index on a backward axis.
			if (Math.abs(scrollVelocity) > minimumVelocity && Integer.signum(getOffsetForPosition(cell) - scroll) != Integer.signum(scrollVelocity)) {
				cell = clampCell(cell + ((scrollVelocity > 0) != isBackward() ? 1 : -1));
			}
			startScroll(clampScroll(getOffsetForPosition(cell)), SNAP_DURATION, cell, null);
		} else {
			// stopScroll clears targetCell, so a fling ends with the nearest cell current.
			stopScroll();
			int min = getMeasuredMinimumScroll(), max = getMeasuredMaximumScroll();
			if (isHorizontal()) {
				scroller.fling(scroll, 0, scrollVelocity, 0, min, max, 0, 0);
			} else {
				scroller.fling(0, scroll, 0, scrollVelocity, 0, 0, min, max);
			}
			postOnAnimation(scrollStep);
		}
	}

	private boolean canScroll() {
		return isHorizontal() ? scrollableX : scrollableY;
	}

	private float getMotion(MotionEvent event) {
		return isHorizontal() ? event.getX() : event.getY();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastMotion = getMotion(event);
				// A touch landing during a running scroll catches it at once; at rest the touch is
				// left to the children until it passes the slop.
				dragging = canScroll() && !scroller.isFinished();
				if (dragging) {
					stopScroll();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && canScroll() && Math.abs(getMotion(event) - lastMotion) > touchSlop) {
					dragging = true;
					// Restarting from here keeps the slop distance out of the drag.
					lastMotion = getMotion(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on the down event means no further events of this gesture arrive.
		if (!canScroll()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float motion = getMotion(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				stopScroll();
				lastMotion = motion;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(motion - lastMotion) > touchSlop) {
					dragging = true;
					lastMotion = motion;
					if (getParent() != null) {
						// Stops ancestors from taking over the gesture once dragging has begun.
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (dragging) {
					// Moving the finger towards the start raises the scroll; clamping stops the
					// drag at either end.
					moveTo(clampScroll(getScroll() + (int) (lastMotion - motion)), -1);
					lastMotion = motion;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Pixels per second, capped by velocity.
				velocityTracker.computeCurrentVelocity(1000, velocity);
				float motionVelocity = isHorizontal() ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
				// The finger's velocity is negated into scroll direction; a cancel settles with no
				// velocity and so snaps to the nearest cell.
				settle(event.getActionMasked() == MotionEvent.ACTION_UP ? -(int) motionVelocity : 0);
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		return true;
	}
	//</editor-fold>
}
