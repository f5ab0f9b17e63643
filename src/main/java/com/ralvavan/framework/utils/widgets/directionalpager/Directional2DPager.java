/*
 * Pages between columns in an outer pager and between rows inside each column, by nesting pagers:
 * the outer pager's 1D adapter is a ColumnPagerAdapter whose views are child DirectionalPagers,
 * each backed by a RowAdapter that forwards to the Adapter2D for one column index. Column look and
 * behaviour live in the child* fields. applyChildSettings copies them into each new column, and
 * the setChildren* setters push them into live and scrapped columns. Row and column enter/exit
 * events are turned into (column, row) calls on a single OnCellChange2DListener. The 1D setAdapter
 * and setOnCellChangeListener overloads throw, so only the 2D ones may be used.
 */
package com.ralvavan.framework.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.ralvavan.framework.R;

public class Directional2DPager extends DirectionalPager implements DirectionalPager.OnChildCellChangeListener{

	/**
	 * Source of cell views for the pager; each column may report its own row count.
	 * DataSetAdapterBase supplies the observer plumbing for implementations.
	 */
	public static interface Adapter2D {
		void registerDataSetObserver(DataSetObserver observer);

		void unregisterDataSetObserver(DataSetObserver observer);
		
		int getColumnCount();
		
		int getRowCount(int columnIndex);
		
		View getView(int columnIndex, int position, View convertView, ViewGroup parent);
		
	}
	
	public static interface OnCellChange2DListener {
		void onCellEntered(int columnIndex, int rowIndex, View view);
		void onCellExited(int columnIndex, int rowIndex, View view);
	}
	
	/**
	 * Defaults that applyChildSettings copies into each column pager; the setChildren* setters
	 * rewrite them so that columns built later match the existing ones.
	 */
	protected float childCellRatio = 1;
	protected int childCellSpacing = 0;
	protected boolean childSnapToCell = true;
	/**
	 * Copies childSnapToCell once, at construction, so it starts true; later snap changes do not
	 * touch it.
	 */
	protected boolean childFillCell = childSnapToCell;
	protected boolean childCellCentered = false;
	/**
	 * Stored as locks, the inverse of what setScrollable takes, so by default columns get
	 * setScrollable(true, false).
	 */
	protected boolean childLockX = false, childLockY = true;
	protected boolean childReversedX = true, childReversedY = true;
	
	public Directional2DPager(Context context) {
		this(context, null);
	}

