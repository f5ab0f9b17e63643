/*
 * Builds full-page issue views for the pager and recycles removed pages through a stack. Pages are
 * matched by issue id: isViewFromObject compares ids, and getItemPosition finds the issue's
 * current index after notifyDataSetChanged. It then rebinds the view to the new data, or returns
 * POSITION_NONE so the pager drops the page.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueView;

import java.util.List;
import java.util.Stack;

/**
 * IssuePageAdapter class
 */
public class IssuePageAdapter extends PagerAdapter {

    /**
     * destroyItem pushes onto this stack and obtainView pops from it, so the most recently removed
     * page is the first one reused.
     */
    protected Stack<IssuePageCellView> recycledViews;

    private Context context;

    private List<IssueKiosk> issues;

    private IssueView.IssueViewListener listener;

    /**
     * Constructor of the adapter
     *
     * @param context   the context which to reference the view
     * @param magazines the issues to display
     */
    public IssuePageAdapter(Context context, List<IssueKiosk> magazines) {
        super();
        this.context = context;
        this.issues = magazines;
        this.recycledViews = new Stack<>();
    }

    public void setListener(IssueView.IssueViewListener listener) {
        this.listener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final IssueKiosk issueKiosk = this.issues.get(position);
        IssuePageCellView view = obtainView(context);
        // The tag records the position at creation and is not updated when getItemPosition moves
        // the page.
        view.setTag(position);
        container.addView(view);
        view.setIssue(issueKiosk);
        return view;
    }

    /**
     * If an id appears more than once the last index wins; for example, ids [a, b, a] give 2 for a
     * view showing a.
     */
    @Override
    public int getItemPosition(Object object) {
        IssueKiosk issueObject = ((IssueView) object).getIssue();
        int res = POSITION_NONE;
        for (int i = 0; i < issues.size(); i++) {
            if (issues.get(i).getId().contentEquals(issueObject.getId())) {
                res = i;
            }
        }

        if (res != POSITION_NONE) {
            IssueKiosk newData = issues.get(res);
            if (newData.getId().contentEquals(newData.getId())) {
                ((IssueView) object).setIssue(newData);
            }
        }

        return res;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is pushed before it is removed, so the next instantiateItem can reuse it.
        ViewPager pager = (ViewPager) container;
        IssuePageCellView view = (IssuePageCellView) object;
        recycledViews.push(view);
        pager.removeView(view);
    }

    @Override
    public int getCount() {
        return this.issues.size();
    }

    /**
     * instantiateItem returns the view itself as the key, so a view and its key share one issue id
     * and match here.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        IssueKiosk issueObject = ((IssueView) object).getIssue();
        IssueKiosk issueView = ((IssueView) view).getIssue();
        return issueObject.getId().contentEquals(issueView.getId());
    }

    private IssuePageCellView obtainView(Context context) {
        IssuePageCellView view;
        if (recycledViews.isEmpty()) {
            view = new IssuePageCellView(context);
        } else {
            view = recycledViews.pop();
        }
        // The listener is set again on every call, so a recycled view picks up the current one.
        view.setIssueViewListener(listener);
        return view;
    }
}
