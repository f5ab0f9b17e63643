/*
 * Builds and drives the page thumbnail strip that sits on the glasspane overlay, and lets a reader
 * jump to any page of the open document. initView inflates the view once and builds an anonymous
 * data source over the document. It styles the view from the browse bar description and decides
 * whether the strip can be hidden. That data source answers the view's questions about articles,
 * screens and spreads, and sends a chosen page to the reader view before toggling the glasspane.
 * Later glasspane callbacks only reach the view after initView has created it: fade, position and
 * feature state.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.framework.utils.color.ColorUtils;
import com.ralvavan.framework.utils.view.LayoutDirectionUtils;
import com.ralvavan.framework.utils.view.ViewUtils;

/**
 * Feature that manages display of the document thumbnails browser bar. This is the bar that slides in allowing users to browse through a
 * document page by page.
 */
public class DocumentThumbnailsBrowserBar extends Glasspane.GlasspaneBar
{
    /**
     * Created by the first initView call and reused after that. It is null until then, which is
     * why the callbacks below check it.
     */
    DocumentThumbnailsBrowserView _browserBarView;
    /**
     * Becomes true only when the document's menu bar has a browser item. It then decides both the
     * starting state and whether feature requests can show or hide the strip.
     */
    boolean _canHide = false;

    /**
     * The glasspane creates bars by reflection through a constructor that takes only a Glasspane,
     * so this signature must stay. Feature code 2 lets requests for feature 2 or -1 reach
     * setFeatureState. Group 0 keeps the view visible when the glasspane shows its default group.
     */
    public DocumentThumbnailsBrowserBar(Glasspane associatedGlasspane)
    {
        // feature code 2, group code 0
        super(associatedGlasspane, 2, 0);
    }