	public Directional2DPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	protected Adapter2D cellAdapter;
	protected OnCellChange2DListener cellChangeListener;

	
	public Directional2DPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Gives the outer pager its own bin for scrapped column views; the setChildren* setters
		// walk its scrapViews so that recycled columns also carry the current settings.
		this.recycleBin = new RecycleBin();
		// One forwarder is shared by every column, and it is created before any adapter so
		// ColumnPagerAdapter.getView can attach it.
		childCellForwarder = new KeyedCellChangeForwarder();
		setWillNotDraw(false);
	}
	
	protected KeyedCellChangeForwarder childCellForwarder;
	
	/**
	 * Orientation is always VERTICAL; only the reversal flags come from settings, and layout
	 * direction and velocity are taken from this pager.
	 */
	public void applyChildSettings(DirectionalPager child){
		child.setOrientation(Orientation.VERTICAL, childReversedX, childReversedY);
		child.setCellRatio(childCellRatio);
		child.setCellSpacing(childCellSpacing);
		child.setFillCell(childFillCell);
		child.setSnapToCell(childSnapToCell);
		child.setCellCentered(childCellCentered);
		child.setScrollable(!childLockX, !childLockY);
		child.setLayoutDirectionCompat(getLayoutDirectionCompat());
		child.setVelocity(velocity);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		throw new UnsupportedOperationException("Can't set a 1D adapter on a 2D pager");
	}
	
	/**
	 * Fully detaches the old adapter (observer, views, activeViews) before the new one is wrapped;
	 * passing null leaves the pager empty.
	 */
	public void setAdapter(Adapter2D adapter) {
		if(cellAdapter != null){
			cellAdapter.unregisterDataSetObserver(dataSetObserver);
			resetViews();
			removeAllViewsInLayout();
			activeViews.clear();
        }
		
		cellAdapter = adapter;
		
		if(cellAdapter != null){
			cellAdapter.registerDataSetObserver(dataSetObserver);
        }
		
		// Each call wraps the adapter in a new ColumnPagerAdapter, which brings a new shared row
		// RecycleBin, so row views from the old adapter are not reused.
		super.setAdapter(cellAdapter != null ? new ColumnPagerAdapter(getContext()) : null);
	}
	
	@Override
	public void setOnCellChangeListener(OnChildCellChangeListener listener) {
		throw new UnsupportedOperationException("Can't set a 1D listener on a 2D pager");
	}
	
	/**
	 * Keeps the listener for the column forwarders and registers IndexedCellChangeForwarder on the
	 * outer pager, so column changes are reported as well.
	 */
	public void setOnCellChange2DListener(OnCellChange2DListener listener) {
		cellChangeListener = listener;
		super.setOnCellChangeListener(new IndexedCellChangeForwarder());
	}
	
	/**
	 * Handles the outer pager's events, where cellPosition is a column index; the reported row is
	 * that column's currentCell, and nothing is reported if the column is not in activeViews.
	 */
	class IndexedCellChangeForwarder implements OnChildCellChangeListener {
		@Override
		public void onCellExited(int cellPosition, View child, DirectionalPager pager) {
			DirectionalPager column = (DirectionalPager) activeViews.get(cellPosition);
			if(cellChangeListener != null && column != null){
				cellChangeListener.onCellExited(cellPosition, column.currentCell, child);
            }
		}
		@Override
		public void onCellEntered(int cellPosition, View child, DirectionalPager pager) {
			DirectionalPager column = (DirectionalPager) activeViews.get(cellPosition);
			if(cellChangeListener != null && column != null){
				cellChangeListener.onCellEntered(cellPosition, column.currentCell, child);
            }
		}
	}
	
	/**
	 * Handles events from column pagers: the pager is found by value in activeViews to recover its
	 * column key, and cellPosition is the row. Events from a column that is no longer active are
	 * dropped.
	 */
	class KeyedCellChangeForwarder implements OnChildCellChangeListener {
		@Override
		public void onCellExited(int cellPosition, View child, DirectionalPager pager) {
			int key = activeViews.indexOfValue(pager);			
			if(cellChangeListener != null && key != -1){
				cellChangeListener.onCellExited(activeViews.keyAt(key), cellPosition, child);
            }
		}

		@Override
		public void onCellEntered(int cellPosition, View child, DirectionalPager pager) {
			int key = activeViews.indexOfValue(pager);		
			if(cellChangeListener != null && key != -1){
				cellChangeListener.onCellEntered(activeViews.keyAt(key), cellPosition, child);
             }
		}
	}
	
	/**
	 * Reports a row change only when it comes from the column at the outer pager's currentCell;
	 * row changes in neighbouring columns are ignored.
	 */
	@Override
	public void onCellEntered(int cellPosition, View child, DirectionalPager pager) {
		if(cellChangeListener != null && pager == activeViews.get(currentCell)){
			cellChangeListener.onCellEntered(currentCell, cellPosition, child);
        }
	}
	@Override
	public void onCellExited(int cellPosition, View child, DirectionalPager pager) {
		if(cellChangeListener != null && pager == activeViews.get(currentCell)){
			cellChangeListener.onCellExited(currentCell, cellPosition, child);
        }
	}
	
	/**
	 * Like the other setChildren* setters, this stores the value for future columns and then
	 * updates both active and scrapped columns, so no existing column keeps the old value.
	 */
	public void setChildrenCellRatio(float ratio){
		childCellRatio = ratio;
		for (int i = 0; i < activeViews.size();i ++) {
			((DirectionalPager)activeViews.valueAt(i)).setCellRatio(ratio);
        }
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setCellRatio(ratio);
        }
	}
	public float getChildrenCellRatio() {return childCellRatio;}
	
	public void setChildrenCellSpacing(int spacing) {
		childCellSpacing = spacing;
		for (int i = 0; i < activeViews.size();i ++) {
			((DirectionalPager)activeViews.valueAt(i)).setCellSpacing(spacing);
        }
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setCellSpacing(spacing);
        }
	}
	public void setChildrenSnapToCell(boolean snapToCell) {
		childSnapToCell = snapToCell;
		for (int i = 0; i < activeViews.size();i ++) {
			((DirectionalPager)activeViews.valueAt(i)).setSnapToCell(snapToCell);
        }
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setSnapToCell(snapToCell);
        }
	}
	
	public void setChildrenFillCell(boolean fillCell) {
		childFillCell = fillCell;
		for (int i = 0; i < activeViews.size();i++) {
			((DirectionalPager)activeViews.valueAt(i)).setFillCell(fillCell);
        }
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setFillCell(fillCell);
        }
	}
	
	/**
	 * The arguments are scroll permissions; they are stored inverted as childLockX and childLockY.
	 */
	public void setChildrenScrollable(boolean scrollableX, boolean scrollableY){
		childLockX = !scrollableX;
		childLockY = !scrollableY;
		for(int i = 0; i < activeViews.size(); i++){
			((DirectionalPager)activeViews.valueAt(i)).setScrollable(scrollableX, scrollableY);	
        }
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setScrollable(scrollableX, scrollableY);
        }
	}
	
	/**
	 * Whether each column centres its current row; with refresh, live and scrapped columns take the
	 * value at once, otherwise only columns built later do.
	 */
	public void setChildCellCentered(boolean centered, boolean refresh){
		childCellCentered = centered;
		if(!refresh){
			return;
		}
		for(int i = 0; i < activeViews.size(); i++){
			((DirectionalPager)activeViews.valueAt(i)).setCellCentered(centered);
		}
		for(View v : recycleBin.scrapViews){
			((DirectionalPager)v).setCellCentered(centered);
		}
	}
	
	public void setChildCellCentered(boolean centered){
		setChildCellCentered(centered, true);
	}
	
	/**
	 * Whether the columns refuse horizontal drags.
	 */
	public void setChildLockX(boolean lockX){
		// Keeps the current vertical lock; setChildrenScrollable rewrites both lock fields and
		// pushes them to all columns.
		setChildrenScrollable(!lockX, !childLockY);
	}
	
	public void setChildrenReversed(boolean xReversed, boolean yReversed){
		childReversedX = xReversed;
		childReversedY = yReversed;
		for(int i = 0; i < activeViews.size(); i++){
			DirectionalPager pager =  ((DirectionalPager)activeViews.valueAt(i));
			// Keeps each pager's own orientation and changes only its reversal flags.
			pager.setOrientation(pager.orientation, xReversed, yReversed);
        }
		for(View v : recycleBin.scrapViews){
			DirectionalPager pager =  ((DirectionalPager)v);
			pager.setOrientation(pager.orientation, xReversed, yReversed);
        }
	}
	
	/**
	 * Row source for a single column. ColumnPagerAdapter.getView rebinds columnIndex when a column
	 * view is reused, so one RowAdapter serves different columns over time.
	 */
	protected class RowAdapter extends BaseAdapter {
		
		int columnIndex = 0;
		
		@Override
		public int getCount() {
			return cellAdapter.getRowCount(columnIndex);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return cellAdapter.getView(columnIndex, position, convertView, parent);
		}
		
		
		void setColumnIndex(int columnIndex) {
			this.columnIndex = columnIndex;
		}
		
	}
	
	protected class ColumnPagerAdapter extends BaseAdapter {

		Context context;
		RecycleBin recycleBin;
		
		ColumnPagerAdapter(Context context){
			this.context = context;
			// One row bin is shared by every column this adapter builds, so row views scrapped in
			// one column can be reused in another.
			recycleBin = new DirectionalPager.RecycleBin();
        }
		
		@Override
		public int getCount() {
			return cellAdapter.getColumnCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// When convertView is present, it is a scrapped column this method built earlier, so
			// the cast holds.
			DirectionalPager child = (DirectionalPager) convertView;
			
			// Setup runs only for new columns. Reused columns keep their adapter, listener and
			// settings, which the setChildren* setters keep current in the scrap bin.
			if(child == null){
				child = (DirectionalPager)LayoutInflater.from(context).inflate(R.layout.directionpager_with_scrollbars, Directional2DPager.this, false);
				child.setRecycleBin(recycleBin);
				child.setAdapter(new RowAdapter());
				applyChildSettings(child);
				child.setOnCellChangeListener(childCellForwarder);
			}
			
			((RowAdapter)child.getAdapter()).setColumnIndex(position);
			// Both new and reused columns are rebound to this position and reset to row 0; without
			// this, a reused column would keep its old column index and scroll position.
			child.setSelection(0);
			return child;		
		}
	}
	
	/**
	 * Minimal Adapter2D base: subclasses supply counts and views, and call notifyDataSetChanged to
	 * alert every registered observer, including the pager's.
	 */
	public static abstract class DataSetAdapterBase implements Directional2DPager.Adapter2D {

		private final DataSetObservable mDataSetObservable = new DataSetObservable();
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.registerObserver(observer);
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDataSetObservable.unregisterObserver(observer);
		}
		
		public void notifyDataSetChanged(){
			mDataSetObservable.notifyChanged();
		}

	}
	
	/**
	 * Jumps the outer pager to the column and then the column to the row. The row step happens
	 * only if the column is in activeViews after the jump; otherwise only the column moves.
	 */
	public void scrollColumnTo(int column, int position){
		scrollToCell(column);
		DirectionalPager sc = (DirectionalPager) activeViews.get(column);
		if(sc != null){
			  sc.scrollToCell(position); 
                
		}
	}
	
	public void scrollColumnToDeferred(final int column, final int position){
		// The column lookup runs inside the Runnable given to scrollToCellThen rather than now, so
		// it sees activeViews as they are when the callback runs.
		scrollToCellThen(column, new Runnable() {
            @Override
            public void run() {
            	
                DirectionalPager sc = (DirectionalPager) activeViews.get(column);
                if (sc != null){
                          sc.smoothScrollToCell(position);
                }
            }
        });
	}
	
}
