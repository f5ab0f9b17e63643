/*
 * Puts a SearchBarImpl inside a SearchView on a dark translucent background and forwards its
 * navigation and highlight callbacks to the browse bar listener.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.glasspane.SearchView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * @hide
 */
public class SearchBarOld extends SearchView {

    public SearchBarOld(final Context context, AVEDocument doc, final BrowseBar.BrowseBarListener browseBarListener) {
        super(context);
        SearchBar.SearchBarImpl impl = new SearchBar.SearchBarImpl(context, doc) {

            @Override
            public void onGoToLocation(ReaderLocation location) {
                // Navigates without forcing, like the annotation bar.
                browseBarListener.goToLocation(location, false);
            }

            @Override
            public void onHighlight(SearchResult sr) {
                // Passes the selected result to the listener so the host can highlight it.
                browseBarListener.highlightSearch(sr);
            }
        };
        setSearchImpl(impl);
        setBackgroundColor(0xCC000000);
    }

}