    /**
     * Build the implementation that provides the document data used by this browser bar.
     */
    private DocumentThumbnailsBrowserImplementation buildImpl(@NonNull final Context context, @Nullable String presentationName, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView)
    {
        // Captures context, doc and readerView, so every answer reads the live document rather
        // than a snapshot.
        return new DocumentThumbnailsBrowserImplementation()
        {
            @Override
            public int getArticleCount()
            {
                return doc.getArticles().size();
            }

            @Override
            public String getArticleName(int articleIndex)
            {
                Article article = doc.getArticle(articleIndex);

                return (article != null ? article.getTitle() : null);
            }

            @Override
            public int getArticlePageCount(int articleIndex)
            {
                // Unlike getArticleName, this does not check for a missing article, so the index
                // must be valid.
                return doc.getArticle(articleIndex).getNbrTotalScreen();
            }

            @Override
            public int getSpreadPageCount(int articlePosition, int screenPosition)
            {
                // Precondition: isSpread must be true for this position, otherwise the cast throws
                // ClassCastException.
                Spread spread = (Spread) doc.getPage(context, articlePosition, screenPosition);
                return spread.getPages().size();
            }

            @Override
            public boolean isSpread(int articlePosition, int screenPosition)
            {
                return doc.getPage(context, articlePosition, screenPosition) instanceof Spread;
            }

            @Override
            public String getPageThumbPath(int articlePosition, int screenPosition)
            {
                Page target = doc.getPage(context, articlePosition, screenPosition);
                String thumbPath = target.getThumbnailFilePath();

                // TextUtils.isEmpty covers both null and "", and either one falls back to the
                // preview image.
                if (TextUtils.isEmpty(thumbPath))
                    thumbPath = target.getPreviewFilePath();

                return thumbPath;
            }

            @Override
            public int countVerticalPages()
            {
                // Counts the screens after the first in each article. Example: articles with 3, 1
                // and 4 screens give 2 + 0 + 3 = 5.
                int count = 0;

                for (int i = 0; i < doc.getArticles().size(); ++i)
                    count += doc.getArticle(i).getNbrTotalScreen() - 1;

                return count;
            }

            @Override
            public boolean needsPageArrows()
            {
                BrowseBarDescription desc = getGlasspane().getBrowseBarDescription();

                return desc != null && desc instanceof SpreadBarDescription && ((SpreadBarDescription) desc).useArrows();
            }

            @Override
            public int[] getPagerIndexOfLinearPageIndex(int linearPageIndex)
            {
                int[] pagerIndex = new int[2];
                int pagerPageCount = 0;
                int nbrPages = 0;

                // Screens of all articles are numbered in one flat sequence, and nbrPages +
                // pagerPageCount is the flat index where the current article starts. The loop
                // skips each article whose last flat index lies below the target. Example: with 3,
                // 1 and 4 screens, index 4 skips articles 0 (0-2) and 1 (3) and gives [2, 0]. An
                // index past the end leaves [0] equal to the article count.
                while (pagerPageCount < doc.getArticles().size() && linearPageIndex > (nbrPages + pagerPageCount + doc.getArticle(pagerPageCount).getNbrTotalScreen() - 1))
                {
                    nbrPages += doc.getArticle(pagerPageCount).getNbrTotalScreen() - 1;
                    pagerPageCount++;
                }

                // [0]: pager index, [1]: page index inside the pager
                pagerIndex[0] = pagerPageCount;
                pagerIndex[1] = linearPageIndex - nbrPages - pagerPageCount;

                return pagerIndex;
            }

            @Override
            public boolean isDocumentInLinearPagingMode()
            {
                return doc.getPagingMode() == 1;
            }

            @Override
            public void goToPageInArticle(int articlePosition, int screenPosition)
            {
                // Toggling after the jump closes the overlay that hosts the strip when it was
                // showing. When a desired group is set, the toggle switches groups instead.
                readerView.goToArticlePage(articlePosition, screenPosition);
                DocumentThumbnailsBrowserBar.this.getGlasspane().toggleVisibilityWithAnimation();
            }

            @Override
            public void goToPageInSpreadInArticle(int articlePosition, int screenPosition, int pagerInSpreadposition)
            {
                readerView.goToSpreadPageInArticle(articlePosition, screenPosition, pagerInSpreadposition, null, true);
                DocumentThumbnailsBrowserBar.this.getGlasspane().toggleVisibilityWithAnimation();
            }
        };
    }

    @NonNull
    @Override
    public View initView(@NonNull final Context context, @Nullable final String presentationName, @NonNull final AVEDocument doc, @NonNull final ReaderView readerView)
    {
        // Later calls ignore their arguments and return the view that was already built.
        if (_browserBarView == null)
        {
            BrowseBarDescription desc = getGlasspane().getBrowseBarDescription();
            // A missing description or any position other than top places the bar at the bottom.
            final boolean top = (desc != null && desc.getPosition() == BrowseBarDescription.POSITION_TOP);
            GlasspaneLayout.LayoutParams.Position position = top ? GlasspaneLayout.LayoutParams.Position.TOP : GlasspaneLayout.LayoutParams.Position.BOTTOM;

            // Passing the glasspane as parent without attaching lets the inflater resolve layout
            // params. The glasspane adds the view itself after initView returns.
            _browserBarView = (DocumentThumbnailsBrowserView) LayoutInflater.from(context).inflate(AppResources.layout.documentthumbnailsbrowser_with_fadingedge, getGlasspane(), false);
            _browserBarView.initialize(buildImpl(context, presentationName, doc, readerView), top, doc.isRightToLeftMode() ? LayoutDirectionUtils.LayoutDirection.RTL : LayoutDirectionUtils.LayoutDirection.LTR);
            _browserBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, position));

