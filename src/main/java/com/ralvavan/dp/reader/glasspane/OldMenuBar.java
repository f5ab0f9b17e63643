/*
 * Builds a legacy reader menu bar whose one custom item is a bookmark button; the button opens a
 * popup that lists the document's bookmarks. initView wires everything once: it reads the
 * right-to-left flag and the annotations manager, builds a MenuBarImplementation closed over the
 * document and ReaderView, then the adapter, popup, button and MenuBar, in an order the later
 * parts depend on. Bookmark data moves from AnnotationsManager through BookmarkAdapter.update,
 * which reads on a worker thread and refills the list on the UI thread before refreshing the popup
 * and button. In the popup, tapping a row navigates to that page, swiping it deletes the bookmark,
 * and the top line toggles the current page's bookmark.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.annotations.PageInfoJsonBuilder;
import com.ralvavan.dp.reader.engine.FeatureRequestListener;
import com.ralvavan.dp.reader.engine.QuitReaderListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Legacy menu bar with a bookmark button and a bookmarks popup.
 */
@Deprecated
public class OldMenuBar extends Glasspane.GlasspaneBar implements com.ralvavan.dp.reader.gui.menubar.MenuBar.MenuActionListener, com.ralvavan.dp.reader.gui.menubar.MenuBar.ViewFactory
{
    /**
     * Created in initView after _implementation, because building the popup sets the list adapter
     * through _implementation.getDocumentBookmarks().
     */
    protected BookmarksPopup _bookmarkPopup;
    /**
     * Created before the MenuBar in initView, because the MenuBar gets its bookmark view from
     * createView, which returns this field.
     */
    protected BookmarkButton _bookmarkButton;

    /**
     * Holds every action the button, popup and adapter perform; it is built in initView before any
     * of them exists.
     */
    protected MenuBarImplementation _implementation;
    /**
     * Dereferenced in onNewDocumentPosition, so that call needs the document to still be
     * reachable.
     */
    protected WeakReference<AVEDocument> _document;
    protected com.ralvavan.dp.reader.gui.menubar.MenuBar _menuBar;
    protected AnnotationsManager _bookmarkManager;
    protected BookmarkAdapter _bookmarkAdapter;

    /**
     * Both stay -1 until the first onNewDocumentPosition call; fixPopup uses them to find the
     * current page's row in the bookmark list.
     */
    protected int _currentArticle = -1;
    protected int _currentPage = -1;

    /**
     * Set in initView before the popup is built, because BookmarkView and BookmarksPopup.buildUI
     * read it to mirror their child order, padding and gravity.
     */
    protected boolean _RTL = false;

    /**
     * Build the implementation for this menubar
     */
    private MenuBarImplementation buildImpl(final Context context, final String issueID, final AVEDocument doc,
                                            final ReaderView readerView, final AnnotationsManager bookmarkManager,
                                            boolean isSinglePageArticles)
    {
        // Anonymous implementation that captures the document, ReaderView and bookmark manager
        // passed in, so every call acts on those instances rather than on this class's fields.
        return new MenuBarImplementation() {

            // Copied once from the value initView computed; it is not recomputed if articles
            // change later.
            boolean _cacheSinglePagebyArticle = isSinglePageArticles;

            @Override
            public void toggleBookmarkForCurrentPage()
            {
                // Resolves the Page for the ReaderView's current article and page indices so its
                // name can be stored along with the bookmark.
                Article article = doc.getArticle(readerView.getCurrentArticleIndex());
                Page Page = article.getPage(getGlasspane().getContext(), readerView.getCurrentPageIndex());
                // Toggles using the current page reference, the page name and a JSON snapshot of
                // the page info built from the ReaderView.
                bookmarkManager.toggleBookmark(readerView.getCurrentPageReference(), Page.getName(), PageInfoJsonBuilder.buildPageInfoJson(readerView));
            }

            @Override
            public boolean isCurrentPageBookmarked()
            {
                // Treats the page as bookmarked when the manager returns a non-null bookmark for
                // the ReaderView's page reference at index 0.
                return bookmarkManager.getBookmark(readerView.getPageReferenceAt(0)) != null;
            }

            @Override
            public void quitReader()
            {
                // The quit request goes out as a DispatchEvent for QuitReaderListener through the
                // shared DispatchListenersManager; this class does not close the reader itself.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<QuitReaderListener>(QuitReaderListener.class) {
                    @Override
                    public void dispatch(QuitReaderListener listener) {
                        listener.onQuitCurrentReaderRequest();
                    }
                });
            }

