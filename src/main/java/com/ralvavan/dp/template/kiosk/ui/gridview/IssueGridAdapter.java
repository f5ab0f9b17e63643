/*
 * Builds grid cells for the issue list, reusing recycled cells and binding each one to the issue
 * at its position. The shelf mode and the listener are applied to a cell only when it is created,
 * so setListener has to come before the grid builds any cells.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.controller.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;

import java.util.List;

/**
 * IssueGridAdapter class
 */
public class IssueGridAdapter extends BaseAdapter {

    private Context context;

    private List<IssueKiosk> issues;
    private IssueGridClickHandler.ShelfMode displayMode;

    private IssueView.IssueViewListener listener;

    /**
     * Constructor of the adapter
     *
     * @param context   the context which to reference the view
     * @param magazines the issues to display
     * @param mode      the shelf mode
     */
    public IssueGridAdapter(Context context, List<IssueKiosk> magazines, IssueGridClickHandler.ShelfMode mode) {
        super();
        displayMode = mode;
        this.context = context;
        this.issues = magazines;
    }

    public void setListener(IssueView.IssueViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IssueGridCellView view;

        // A reused view skips the setup below and only gets a new issue, so the mode, listener and
        // padding it already has stay as they were.
        if (convertView != null && convertView instanceof IssueView) {
            view = (IssueGridCellView) convertView;
        } else {
            view = new IssueGridCellView(context);
            view.setClickable(false);
            // Details are hidden only in LIBRARY mode.
            view.setDetailsVisible(displayMode != IssueGridClickHandler.ShelfMode.LIBRARY);
            view.setIssueViewListener(listener);
            // Leaves space at the top of the cell equal to KioskActionTab.TAB_HEIGHT.
            view.setPadding(0, KioskActionTab.TAB_HEIGHT, 0, 0);
        }

        view.setIssue(issues.get(position));

        return view;
    }

    @Override
    public int getCount() {
        return this.issues.size();
    }

    @Override
    public Object getItem(int position) {
        return this.issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the issue's hashCode, so two issues with equal hashes get the same id.
        return this.issues.get(position).hashCode();
    }
}
