/*
 * A TreeListView that slides rows sideways when a group expands or collapses. An expand is applied
 * at once and the group's rows then slide in. A collapse only schedules the rows to slide out, and
 * the real super.dispatchGroupCollapsed waits until the last collapse animation ends, the 300 ms
 * timeout fires, or another toggle arrives. Scheduling records row positions and rebinds the list;
 * AnimatedGlueAdapter starts an animation when getView binds a scheduled position and moves it
 * from the scheduled map to the running map. The listeners remove animations as they end, and
 * checkForPendingCollapse dispatches the one waiting collapse, at most once.
 */
package com.ralvavan.framework.utils.widgets.treelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

public class AnimatedTreeListView
        extends TreeListView
{
    /**
     * At most 25 rows are scheduled per toggle; rows past that appear or disappear without
     * animating.
     */
    private static final int MAX_ANIM_PENDING = 25;
    private static final boolean DEBUG = false;
    /**
     * Animation length in milliseconds; the 300 ms timeout in scheduleCollapsedAnimation runs a
     * little longer.
     */
    private static final int ANIM_TIME = 250;
    /**
     * Used only to measure a row at full width and natural height.
     */
    static final AbsListView.LayoutParams sDefaultLP = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    static final Interpolator sAccelerate = new AccelerateInterpolator();
    static final Interpolator sDecelerate = new DecelerateInterpolator();
    /**
     * Group whose collapse may still be pending; it only matters while _hasDispatchedCollapse is
     * false.
     */
    protected int _collapsingGroup;
    /**
     * Some groups collapse without animating their items, make sure we don't dispatch collapse
     * group before the last animation ends.
     */
    protected boolean _hasDispatchedCollapse = true;
    protected boolean _needsTransientClean = false;
    /**
     * Row position mapped to true for collapse or false for expand, waiting for getView to start
     * its animation.
     */
    protected SparseArray<Boolean> _scheduledAnimations = new SparseArray<Boolean>();
    /**
     * Each running animation mapped to the row view it moves.
     */
    protected Map<Animation, View> _runningAnimations = new HashMap<Animation, View>();

    public AnimatedTreeListView(Context context)
    {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    public void setTreeAdapter(TreeAdapter treeAdapter)
    {
        // Replaces the base version so that the list gets an AnimatedGlueAdapter instead of a
        // plain GlueAdapter.
        _treeAdapter = treeAdapter;
        _glueAdapter = (treeAdapter != null) ? new AnimatedGlueAdapter(treeAdapter) : null;

        super.setAdapter(_glueAdapter);
    }


    /** {@inheritDoc} */
    @Override
    protected void dispatchGroupExpanded(int groupPosition)
    {
        // Finishes any collapse still waiting, so that group actually closes before this one
        // opens.
        checkForPendingCollapse();

        _collapsingGroup = groupPosition;
        // Expands right away so the group's rows exist when its range is read below.
        super.dispatchGroupExpanded(groupPosition);

        final GlueAdapter.GroupRange groupRange = _glueAdapter.getGroupRange(groupPosition);
        if (groupRange != null)
            scheduleCollapsedAnimation(false, groupRange.start, groupRange.end);
    }

    private void checkForPendingCollapse()
    {
        if (!_hasDispatchedCollapse)
        {
            super.dispatchGroupCollapsed(_collapsingGroup);
            _hasDispatchedCollapse = true;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void dispatchGroupCollapsed(int groupPosition)
    {
        checkForPendingCollapse();
        _collapsingGroup = groupPosition;
        // The collapse is not passed to the base class yet; the rows stay in the list so they can
        // slide out first.
        _hasDispatchedCollapse = false;
        final GlueAdapter.GroupRange groupRange = _glueAdapter.getGroupRange(groupPosition);
        if (groupRange != null)
            scheduleCollapsedAnimation(true, groupRange.start, groupRange.end);
    }

    @SuppressLint("NewApi")
    private void scheduleCollapsedAnimation(boolean collapse, int start, int end)
    {
        // Drops all earlier bookkeeping; animations still on screen keep running, but their ends
        // no longer find a view or trigger dispatch.
        _scheduledAnimations.clear();
        _runningAnimations.clear();
        for (int position = start; position <= end && _scheduledAnimations.size() < MAX_ANIM_PENDING; position++)
        {
            log("Scheduling animation for " + (getFirstVisiblePosition() + position));
            _scheduledAnimations.put(position, collapse);
        }
        ((AnimatedGlueAdapter) getAdapter()).notifyDataSetChanged();
        // Reposting the timeout makes sure a waiting collapse is dispatched even when no scheduled
        // row gets bound or no end callback arrives.
        removeCallbacks(_animationTimeOut);
        postDelayed(_animationTimeOut, 300);
    }

    protected Animation createAnimation(View view, Boolean collapse, int position, int index)
    {
        // Hook for subclasses; a null state is treated as expand.
        return new ExpandCollapseAnimation(view, collapse != null ? collapse : false, index);
    }

    /**
     * Hook for subclasses; the default gives the row full width and natural height.
     */
    protected AbsListView.LayoutParams createLayoutParams(View view, Boolean collapse, int position, int index)
    {
        return new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private Animation.AnimationListener _collapseAnimationListener = new Animation.AnimationListener()
    {

        @Override
        public void onAnimationStart(Animation animation)
        {
            log("Collapse start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            log("Collapse end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ") " + animation.hashCode());
            // Hiding the row keeps it from reappearing in place once the translation ends.
            final View view = _runningAnimations.get(animation);
            if (view != null)
                view.setVisibility(View.GONE);
            _runningAnimations.remove(animation);
            if (_runningAnimations.isEmpty())
            {
                log("No animation running, dispatching collapse");
                // Dispatches the real collapse only after the last running animation has ended.
                checkForPendingCollapse();
            }
        }
    };

    private Animation.AnimationListener _expandAnimationListener = new Animation.AnimationListener()
    {

        @Override
        public void onAnimationStart(Animation animation)
        {
            log("Expand start (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            log("Expand end (pending: " + _scheduledAnimations.size() + ", running: " + _runningAnimations.size() + ")");
            // When the last expand ends, rebinding resets every row to default layout params with
            // no animation.
            _runningAnimations.remove(animation);
            if (_runningAnimations.isEmpty())
            {
                log("Expanding done.");
                ((AnimatedGlueAdapter) getAdapter()).notifyDataSetChanged();
                // Clears leftovers, such as rows that scrolled off and were never bound, so a
                // later rebind does not start them.
                _scheduledAnimations.clear();
            }
        }
    };

    private class AnimatedGlueAdapter
            extends GlueAdapter
    {
        public AnimatedGlueAdapter(TreeAdapter treeAdapter)
        {
            super(treeAdapter);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            log("Getting view " + position);
            final View view = super.getView(position, convertView, parent);
            // A missing position yields null, which sends the row down the non-animated branch.
            final Boolean animationState = _scheduledAnimations.get(position, null);
            if (animationState != null)
            {
                final GlueAdapter.GroupRange range = _glueAdapter.getRangeAt(position);
                // The row's index within its group is passed to the layout and animation hooks.
                final int index = _glueAdapter.getPositionInGroup(range, position);
                view.setLayoutParams(createLayoutParams(view, animationState, position, index));
                Animation animation = createAnimation(view, animationState, position, index);
                animation.setAnimationListener(animationState ? _collapseAnimationListener : _expandAnimationListener);
                view.startAnimation(animation);
                // Removed once started, so a later rebind of the same position does not start it
                // again.
                _scheduledAnimations.remove(position);
                _runningAnimations.put(animation, view);
                log("Scheduled animation for view " + position + " is now live, it will " + (animationState ? "collapse" : "expand") + " and starts at " + view.getLayoutParams().height + " " + animation.hashCode());
            }
            else
            {
                // Recycled views may still carry an animated row's params or animation, so both
                // are reset here.
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.clearAnimation();
            }
            // Undoes the GONE set by the collapse listener on a view that is now being reused.
            view.setVisibility(View.VISIBLE);
            return view;
        }
    }

    private Runnable _animationTimeOut = new Runnable()
    {
        @Override
        public void run()
        {
            // Dispatches a collapse still waiting when the animations do not finish in time, then
            // forgets every animation.
            checkForPendingCollapse();
            _scheduledAnimations.clear();
            _runningAnimations.clear();
        }
    };

    /**
     * Discards its message, so the log calls have no effect.
     */
    private static void log(String p_string)
    {
    }

    private class ExpandCollapseAnimation
            extends Animation
    {
        View view;
        boolean collapsing;
        int baseHeight;

        ExpandCollapseAnimation(View p_view, boolean p_collapsing, int index)
        {
            view = p_view;
            collapsing = p_collapsing;
            final ViewGroup.LayoutParams oldLp = view.getLayoutParams();
            // The row is measured with the default params at the list's exact width, then its own
            // params are put back; the measured width set here is what applyTransformation slides
            // by.
            view.setLayoutParams(sDefaultLP);
            view.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            view.setLayoutParams(oldLp);
            baseHeight = p_view.getMeasuredHeight();
            log("Created animation " + hashCode() + " for view " + view + " with a base of " + baseHeight);
            setDuration(ANIM_TIME);
            setInterpolator(collapsing ? sAccelerate : sDecelerate);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            final Matrix m = t.getMatrix();
            // Collapse moves factor from 0 to 1 and expand from 1 to 0; for a row 400 wide,
            // collapsing at time 0.5 shifts it 200 pixels right.
            float factor = collapsing ? interpolatedTime : (1 - interpolatedTime);
            m.setTranslate(view.getMeasuredWidth() * factor, 0);
        }

        @Override
        public boolean willChangeTransformationMatrix()
        {
            return true;
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

}
