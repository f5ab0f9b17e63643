package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.framework.utils.widgets.treelist.BaseTreeAdapter;
import com.ralvavan.framework.utils.widgets.treelist.GlueAdapter;

import java.util.List;

/**
 * Allows the display of Table of Contents on Glasspane.
 */
public class TocBar extends Glasspane.GlasspaneBar
{
    protected TocView       _view;
    protected GlueAdapter   _adapter;

    /**
     * Callback interface. Allows the {@link com.ralvavan.dp.reader.glasspane.TocBar} to be implemented from
     * any Activity.
     */
    public static interface TocBarImplementation
    {
        public void goToLocation (ReaderLocation loc);
    }

    /**
     * Builds the implementation for the navigation required by
     * the table of contents view.
     *
     * @param soft           Context
     * @param detectCategory  [ignored]
     * @param doc             Document
     * @param readerView       ReaderView responsible for displaying the document's pages
     *
     * @return a {@link TocBar.TocBarImplementation} instance
     */
    private TocBarImplementation buildImpl (final Context soft, final String detectCategory, final AVEDocument doc,
                                             final ReaderView readerView)
    {
        // Navigates only for a non-null location, then toggles the glasspane so it hides after the
        // jump.
        return new TocBarImplementation()
        {

            @Override
            public void goToLocation (final ReaderLocation loc)
            {
                if (loc != null)
                {
                    readerView.goToLocation(loc, true);
                    _associatedGlasspane.toggleVisibilityWithAnimation();
                }
            }
        };
    }

    /**
     * Creates a new bar displaying the table of contents of a document
     *
     * @param parent host Glasspane
     */
    public TocBar (final Glasspane parent)
    {
        // Registers the table of contents bar under id 3 with label 0.
        super(parent, 3, 0);
    }

    @NonNull
    @Override
    public View initView (@NonNull final Context softContext, final String element,
                          @NonNull final AVEDocument document, @NonNull final ReaderView readerView)
    {
        // Create the view in lazy mode
        if (_view == null)
        {
            _view = new TocView(softContext, buildImpl(softContext, element, document, readerView));
            // Top-level TOC entries start at depth 0. The list wraps this tree adapter in a
            // GlueAdapter, which is read back next.
            _view._listView.setTreeAdapter(new TocContentAdapter(softContext, _view, document.getTocContent().getChildren()));

            // Save the tree adapter
            _adapter = (GlueAdapter) _view._listView.getAdapter();

            // Fixed height of 42 pixels, given in raw pixels rather than dp.
            _view.setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT,
                    42,
                    GlasspaneLayout.LayoutParams.Position.CONTENT));

            ViewUtils.setBackgroundCompat(_view.getContentView(), getGlasspane().getContentPanelBackground());
            // Sets the panel's minimum width to 320dp.
            _view.setContentViewMinimumWidth(DensityUtils.dpToPx(320));
        }

        return _view;
    }

    @NonNull
    @Override
    public View getView ()
    {
        return _view;
    }

    /**
     * Detaching the adapter while hidden stops the list from binding rows. onFadeIn restores the
     * saved adapter.
     */
    @Override
    public void onFadeOut (final boolean animated)
    {
        if (_view != null)
        {
            _view.setState(false);

            // Detach the adapter while the list is hidden
            _view._listView.setAdapter(null);
        }
    }

    /**
     * Restores the adapter saved in initView, so the tree state held by that adapter is kept.
     */
    @Override
    public void onFadeIn (final boolean animated)
    {
        // Restore the saved tree adapter
        if (_view != null)
            _view._listView.setAdapter(_adapter);
    }

    @Override
    public void setFeatureState (final boolean state, final boolean animated, final Object extra)
    {
        super.setFeatureState(state, animated, extra);

        // Throws if called before initView.
        _view.setState(state, animated);
    }

    @Override
    public boolean getBarState ()
    {
        return _view.isShown();
    }

    /**
     * Allows us to extend the logic of the BaseTree logic to the table of
     * content entry views, but also to add some kind of logic via the adapter.
     */
    public static class TocContentAdapter extends BaseTreeAdapter<TocContent>
    {
        protected Context _ctx;
        protected TocView _parent;

        TocContentAdapter (final Context softCtx, final TocView parent, final List<TocContent> children, int depth)
        {
            super(softCtx, children, depth);

            _ctx = softCtx;
            _parent = parent;
        }

        public TocContentAdapter (final Context softCtx, final TocView parent, final List<TocContent> children)
        {
            this(softCtx, parent, children, 0);
        }

        /**
         * Child adapters share the same context and TocView and are given the depth passed in for
         * that child level.
         */
        @Override
        public BaseTreeAdapter<TocContent> abstractGetChildAdapter (final int position, final int depth)
        {
            return new TocContentAdapter(_ctx, _parent, _boundItems.get(position).getChildren(),
                    depth);
        }

        /**
         * Every row is a TocEntryView, so recycled views can be cast without checking.
         */
        @Override
        public View abstractGetView (final int depth, final int position, View convertView, final ViewGroup parent)
        {
            // Reuse and/or create the view
            if (convertView == null)
                convertView = _parent.new TocEntryView(_ctx);

            ((TocView.TocEntryView)convertView).reuse(_boundItems.get(position), depth);

            return convertView;
        }
    }
}
