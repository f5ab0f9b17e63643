/*
 * Puts a full-text search panel in the glasspane and connects it to the reader view. SearchView
 * sends typed queries to a SearchBarImpl, which runs them against a search database in a
 * background task and fills the view's list with the results. Picking a result searches its PDF
 * page in the background, moves the reader to the result's location, and highlights the matched
 * text on the page's PDF background elements once that page is current. The panel is built only
 * for documents that allow search; otherwise _searchView stays null.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ReaderExecutors;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.search.SearchDatabase;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.ViewUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * Search bar.
 */
public class SearchBar extends Glasspane.GlasspaneBar
{
    /**
     * Null until initView, and it stays null for documents that cannot search. setFeatureState and
     * getBarState dereference it without a check.
     */
    private SearchView _searchView;

    public SearchBar(Glasspane associatedGlasspane)
    {
        // The first value, 4, is this bar's glasspane group value.
        super(associatedGlasspane, 4, 0);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, String assetDirectoryUrl, @NonNull AVEDocument document, @NonNull ReaderView readerView)
    {
        // When the document cannot search, nothing is built and this returns null.
        if (_searchView == null && document.canSearch())
        {
            _searchView = new SearchView(context, buildImpl(context, assetDirectoryUrl, document, readerView));

            // The 42 height is passed as is, without the dp conversion used by the other bars. The
            // panel is placed in the CONTENT position.
            _searchView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 42, GlasspaneLayout.LayoutParams.Position.CONTENT));
            ViewUtils.setBackgroundCompat(_searchView.getContentView(), getGlasspane().getContentPanelBackground());

