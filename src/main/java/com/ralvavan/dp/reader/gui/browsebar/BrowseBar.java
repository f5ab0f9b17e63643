/*
 * Base class for the reader's browse bars. BrowseBarListener is how a bar asks its host for pages,
 * names and thumbnails and sends navigation, search highlight and menu actions back. The static
 * factory reads the browse bar description from the document's best layout and builds the concrete
 * bar. createLayoutParams then places that bar in a FrameLayout from the description's height and
 * position.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.util.List;

public abstract class BrowseBar extends RemoveableLinearLayout {

    public interface BrowseBarListener {

        int getNumberOfArticles();

        int getNumberOfPages();

        Page getPage(int articleIndex, int pageIndex);

        /**
         * The force flag is passed as true by the TOC bar and as false by the annotation and
         * search bars.
         */
        void goToLocation(ReaderLocation location, boolean force);

        void goToArticle(int articleIndex);

        void onBrowserBarStateTypeChanged(DisplayStateType state);

        String getFormatedPageIndex(int pageIndex);

        String getDisplayFormat();

        List<String> getPagesNames();

        void onMenuAction(View v, int type, AveActionDescription option);

        void onSeekChanged(int pageIndex);

        Bitmap getThumbnailBitmap(int articleindex, int pageIndex);

        Constants.Size getThumbnailBitmapSize(int articleindex, int pageIndex);

        void highlightSearch(SearchResult sr);

        Bitmap getThumbnailBitmap(int pageIndex, float scale);
    }

    protected BrowseBarDescription _browseBarDescription;

    protected BrowseBarListener _browseBarListener;

    public BrowseBar(Context context) {
        super(context);
    }

    public void setBrowseBarListener(BrowseBarListener browserBarListener) {
        this._browseBarListener = browserBarListener;
    }

    public BrowseBarListener getBrowseBarListener() {
        return _browseBarListener;
    }

    public BrowseBarDescription getBrowseBarDescription() {
        return _browseBarDescription;
    }

    public void setBrowseBarDescription(BrowseBarDescription browseBarDescription) {
        _browseBarDescription = browseBarDescription;
    }

    public static BrowseBar createBrowseBarFromDescription(Context context, AVEDocument doc, boolean forceHide) {
        // When the best layout has no browse bar description, a default SpreadBarDescription is
        // used, so a spread bar is built.
        BrowseBarDescription desc = doc.getBestLayout(context).getBrowseBar();
        if (desc == null) {
            desc = new SpreadBarDescription();
        }
        BrowseBar browseBar = null;
        if (desc instanceof SpreadBarDescription) {
            browseBar = new SpreadBar(context, doc, (SpreadBarDescription) desc, forceHide);
        }
        // The chosen description is stored on the bar, and createLayoutParams needs it.
        browseBar.setBrowseBarDescription(desc);
        return browseBar;
    }

    /**
     * The height is given in dp and converted to pixels. BOTTOM and TOP map to the matching
     * gravity, and any other position keeps the default gravity.
     */
    public FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(_browseBarDescription.getHeight()));
        if (_browseBarDescription.getPosition() == BrowseBarDescription.POSITION_BOTTOM) {
            params.gravity = Gravity.BOTTOM;
        } else if (_browseBarDescription.getPosition() == BrowseBarDescription.POSITION_TOP) {
            params.gravity = Gravity.TOP;
        }
        return params;
    }

    public abstract void isAtArticle(int articleIndex);

    /**
     * Does nothing by default; subclasses that show popups can override it.
     */
    public void dismissPopup() {

    }

}