            if (desc != null)
            {
                //Getting colors
                int color = desc.getBackgroundColor();
                int vibrant = ColorUtils.getVibrantColor(color);
                int accent = getGlasspane().getContentAccentColor();
                _browserBarView.adaptForColors(color, vibrant, accent);

                //Setting background
                if (desc.isTranslucent())
                {
                    // Keeps only the RGB of the description color and applies two alphas. Example:
                    // 0x123456 gives 0x6C123456 and 0xB4123456.
                    int c = (desc.getColor() & 0xFFFFFF);
                    int startColor = 0x6C000000 | c;
                    int endColor = 0xB4000000 | c;
                    // A bottom bar fades from lighter at its top edge to denser at the screen
                    // edge, and a top bar mirrors this.
                    boolean fromTop = desc.getPosition() == BrowseBarDescription.POSITION_BOTTOM;
                    int[] grad = new int[] {startColor, endColor};
                    GradientDrawable d = new GradientDrawable(fromTop ? GradientDrawable.Orientation.TOP_BOTTOM : GradientDrawable.Orientation.BOTTOM_TOP, grad);
                    ViewUtils.setBackgroundCompat(_browserBarView.getContentView(), d);
                }
                else
                    _browserBarView.getContentView().setBackgroundColor(desc.getBackgroundColor());


                if (desc instanceof StackBarDescription)
                {
                    // Uses 800 when the deceleration setting is 0 and 500 for any other value.
                    int duration = ((StackBarDescription) desc).getScrollDeceleration() == 0 ? 800 : 500;
                    _browserBarView.configure(((StackBarDescription) desc).getArticleGap(), ((StackBarDescription) desc).getPageGap(), duration);
                }
            }

            MenuBarDescription menuBar = doc.getMenuBar();

            // the bar can be hidden when the menu bar has an item of type 4
            if (menuBar != null)
                for (MenuBarItemDescription item : menuBar.getItems())
                    if (item.getType() == MenuBarItemDescription.TYPE_BROWSER)
                        _canHide = true;

            // A bar that cannot be hidden starts shown. One that the menu item toggles starts
            // hidden. Neither case animates.
            _browserBarView.setState(!_canHide, false);
        }

        return _browserBarView;
    }

    @NonNull
    @Override
    public View getView()
    {
        return _browserBarView;
    }

    @Override
    public void onFadeIn(boolean fadeIn)
    {
        super.onFadeIn(fadeIn);

        if (_browserBarView == null)
            return;

        _browserBarView.onBarFadeIn();
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex)
    {
        if (_browserBarView == null)
            return;

        // The third argument is true only while the glasspane is VISIBLE.
        _browserBarView.scrollToPageInArticle(articleIndex, pageIndex, getGlasspane().getVisibility() == View.VISIBLE);
    }

    @Override
    public void setFeatureState(boolean activate, boolean animate, Object data)
    {
        super.setFeatureState(activate, animate, data);

        // Without a browser menu item, feature requests leave the strip as it is.
        if (_canHide)
            _browserBarView.setState(activate, animate);
    }

    @Override
    public boolean getBarState()
    {
        // The glasspane reads this before hiding all features to pick the opposite state when
        // toggling. isShown is also false while any ancestor, such as a hidden glasspane, is not
        // visible.
        return _browserBarView.isShown();
    }

    /**
     * Provides all the data used by the DocumentThumbnailsBrowserBar.
     */
    public interface DocumentThumbnailsBrowserImplementation {
        int getArticleCount();

        String getArticleName(int articlePosition);

        int getArticlePageCount(int articlePosition);

        int getSpreadPageCount(int articlePosition, int screenPosition);

        /**
         * Callers should check this before calling getSpreadPageCount, which casts to Spread.
         */
        boolean isSpread(int articlePosition, int screenPosition);

        String getPageThumbPath(int articlePosition, int screenPosition);

        int countVerticalPages();

        boolean needsPageArrows();

        /**
         * Returns a two-element array: the article index, then the screen index within that
         * article.
         */
        int[] getPagerIndexOfLinearPageIndex(int linearPageIndex);

        boolean isDocumentInLinearPagingMode();

        void goToPageInArticle(int articlePosition, int screenPosition);

        void goToPageInSpreadInArticle(int articlePosition, int screenPosition, int pagerInSpreadPosition);
    }
}
