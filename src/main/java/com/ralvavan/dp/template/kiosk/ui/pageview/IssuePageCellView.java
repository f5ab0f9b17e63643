/*
 * Full-page issue view for the pager. Its cover is sized to the whole display, its images keep
 * their aspect ratio, and it can swap the issue text for a subtitle taken from the issue's
 * metadata.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.support.AppSettings;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;
import com.codesrousseau.codesrousseau.R;

/**
 * IssuePageCellView class
 */
public class IssuePageCellView extends IssueView {

    public IssuePageCellView(Context context) {
        super(context);
        configureImages();
    }

    public IssuePageCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureImages();
    }

    public IssuePageCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureImages();
    }

    /**
     * Runs after the superclass constructor, which must already have created coverView; adjusting
     * view bounds makes both image views resize to match their drawable's aspect ratio.
     */
    private void configureImages() {
        coverView.getAsyncImageView().setAdjustViewBounds(true);
        coverView.getDefaultImageView().setAdjustViewBounds(true);
    }

    @Override
    public int getXMLLayoutId() {
        return R.layout.issue_page_cell_view;
    }

    @Override
    public void setIssue(@NonNull IssueKiosk issue) {
        super.setIssue(issue);
        if (AppSettings.isIssueTextSubtitle(getContext())) {
            // When the subtitle setting is on, the issue text is replaced with the "subtitle"
            // metadata entry, converted to text with String.valueOf.
            issueTextView.setText(String.valueOf(issue.getMetaDatas().get("subtitle")));
        }
    }

    @Override
    protected Point getCoverSize() {
        // Unlike grid cells, which use fixed resource sizes, this cover size follows the current
        // display size.
        return DeviceUtils.getDisplaySize(getContext());
    }

}
