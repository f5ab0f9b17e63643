package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.controller.IssueGridClickHandler;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.DeviceUtils;
import com.codesrousseau.codesrousseau.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that hold the logic of displaying issues. Hierarchy is :
 * <p/>
 * <pre>
 * IssuesLayout
 * |
 * |___switcherContainer
 * |        |
 * |        |___IssueSwitcher
 * |        |___ErrorView
 * |
 * |___emptyContainer
 * </pre>
 * <p/>
 * Note that children are not directly added to the LinearLayout in order to handle switcher visibility and its own.
 */
public class IssuesLayout extends LinearLayout {

    /**
     * issues is the one list object handed to the switcher. setIssues refills it in place rather
     * than replacing it, so the switcher keeps seeing the same reference.
     */
    private ListIssueViewSwitcher issueSwitcher;
    private List<IssueKiosk> issues;

    private ErrorView errorView;

    private LinearLayout emptyContainer;
    private FrameLayout switcherContainer;
    private TextView emptyMessageView;

    private IssueGridClickHandler.ShelfMode switcherListener;

    public IssuesLayout(Context context, IssueGridClickHandler.ShelfMode listener, IssueView.IssueViewListener issueViewListener) {
        super(context);

        this.switcherListener = listener;
        initViews(issueViewListener);
    }

    private void initViews(IssueView.IssueViewListener issueViewListener) {
        // create view switcher and error
        issues = new ArrayList<IssueKiosk>();


        // should match parent
        switcherContainer = new FrameLayout(getContext());
        // Weight 1 lets the switcher container take the space left after the empty container
        // inside this LinearLayout.
        switcherContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.f));
        // should match parent
        FrameLayout switcherAndError = new FrameLayout(getContext());
        switcherAndError.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // should match parent
        issueSwitcher = new ListIssueViewSwitcher(getContext(), issues, issueViewListener, switcherListener);
        issueSwitcher.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // error wrap content
        errorView = new ErrorView(getContext());
        FrameLayout.LayoutParams errorLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, DensityUtils.dpToPx(46));
        errorLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The top margin adds the action tab height, so the error banner sits 6dp below the tab
        // and does not cover it.
        errorLayoutParams.topMargin = DensityUtils.dpToPx(6) + KioskActionTab.TAB_HEIGHT;
        errorView.setLayoutParams(errorLayoutParams);

        // add error and switcher
        switcherAndError.addView(issueSwitcher);
        // The error view is added after the switcher so that it draws on top of the list in the
        // FrameLayout.
        switcherAndError.addView(errorView);

        // add to parent
        switcherContainer.addView(switcherAndError);

        // The error view starts hidden; only its animated controller shows it.
        errorView.getAnimatedLayoutController().hideWithoutAnimation();


        // create empty container
        emptyContainer = new LinearLayout(getContext());
        emptyContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyContainer.setGravity(Gravity.CENTER);

        emptyMessageView = new TextView(getContext());

        // On devices that are not phones, the empty message is capped at 450dp wide; on phones it
        // fills the width.
        LinearLayout.LayoutParams emptyMessageParam = new LinearLayout.LayoutParams(DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE ? DensityUtils.dpToPx(450) : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // margin 30
        int margin = DensityUtils.dpToPx(30);

        emptyMessageParam.setMargins(margin, margin, margin, margin);

        emptyMessageView.setLayoutParams(emptyMessageParam);
        // text 20


        emptyMessageView.setTextSize(20);
        emptyMessageView.setTypeface(Typeface.DEFAULT_BOLD);
        emptyMessageView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        emptyMessageView.setGravity(Gravity.CENTER);
        emptyMessageView.setBackgroundResource(R.drawable.library_text_background);


        emptyMessageView.setPadding(margin, margin, margin, margin);

        emptyContainer.addView(emptyMessageView);

        // add switcher and empty to parent

        addView(switcherContainer);
        addView(emptyContainer);
    }

    /**
     * Save the state of the layout
     *
     * @param bundle the saved state
     */
    public void saveState(@NonNull Bundle bundle) {
        // Only the switcher's displayed child index is saved, under the same key that restoreState
        // reads.
        bundle.putInt("view_switcher_displayed_child", issueSwitcher.getDisplayedChild());
    }

    /**
     * Restore the state of the layout
     *
     * @param bundle the saved state
     */
    public void restoreState(@Nullable Bundle bundle) {
        // A missing bundle or key leaves the current child as it is.
        if (bundle != null && bundle.containsKey("view_switcher_displayed_child")) {
            issueSwitcher.setDisplayedChild(bundle.getInt("view_switcher_displayed_child"));
        }
    }

    /**
     * Set empty message. This layout will only be displayed if the list is
     * empty. Otherwise, the switcher is displayed. This layout is composed of a centered view that contains a bordered
     * text view.
     *
     * @param emptyMessage the message to display
     */
    public void setEmptyMessage(String emptyMessage) {
        emptyMessageView.setText(emptyMessage);
    }

    /**
     * Set issues wrapped in {@link IssueKiosk} instances. Trigger refresh for the view switcher and the visibility.
     *
     * @param issues the actual list of issues
     */
    public void setIssues(List<IssueKiosk> issues) {

        // Clearing and re-adding keeps the list object shared with the switcher. Passing
        // this.issues in as the argument would clear it first and leave it empty.
        this.issues.clear();
        this.issues.addAll(issues);

        // refresh all items
        issueSwitcher.refreshPosition(-1);

        updateVisibility();

    }

    /**
     * Update the visibility after triggering an update in issues
     */
    public void updateVisibility() {
        // Exactly one of the two containers is visible at a time.
        if (issues.size() == 0) {
            showEmptyState();
        } else {
            showIssuesState();
        }
    }

    /**
     * Show empty state view
     */
    private void showEmptyState() {
        switcherContainer.setVisibility(GONE);
        emptyContainer.setVisibility(VISIBLE);
    }

    /**
     * Show issues state view
     */
    private void showIssuesState() {
        switcherContainer.setVisibility(VISIBLE);
        emptyContainer.setVisibility(GONE);
    }

    /**
     * @param displayMode the display mode to update to
     */
    public void setDisplayMode(int displayMode) {
        // Mode 21 maps to switcher child 1 and mode 20 to child 0. Other values are ignored, and
        // the child is only switched when it differs.
        if (displayMode == 21 && issueSwitcher.getDisplayedChild() != 1) {
            issueSwitcher.setDisplayedChild(1);
        } else if (displayMode == 20 && issueSwitcher.getDisplayedChild() != 0) {
            issueSwitcher.setDisplayedChild(0);
        }
    }

    /**
     * @return the display mode of issue switcher
     */
    public int getDisplayMode() {
        // Any child other than 0 reports mode 21.
        return issueSwitcher.getDisplayedChild() == 0 ? 20 : 21;
    }

    /**
     * @param animated whether the error view is animated
     */
    public void setAnimationErrorView(boolean animated) {
        errorView.setAnimationEnable(animated);
    }

    /**
     * Select the issue in the switcher.
     *
     * @param issueKiosk the selected issue
     */
    public void setSelectedIssue(IssueKiosk issueKiosk) {
        issueSwitcher.scrollToIssue(issueKiosk);
    }

}
