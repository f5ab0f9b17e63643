/*
 * Shows one list of kiosk issues in two ways and fades between them: a scrolling grid as child 0
 * and a swipeable pager as child 1. Both adapters get the same issues list and the same listener,
 * so notifying both keeps them in step. Each page the pager selects is saved in the
 * KioskPagePosition singleton, and refreshPosition reads it back to restore the page after the
 * data changes. The grid calls the listener when the user scrolls to the end of a long list.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.controller.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.controller.KioskPagePosition;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageAdapter;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.widgets.viewpager.transformer.ZoomOutPageTransformer;
import com.codesrousseau.codesrousseau.R;

import java.util.List;

/**
 * The lint suppression covers the lack of the standard (Context, AttributeSet) constructor, since
 * this view is only built in code with its issue list, listener and shelf mode.
 */
@SuppressLint("ViewConstructor")
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener {

    private IssuePageAdapter pageAdapter;
    private ViewPager pager;

    private IssueGridAdapter gridAdapter;
    private GridView gridView;
    /**
     * The same list instance is passed to both adapters, so an index found here in scrollToIssue
     * is also a valid position in the grid and the pager.
     */
    private List<IssueKiosk> issues;

    /**
     * Constructs the view with the context reference
     *
     * @param context the context which to reference the view
     */
    public ListIssueViewSwitcher(Context context, List<IssueKiosk> issues, final IssueView.IssueViewListener listener, IssueGridClickHandler.ShelfMode displayMode) {
        super(context);

        this.issues = issues;

        // The grid adapter uses the shelf mode to decide whether each new cell shows its details.
        this.gridAdapter = new IssueGridAdapter(context, this.issues, displayMode);
        this.gridAdapter.setListener(listener);
        this.gridView = new GridView(context);
        this.gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        this.gridView.setBackgroundColor(Color.TRANSPARENT);

        // Set the style of the grid view
        this.gridView.setFastScrollEnabled(true);
        this.gridView.setCacheColorHint(Color.TRANSPARENT);
        this.gridView.setSelector(android.R.color.transparent);
        // Fading is read from a string resource, and any value other than "true" (case ignored)
        // turns it off.
        boolean scrollbarFadingEnabled = context.getString(R.string.afdptek_public_scrollbars_fading_enable).equalsIgnoreCase("true");
        this.gridView.setScrollbarFadingEnabled(scrollbarFadingEnabled);

        // The column width equals the cell width used by IssueGridCellView, so AUTO_FIT makes as
        // many columns as whole cells fit, and STRETCH_COLUMN_WIDTH spreads the leftover space
        // across them.
        this.gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_width));

        // The minimum height is one cell's height, chosen by the same vertical-cover setting that
        // IssueGridCellView uses.
        this.gridView.setMinimumHeight(getResources().getDimensionPixelSize(AppSettings.isCoverVertical(getContext())
                ? R.dimen.grid_issue_layout_height_vertical_cover : R.dimen.grid_issue_layout_height_default_cover));

        this.gridView.setNumColumns(GridView.AUTO_FIT);
        this.gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        this.gridView.setGravity(Gravity.CENTER);
        this.gridView.setVerticalSpacing(DensityUtils.dpToPx(16));
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setClipToPadding(false);

        this.gridView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Fires only past the first row, with more than 6 items, when the last
                        // item is visible and the grid cannot scroll down any further; for
                        // example, 20 items with items 14 onward visible gives 14 + 6 == 20.
                        if (firstVisibleItem > 0) {
                            if (totalItemCount > 6 && firstVisibleItem + visibleItemCount == totalItemCount) {
                                // Only the sign of the argument matters here, and a positive value
                                // checks downward scrolling.
                                if (!view.canScrollVertically(+10)) {
                                    listener.onListEndReached(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
        );

        int padding = DensityUtils.dpToPx(4);
        this.gridView.setPadding(padding, padding, padding, padding);

        this.pageAdapter = new IssuePageAdapter(context, issues);
        this.pageAdapter.setListener(listener);
        this.pager = new ViewPager(context);

        this.pager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.pager.setBackgroundColor(Color.TRANSPARENT);
        // Keeps two pages alive on each side of the current one, and pages outside that range go
        // to the adapter's recycle stack.
        this.pager.setOffscreenPageLimit(2);
        this.pager.setAdapter(pageAdapter);
        this.pager.setOnPageChangeListener(this);
        this.pager.setPageTransformer(true, new ZoomOutPageTransformer());

        // The order is grid at 0 and pager at 1, and scrollToIssue depends on these indexes
        // through getDisplayedChild.
        this.addView(gridView, 0);
        this.addView(pager, 1);

        this.setInAnimation(context, android.R.anim.fade_in);
        this.setOutAnimation(context, android.R.anim.fade_out);
    }

    /**
     * Reloads both adapters, then moves the pager to the stored page only if it is in range and
     * differs; with 5 issues and the pager on page 1, a stored 3 moves it to 3, while a stored 7
     * or -1 leaves it where it is.
     */
    public void refreshPosition(int oldPosition) {
        pageAdapter.notifyDataSetChanged();
        gridAdapter.notifyDataSetChanged();
        int position = KioskPagePosition.getInstance(getContext()).getPosition();
        if (position >= 0 && position < pageAdapter.getCount() && position != pager.getCurrentItem()) {
            pager.setCurrentItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The value goes to a shared singleton, so it outlives this view and is what
        // refreshPosition restores.
        KioskPagePosition.getInstance(getContext()).setPosition(position);
    }

    /**
     * Finds the issue by equals in the shared list, then either jumps the pager or smooth-scrolls
     * the grid, depending on which child is showing.
     */
    public void scrollToIssue(IssueKiosk currentIssue) {
        int i = issues.indexOf(currentIssue);
        if (getDisplayedChild() == 1)
            pager.setCurrentItem(i);
        else if (getDisplayedChild() == 0)
            gridView.smoothScrollToPosition(i);
    }
}
