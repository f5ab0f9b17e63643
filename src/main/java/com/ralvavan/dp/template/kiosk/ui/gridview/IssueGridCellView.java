/*
 * Grid cell for one issue, sized from dimension resources: a fixed width, and a height chosen by
 * whether covers are vertical.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.widget.AbsListView;

import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.codesrousseau.codesrousseau.R;

/**
 * IssueGridCellView class
 */
public class IssueGridCellView extends IssueView {

    /**
     * This field is static and shared by every cell: each constructor overwrites it with the size
     * it just computed, and getCoverSize returns the latest value.
     */
    private static Point coverSize;

    /**
     * Constructs the view with the context reference
     *
     * @param context the context which to reference the view
     */
    public IssueGridCellView(Context context) {
        super(context);
        boolean isVertical = AppSettings.isCoverVertical(getContext());
        int width = getResources().getDimensionPixelSize(R.dimen.grid_issue_layout_width);
        int height = getResources().getDimensionPixelSize(isVertical ?
                R.dimen.grid_issue_layout_height_vertical_cover : R.dimen.grid_issue_layout_height_default_cover);
        // Uses AbsListView.LayoutParams because the cell is placed as a child of a GridView.
        setLayoutParams(new AbsListView.LayoutParams(width, height));
        coverSize = new Point(width, height);
    }

    @Override
    public int getXMLLayoutId() {
        return R.layout.issue_grid_cell_view;
    }

    @Override
    protected Point getCoverSize() {
        return coverSize;
    }

    /**
     * Acts only on false, hiding the extra info and centering the info container; passing true
     * leaves the view as it is.
     */
    public void setDetailsVisible(boolean visible) {
        if (!visible) {
            extraInfoView.setVisibility(GONE);
            infoContainer.setGravity(Gravity.CENTER);
        }
    }

}