            _searchView.setColors(getGlasspane().getContentVibrantColor(), getGlasspane().getContentAccentColor());
            _searchView.setContentViewMinimumWidth(getGlasspane().getMinSlidingPanelSize());
        }
        return _searchView;
    }

    private SearchBarImplementation buildImpl(Context context, String assetDirectoryUrl, AVEDocument document, final ReaderView readerView)
    {
        // The glasspane's colors are read once here, so later color changes do not reach the
        // result rows.
        return new SearchBarImpl(context, document, getGlasspane().getContentVibrantColor(), getGlasspane().getContentAccentColor())
        {
            @Override
            public void processSearch(SearchView view, SearchResult result)
            {
                super.processSearch(view, result);
                // The background PDF search has been started, and the glasspane visibility is
                // toggled with animation without waiting for it.
                SearchBar.this._associatedGlasspane.toggleVisibilityWithAnimation();
            }

            @Override
            public void onGoToLocation(ReaderLocation location)
            {
                readerView.goToLocation(location, true);
            }

            @Override
            public void onHighlight(final SearchResult result)
            {
                // If the result is on the current article and page, every PDF background element
                // is highlighted at once. Otherwise highlighting waits for the next page load.
                if(readerView.getCurrentArticleIndex() == result.getArticleIndex() &&
                        readerView.getCurrentPageIndex() == result.getPageIndex())
                {
                    LayoutContainer container = readerView.getCurrentLayoutContainer();
                    for (LayoutElement layoutElement : container.getLayoutElements())
                    {
                        if (layoutElement instanceof LEBackgroundPDF)
                        {
                            ((LEBackgroundPDF) layoutElement).highlightText(result.getText());
                        }
                    }
                }
                else
                {
                    readerView.addGlobalPageLoadListener(new ReaderView.PageLoadListener()
                    {
                        @Override
                        public void currentPageLoaded(LayoutContainer layoutContainer, int pageIndex)
                        {
                            // The listener removes itself first, so it handles just one page load,
                            // whichever page that is.
                            readerView.removePageLoadListener(this);

                            for (LayoutElement layoutElement : layoutContainer.getLayoutElements())
                            {
                                if (layoutElement instanceof LEBackgroundPDF)
                                {
                                    ((LEBackgroundPDF) layoutElement).highlightText(result.getText());
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    @NonNull
    @Override
    public View getView()
    {
        return _searchView;
    }

    /**
     * Left empty and does not call super.onFadeIn.
     */
    @Override
    public void onFadeIn(boolean mIsFirstShow)
    {
    }

    @Override
    public void onFadeOut(boolean b)
    {
        // Closing the panel and dropping the adapter means the old results are gone the next time
        // it opens. The null check covers documents that cannot search.
        if (_searchView != null)
        {
            _searchView.setState(false);
            _searchView._listView.setAdapter(null);
        }
    }

    @Override
    public void setFeatureState(boolean state, boolean immediate, Object data)
    {
        super.setFeatureState(state, immediate, data);
        // Throws NullPointerException when no view was built.
        _searchView.setState(state, immediate);
    }

    @Override
    public boolean getBarState()
    {
        // Reports whether the view is visible on screen, not the last state that was set.
        return _searchView.isShown();
    }



    /**
     * Contract between SearchView and its search logic: search gets each query, and processSearch
     * gets the result the user picked.
     */
    public interface SearchBarImplementation
    {
        void search(SearchView view, String query);

        void processSearch(SearchView view, SearchResult result);
    }

    /**
     * Holds the search database, the latest query task and the result adapter. Subclasses decide
     * how to navigate and highlight through onGoToLocation and onHighlight.
     */
    public abstract static class SearchBarImpl implements SearchBarImplementation
    {
        protected AFGenAdapter<SearchResult> _adapter;
        protected SearchDatabase _db;
        protected Task<String, List<SearchResult>> _task;
        protected Context _context;
        protected AVEDocument _doc;
        @ColorInt protected int _vibrantCol;
        @ColorInt protected int _accentCol;

        public SearchBarImpl(Context context, AVEDocument document, @ColorInt int vibrantColor, @ColorInt int accentColor)
        {
            _context = context;
            _doc = document;
            _vibrantCol = vibrantColor;
            _accentCol = accentColor;

            // The database is opened in the constructor. doInBackground tries again if it is still
            // null.
            initializeDB();
        }

        public SearchBarImpl(Context context, AVEDocument document)
        {
            this(context, document, Color.WHITE, Color.WHITE);
        }

        private void initializeDB()
        {
            // Skipped for documents that cannot search, which leaves _db null so that every search
            // returns null.
            if(_db == null && _doc.canSearch())
            {
                _db = new SearchDatabase(_context, _doc);
                _db.open();
            }
        }

        @Override
        public void search(final SearchView view, final String query)
        {
            // Asks the previous query's task to cancel before a new one starts, so typing quickly
            // leaves only the latest task as the current one.
            if(_task != null)
            {
                _task.cancel();
            }

            _task = new Task<String, List<SearchResult>>(query)
            {
                @Override
                public List<SearchResult> doInBackground()
                {
                    initializeDB();
                    // _data is the query handed to the Task constructor. A null _db gives a null
                    // result.
                    return _db != null ? _db.search(_context, _doc, _data) : null;
                }

                @Override
                public void postExecute(List<SearchResult> result)
                {
                    // A null result leaves the previous adapter and its rows in place.
                    if (result != null)
                    {
                        _adapter = new AFGenAdapter<SearchResult>(_context, result, SearchItemView.class)
                        {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent)
                            {
                                // Each row, whether new or recycled, is recolored every time it is
                                // bound, because recycled views may have been built with other
                                // colors.
                                View v = super.getView(position, convertView, parent);
                                ((SearchItemView) v).setColors(_vibrantCol, _accentCol);
                                return v;
                            }
                        };

                        view._listView.setAdapter(_adapter);
                    }
                }
            };

            // An empty query, for example after the field is cleared, passes onHighlight a new
            // default SearchResult. The search task still runs for that empty query.
            if(TextUtils.isEmpty(query))
            {
                onHighlight(new SearchResult());
            }

            _task.executeOnExecutor(ReaderExecutors.getExecutor());
        }

        @Override
        public void processSearch(final SearchView view, final SearchResult result)
        {
            if (result != null)
            {
                // Two phases: the PDF is searched on the PDF container's executor, then navigation
                // and highlighting happen in postExecute.
                new Task<Object, List<RectF>>(null)
                {
                    @Override
                    public List<RectF> doInBackground()
                    {
                        // Opens the result's PDF in the shared container instance and collects the
                        // match rectangles for its page. In postExecute the rectangles are only
                        // logged.
                        PdfContainerNewLib.getInstance().open(result.getPdfPath());
                        return PdfContainerNewLib.getInstance().searchAll(result.getPdfPage(), result.getText());
                    }

                    @Override
                    public void postExecute(List<RectF> rects)
                    {
                        Log.e("Debug", rects.toString());

                        // The reader goes to the location first, and onHighlight runs 500 ms
                        // later. SearchBar's onHighlight then highlights right away if the page is
                        // current, or else waits for the next page load.
                        onGoToLocation(result.getLocation());
                        view.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onHighlight(result);
                            }
                        }, 500);
                    }
                }.executeOnExecutor(PdfContainerNewLib.getExecutor());
            }
        }

        /**
         * Called to move the reader to the picked result.
         */
        public abstract void onGoToLocation(ReaderLocation location);

        /**
         * Called with a picked result, or with a default SearchResult when the query is empty.
         */
        public abstract void onHighlight(SearchResult result);
    }
}