            @Override
            public void startClippingTool()
            {
                // Hides the glasspane with an animation before starting the clipping tool on the
                // current ReaderView.
                getGlasspane().setVisibilityWithAnimation(false);
                ClippingToolActivity.start(context, readerView, null);
            }

            public BookmarkAdapter getDocumentBookmarks()
            {
                return _bookmarkAdapter;
            }

            public void gotoPage(int numSection, int numSpread)
            {
                // Navigates first, then hides the glasspane, so choosing a bookmark leaves the
                // page visible without the overlay.
                readerView.goToArticlePage(numSection, numSpread);
                getGlasspane().setVisibilityWithAnimation(false);
            }

            public int getNumPagesInArticle(int numSection)
            {
                // Screen count of the given article; BookmarkView uses it to pick the plural form
                // of its label.
                return doc.getArticle(numSection).getNbrTotalScreen();
            }

            public boolean isSinglePagebyArticle()
            {
                return _cacheSinglePagebyArticle;
            }

            public void showTOC(boolean showIt, boolean animation)
            {
                // The two Boolean arguments passed to perform come back as dispatch parameters and
                // are forwarded to requestFeatureVisibility.
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<FeatureRequestListener, Boolean, Boolean>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener listener, Boolean showIt, Boolean animation) {
                        listener.requestFeatureVisibility(3, showIt, animation, null);
                    }
                }, showIt, animation);
            }

            public void toggleTOC()
            {
                // Same dispatch route as showTOC, but asks listeners to toggle the feature with
                // animation.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener listener) {
                        listener.requestToggleFeatureWithAnimation(3, null);
                    }
                });
            }
        };
    }

    public OldMenuBar(@NonNull Glasspane layer)
    {
        super(layer, 1, 0);
    }

    @NonNull
    public View initView(@NonNull final Context context, @Nullable final String issueID, @NonNull final AVEDocument doc, @NonNull final com.ralvavan.dp.reader.engine.ReaderView readerView)
    {
        // Builds everything only on the first call; later calls return the existing MenuBar and
        // ignore the new arguments.
        if (_menuBar == null)
        {
            // Read before any view is built, since the popup and bookmark rows read _RTL while
            // they are constructed.
            _RTL = doc.isRightToLeftMode();

            _bookmarkManager = doc.getAnnotationsManager();

            // True only when every article has fewer than two screens; a document with no articles
            // also leaves it true.
            boolean isSinglePageArticles = true;
            for (Article article : doc.getArticles())
                isSinglePageArticles &= (article.getNbrTotalScreen() < 2);

            /* build the implementation for all logic */
            _document = new WeakReference<AVEDocument>(doc);
            // Must come before the popup is created on the next lines, because
            // BookmarksPopup.buildUI asks the implementation for the adapter.
            _implementation = buildImpl(context, issueID, doc, readerView, _bookmarkManager, isSinglePageArticles);

            _bookmarkAdapter = new BookmarkAdapter(context, _bookmarkManager, issueID, doc);
            _bookmarkPopup = new BookmarksPopup(context, doc.getMenuBar().getBackgroundColor());
            _bookmarkButton = new BookmarkButton(context);
            // Passes this class as both the action listener and the view factory, so menu actions
            // reach onMenuAction and the bookmark item is built by createView.
            _menuBar = new com.ralvavan.dp.reader.gui.menubar.MenuBar(context, com.ralvavan.dp.reader.gui.menubar.MenuBar.LayoutMode.DEFAULT_LAYOUT, doc.getMenuBar(), this, this, doc.isRightToLeftMode()) {
                @Override
                protected void onConfigurationChanged(Configuration newConfig) {
                    super.onConfigurationChanged(newConfig);
                    // refresh the bookmark list after a configuration change
                    _bookmarkAdapter.notifyDataSetInvalidated();
                }

                @Override
                protected void onAttachedToWindow()
                {
                    // Calls superclassOnAttachedToWindow rather than the MenuBar's own
                    // onAttachedToWindow.
                    super.superclassOnAttachedToWindow();
                }
            };

            // Height in dp comes from the menu bar description, or 44 when the document has none,
            // and is converted to pixels.
            int menuBarHeight = DensityUtils.dpToPx(doc.getMenuBar() != null ? doc.getMenuBar().getHeight() : 44);
            // The height is passed as an EXACTLY measure spec, not a plain pixel value, and the
            // bar is placed at the top of the glasspane layout.
            _menuBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(menuBarHeight, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.TOP));

            // Reloads the bookmark list once the manager finishes loading, and whenever an
            // annotation of type BOOKMARK changes; other annotation types are ignored.
            _bookmarkManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener()
            {
                public void onLoaded()
                {
                    _bookmarkAdapter.update();
                }

                public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType)
                {
                    if (annotation.getType() == AnnotationTypeEnum.BOOKMARK)
                        _bookmarkAdapter.update();
                }
            });

            // Initial fill; if the manager is not initialized yet this does nothing, and onLoaded
            // fills the list later.
            _bookmarkAdapter.update();
        }

        return _menuBar;
    }

    @NonNull
    public View getView()
    {
        return _menuBar;
    }

    /**
     * Saves the position that fixPopup uses to scroll to the current page's row, then refreshes
     * the button icon and the popup.
     */
    public void onNewDocumentPosition(int currentArticle, int currentPage)
    {

        _currentArticle = currentArticle;
        _currentPage = currentPage;
        _document.get().getArticle(currentArticle).getPage(getGlasspane().getContext(), currentPage);

        _bookmarkButton.update();
        _bookmarkPopup.update();
    }

    @Override
    public void setFeatureState(boolean show, boolean animation, Object data)
    {
        // Only hiding has an effect here: it closes the bookmark popup, while a show request does
        // nothing.
        if (!show)
            _bookmarkPopup.dismiss();
    }

    @Override
    public void onMenuAction(View view, int actionId, AveActionDescription description)
    {
        ((ReaderActivity) getGlasspane().getContext()).onMenuAction(view, actionId, description);
    }

    /**
     * Casts the glasspane context to ReaderActivity, so it fails with a ClassCastException when
     * the glasspane lives in any other context.
     */
    @Override
    public String getPageLabelDisplay()
    {
        return ((com.ralvavan.dp.reader.ReaderActivity) getGlasspane().getContext()).getPageLabelDisplay();
    }

    public View createView(int viewTag)
    {
        // Only the bookmark's tag produces a view (the bookmark button); any other tag yields null
        // so MenuBar builds nothing for it.
        if (viewTag == MenuBarItemDescription.TYPE_BOOKMARK)
            return _bookmarkButton;
        return null;
    }

    /**
     * Image button whose bitmap is loaded through a BitmapWrapper; the result arrives in
     * onValidBitmap.
     */
    protected class MenuButton extends ImageView implements BitmapWrapper.BitmapWrapperListener {
        protected BitmapWrapper _bitmapWrapper;

        public MenuButton(Context context, int resId) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(context, resId, this);
            _bitmapWrapper.load();
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Tints the image while it is pressed and clears the tint on release, then lets
            // ImageView handle the event so click listeners still fire.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setColorFilter(0x99999999);
                    break;

                case MotionEvent.ACTION_UP:
                    // remove the pressed tint
                    setColorFilter(null);
                    break;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap result) {
            setImageBitmap(result);
        }

        /**
         * A failed load is ignored and the image stays as it was.
         */
        @Override
        public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable exception) {

        }
    }

    protected class BookmarkButton extends MenuButton {

        public BookmarkButton(Context context) {
            super(context, R.drawable.afdpreader_bookmark);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same button opens the popup, anchored on itself, and closes it when it
                    // is already open.
                    if (!_bookmarkPopup.isShowing())
                        _bookmarkPopup.show(_bookmarkButton);
                    else
                        _bookmarkPopup.dismiss();
                }
            });
        }

        protected void updateDrawable(boolean hasBookmark) {
            // Swaps the wrapper's resource for the filled or empty bookmark icon and reloads it;
            // the new bitmap is applied in onValidBitmap.
            _bitmapWrapper.reuse(hasBookmark ? R.drawable.afdpreader_bookmark_on : R.drawable.afdpreader_bookmark);
            _bitmapWrapper.load();
        }

        public void update() {
            updateDrawable(_implementation.isCurrentPageBookmarked());
        }
    }

    class BookmarkView extends LinearLayout {
        protected TextView _positionView;
        protected AsyncImageView _thumbView;

        public BookmarkView(Context context) {
            super(context);

            // Sets 64dp in pixels as both the row height and the thumbnail size, so the popup's
            // height formula of rows times this value plus divider matches each row.
            int dpThumbnailSize = DensityUtils.dpToPx(64);

            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(dpThumbnailSize, View.MeasureSpec.EXACTLY)));
            setGravity(Gravity.CENTER_VERTICAL);

            _positionView = new TextView(context);
            _positionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Puts 8 px of padding on the side next to the thumbnail, which switches sides in
            // right-to-left mode.
            _positionView.setPadding(_RTL ? 0 : 8, 0, _RTL ? 8 : 0, 0);
            _positionView.setTextColor(Color.WHITE);
            _positionView.setGravity(_RTL ? Gravity.RIGHT : Gravity.LEFT);

            _thumbView = new AsyncImageView(context, R.drawable.afdpreader_default_cover);
            _thumbView.setLayoutParams(new LinearLayout.LayoutParams(View.MeasureSpec.makeMeasureSpec(dpThumbnailSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dpThumbnailSize, View.MeasureSpec.EXACTLY)));
            _thumbView.setMinimumWidth(dpThumbnailSize);
            _thumbView.setMinimumHeight(dpThumbnailSize);

            // In left-to-right mode the thumbnail is added first and so sits on the left;
            // right-to-left reverses the order, so the thumbnail ends up on the right.
            addView(_RTL ? _positionView : _thumbView);
            addView(_RTL ? _thumbView : _positionView);
        }

        public void reuse(String thumbPath, int pageArticle, int pageGlobal) {
            _thumbView.setImageFile(new File(thumbPath));

            // Picks the plural quantity from the article's screen count, plus one unless every
            // article is single-screen. For example, 3 screens in a multi-screen document gives
            // quantity 4, and section 0, spread 2 formats as 1 and 3.
            int nbPage = _implementation.getNumPagesInArticle(pageArticle);
            nbPage += _implementation.isSinglePagebyArticle() ? 0 : 1;
            _positionView.setText(getContext().getResources().getQuantityString(R.plurals.afdpreader_article, nbPage, pageArticle + 1, pageGlobal + 1));
        }
    }

    public class BookmarkAdapter extends BaseAdapter {
        Context _context;
        AnnotationsManager _manager;
        String _issueID;
        List<IAnnotation> _bookmarks = new ArrayList<IAnnotation>();
        AVEDocument _doc;

        public BookmarkAdapter(Context context, AnnotationsManager manager, String issueID, AVEDocument doc) {
            _context = context;
            _manager = manager;
            _issueID = issueID;
            _doc = doc;
        }

        /**
         * Resolves the page through the document and returns its thumbnail file path, or its
         * preview path when the thumbnail path is null or empty.
         */
        public String getPageThumbPath(int numSection, int numSpread) {
            Page page = _doc.getPage(_context, numSection, numSpread);

            // fall back to the preview when there is no thumbnail
            String thumbnailFilePath = page.getThumbnailFilePath();
            return TextUtils.isEmpty(thumbnailFilePath) ? page.getPreviewFilePath() : thumbnailFilePath;
        }

        /**
         * Does nothing until the manager exists and is initialized; the onLoaded callback calls
         * this again once loading completes. The bookmarks are read on a worker thread, while the
         * list refill, the adapter notification and the popup and button refreshes are posted to
         * the UI thread through the menu bar view.
         */
        private void update() {
            if (_manager != null && _manager.isInitialized()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The bookmarks are read off the UI thread; the list the ListView reads
                        // through getCount and getView is only changed on the UI thread.
                        final List<IAnnotation> bookmarks = _manager.getBookmarks();
                        _menuBar.post(new Runnable() {
                            @Override
                            public void run() {
                                _bookmarks.clear();
                                _bookmarks.addAll(bookmarks);
                                notifyDataSetChanged();
                                _bookmarkPopup.update();
                                _bookmarkButton.update();
                            }
                        });
                    }
                }).

                        start();
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one; this adapter creates only BookmarkView rows,
            // so the cast below holds for its own views.
            View view = (convertView == null ? new BookmarkView(_context) : convertView);
            // Each bookmark's location is cast to PagePositionLocation and unwrapped with
            // getInternalLocation before its section and spread are read; getItemId, onItemClick
            // and the position search repeat this step.
            PagePositionLocation location = (PagePositionLocation) _bookmarks.get(position).getLocation();
            location = location.getInternalLocation();

            int numSection = location.getNumSection();
            int numSpread = location.getNumSpread();
            String thumbPath = getPageThumbPath(numSection, numSpread);
            ((BookmarkView) view).reuse(thumbPath, numSection, numSpread);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // Returning true tells the ListView that the ids from getItemId identify the same
            // bookmark across data changes.
            return true;
        }

        public long getItemId(int position) {
            PagePositionLocation location = (PagePositionLocation) _bookmarks.get(position).getLocation();
            location = location.getInternalLocation();
            // Packs the position into one number, section times 1000 plus spread; for example
            // section 2, spread 5 gives 2005.
            return location.getNumSection() * 1000 + location.getNumSpread();
        }

        public Object getItem(int position) {
            return _bookmarks.get(position);
        }

        public int getCount() {
            return _bookmarks.size();
        }

        /**
         * Deletes each dismissed bookmark from the manager and from the local list, visiting
         * positions in the order the swipe callback gives them.
         */
        public void remove(int[] dismissedPositions) {
            for (int position : dismissedPositions) {
                IAnnotation item = _bookmarks.get(position);

                if (null != item) {
                    _manager.delete(item);
                    _bookmarks.remove(position);
                }
            }
        }

        /**
         * Linear search that returns the index of the first bookmark at the given section and
         * spread, or -1 when none matches.
         */
        public int getAdapterPositionForDocumentPosition(int numSection, int numSpread) {
            PagePositionLocation location;
            for (int i = 0; i < _bookmarks.size(); i++) {
                location = (PagePositionLocation) _bookmarks.get(i).getLocation();
                location = location.getInternalLocation();
                int potitionSection = location.getNumSection();
                int potitionSpread = location.getNumSpread();
                if (potitionSection == numSection && potitionSpread == numSpread) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Popup anchored on the bookmark button: a toggle line for the current page above a scrollable
     * list of the document's bookmarks.
     */
    protected class BookmarksPopup extends ArrowPopup implements BitmapWrapper.BitmapWrapperListener {
        protected ListView _bookmarks;
        protected TextView _bookmarkText;
        protected ImageView _bookmarkCheck;
        protected BitmapWrapper _wrapper;

        public BookmarksPopup(Context context, int backgroundColor) {
            super(context);

            buildUI(context, backgroundColor);
        }

        protected void buildUI(final Context context, int backgroundColor) {
            int dpThumbnailSize = DensityUtils.dpToPx(64);
            // no transparency on popup background
            useOpaqueDrawables();
            // add slight color bias to popup background
            setColorFilter(backgroundColor == Color.WHITE ? 0xFF202020 : backgroundColor, PorterDuff.Mode.SRC_IN);

            // main layout
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(1, 1, 1, 1);

            // bookmark button
            LinearLayout bookmarkLine = new LinearLayout(context);
            bookmarkLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bookmarkLine.setGravity(Gravity.CENTER_VERTICAL);

            // The check icon and the text share this listener, so tapping either one toggles the
            // current page's bookmark.
            View.OnClickListener clic = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _implementation.toggleBookmarkForCurrentPage();
                }
            };

            _bookmarkCheck = new ImageView(context);
            _bookmarkCheck.setOnClickListener(clic);
            _bookmarkCheck.setMinimumWidth(dpThumbnailSize);

            _bookmarkText = new TextView(context);
            _bookmarkText.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(192), LinearLayout.LayoutParams.WRAP_CONTENT));
            _bookmarkText.setText(R.string.afdpreader_bookmark_this_page);
            _bookmarkText.setTextColor(Color.WHITE);
            _bookmarkText.setOnClickListener(clic);
            _bookmarkText.setGravity(((_RTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
            _bookmarkText.setPadding(16, DensityUtils.dpToPx(16), 0, DensityUtils.dpToPx(16));

            // Created without a resource; update() sets the check image resource and loads it, and
            // the bitmap arrives in onValidBitmap.
            _wrapper = new BitmapWrapper(context, this);

            // The text comes first in right-to-left mode and the check icon comes first otherwise,
            // so the icon sits on the reading-start side.
            bookmarkLine.addView(_RTL ? _bookmarkText : _bookmarkCheck);
            bookmarkLine.addView(_RTL ? _bookmarkCheck : _bookmarkText);

            // bookmark list
            _bookmarks = new ListView(context);
            // States are matched in the order they were added, so the pressed color must come
            // before the wildcard, which matches every state.
            StateListDrawable elementSelector = new StateListDrawable();
            elementSelector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFFCB384C));
            elementSelector.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
            _bookmarks.setSelector(elementSelector);

            _bookmarks.setOverScrollMode(View.OVER_SCROLL_NEVER);
            _bookmarks.setScrollbarFadingEnabled(false);
            _bookmarks.setFadingEdgeLength(DensityUtils.dpToPx(16));
            _bookmarks.setVerticalFadingEdgeEnabled(true);

            // The adapter is _bookmarkAdapter, reached through _implementation, which initView has
            // already built.
            _bookmarks.setAdapter(_implementation.getDocumentBookmarks());
            // The first height covers every row; fixPopup later limits it to three rows whenever
            // the popup is shown or updated.
            _bookmarks.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (dpThumbnailSize + _bookmarks.getDividerHeight()) * _bookmarks.getAdapter().getCount()));
            _bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Takes the tapped bookmark's position, moves the reader there through the
                    // implementation, and closes the popup.
                    PagePositionLocation location = (PagePositionLocation) ((IAnnotation) parent.getAdapter().getItem(position)).getLocation();
                    location = location.getInternalLocation();

                    _implementation.gotoPage(location.getNumSection(), location.getNumSpread());
                    dismiss();
                }
            });

            // Every row can be swiped away, and a swipe deletes its bookmark through the adapter.
            _bookmarks.setOnTouchListener(new SwipeDismissListViewTouchListener(_bookmarks, new SwipeDismissListViewTouchListener.DismissCallbacks() {

                @Override
                public boolean canDismiss(int position) {
                    return true;
                }

                @Override
                public void onDismiss(ListView current, int[] positions) {
                    _implementation.getDocumentBookmarks().remove(positions);
                }
            }));

            layout.addView(bookmarkLine);
            layout.addView(_bookmarks);

            setContentView(layout);
        }

        /**
         * Called on page changes and after each list refill; it updates the check icon and the
         * toggle text for the current page, then resizes the popup.
         */
        public void update() {
            super.update();
            boolean hasBookmark = _implementation.isCurrentPageBookmarked();
            _wrapper.reuse(hasBookmark ? R.drawable.afdpreader_check_on : R.drawable.afdpreader_check_off);
            _wrapper.load();
            _bookmarkText.setText(hasBookmark ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
            fixPopup();
        }

        public void show(View view) {
            super.show(view);
            fixPopup();
        }

        public void fixPopup() {
            int dpThumbnailSize = DensityUtils.dpToPx(64);

            // Fits at most three rows. For example, with a 128 px row, a 2 px divider and 5
            // bookmarks, the height is 130 times 3, which is 390 px.
            _bookmarks.getLayoutParams().height = (dpThumbnailSize + _bookmarks.getDividerHeight()) * Math.min(3, _bookmarks.getAdapter().getCount());
            // Measures the content with no size limits, then re-anchors the popup on the bookmark
            // button at the measured width and height.
            getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            update(_bookmarkButton, getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight());
            // scroll the list to the current page's bookmark, else to the top
            if (_implementation.isCurrentPageBookmarked())
                _bookmarks.smoothScrollToPosition(((BookmarkAdapter) _bookmarks.getAdapter()).getAdapterPositionForDocumentPosition(_currentArticle, _currentPage));
            else
                _bookmarks.smoothScrollToPosition(0);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable exception) {

        }

        @Override
        public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap result) {
            // Applies the loaded check image; a failed load is ignored in onInvalidBitmap.
            _bookmarkCheck.setImageBitmap(result);
        }
    }

    /**
     * Actions shared by the button, popup and adapter; buildImpl supplies the only implementation
     * shown.
     */
    public interface MenuBarImplementation
    {
        void toggleBookmarkForCurrentPage();

        boolean isCurrentPageBookmarked();

        void quitReader();

        void startClippingTool();

        BookmarkAdapter getDocumentBookmarks();

        void gotoPage(int indexArticle, int indexPage);

        int getNumPagesInArticle(int numSection);

        boolean isSinglePagebyArticle();

        /**
         * Show or hide TOC
         *
         * @param bToShow    <code>true</code> to show <code>false</code> to hide
         * @param bAnimation <code>true</code> to animate the transition or <code>false</code>.
         */
        void showTOC(boolean bToShow, boolean bAnimation);

        /**
         * Show or hide TOC
         * If the TOC is visible, it will be hidden and inverse
         */
        void toggleTOC();
    }
}
