/*
 * Builds the reader's top menu bar: a half-transparent MenuView that consumes touches, driven by a
 * MenuBarImplementation. That implementation toggles bookmarks through the document's
 * AnnotationsManager, moves the ReaderView, and broadcasts quit and feature show/toggle requests
 * through DispatchListenersManager. A BookmarkAdapter holds a UI-thread copy of the bookmarks for
 * the menu view, refreshed once at creation, when the manager loads and on each bookmark change. A
 * global page listener pushes each article/page change into the menu view. initView builds all of
 * this once and must run before getView or setFeatureState, which use the view it creates.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.annotations.PageInfoJsonBuilder;
import com.ralvavan.dp.reader.engine.FeatureRequestListener;
import com.ralvavan.dp.reader.engine.GlobalListener;
import com.ralvavan.dp.reader.engine.QuitReaderListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the top menu bar.
 */
@Deprecated
public class MenuBar extends Glasspane.GlasspaneBar {

    /**
     * Created once in initView; onFadeOut checks it for null, while getView and setFeatureState
     * expect it to exist.
     */
    MenuView _menuBarView;
    /**
     * Returned to the menu view by getDocumentBookmarks and refreshed by the annotation listener
     * registered in initView.
     */
    BookmarkAdapter _bookmarkAdapter;

    public MenuBar(Glasspane glasspane) {
        super(glasspane, 1, 0);
    }

    @Override
    public @NonNull
    View initView(@NonNull final Context context, final String issueId, @NonNull final AVEDocument doc, @NonNull final ReaderView view) {
        // All setup below runs only on the first call, so the listeners are registered once; later
        // calls return the existing view.
        if (_menuBarView == null) {
            final AnnotationsManager bookmarkManager = doc.getAnnotationsManager();
            _bookmarkAdapter = new BookmarkAdapter(context, bookmarkManager, issueId, doc);

            _menuBarView = new MenuView(context, buildImpl(context, issueId, doc, view, bookmarkManager));

            _menuBarView.setLayoutParams(new GlasspaneLayout.LayoutParams(
                    GlasspaneLayout.LayoutParams.MATCH_PARENT,
                    GlasspaneLayout.LayoutParams.WRAP_CONTENT,
                    GlasspaneLayout.LayoutParams.Position.TOP));

            // Black at alpha 128 of 255, so the page underneath stays roughly half visible.
            _menuBarView.setBackgroundColor(Color.argb(128, 0, 0, 0));

            // Avoid pass through.
            _menuBarView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true marks every event as handled, including the initial down, so
                    // no part of the gesture reaches views below the bar.
                    return true;
                }
            });

            // Refreshes the adapter when the manager finishes loading and on each change to a
            // bookmark annotation; changes to other annotation types are ignored.
            bookmarkManager.addModificationListener(new AnnotationsManager.AnnotationsModificationListener() {
                @Override
                public void onLoaded() {
                    _bookmarkAdapter.update();
                }

                @Override
                public void onAnnotationUpdated(IAnnotation annotation, AnnotationsManager.ModificationType modificationType) {
                    if (annotation.getType() == AnnotationTypeEnum.BOOKMARK) {
                        _bookmarkAdapter.update();
                    }
                }
            });


            // On each page change inside an article, the menu view gets the new article and page
            // indices.
            view.getGlobalListener().addListener(new GlobalListener.PageInArticleListener() {
                @Override
                public void onGoToPageInArticle(LayoutContainer container, int articleIndex, int pageIndex) {
                    doc.getArticle(articleIndex).getPage(context, pageIndex);
                    _menuBarView.update(articleIndex, pageIndex);
                }
            });


            // Initial fill; while the manager is not yet initialized this does nothing, and the
            // onLoaded listener above refills the adapter later.
            _bookmarkAdapter.update();
        }

        return _menuBarView;
    }


    /**
     * Actions the menu view triggers: bookmark actions go to the annotations manager, navigation
     * goes to the reader view, and quit and feature requests are dispatched as events to listeners
     * of the matching type.
     */
    private MenuBarImplementation buildImpl(final Context context, final String issueId, final AVEDocument doc, final ReaderView readerView, final AnnotationsManager bookmarkManager) {
        return new MenuBarImplementation() {
            @Override
            public void toggleBookmarkForCurrentPage() {
                // Resolves the page at the reader's current article and page index to get its name
                // for the bookmark.
                Page _page = doc.getArticle(readerView.getCurrentArticleIndex())
                        .getPage(getGlasspane().getContext(), readerView.getCurrentPageIndex());

                // Adds or removes the bookmark for the current page reference, storing the page
                // name and page info JSON built from the reader's state.
                bookmarkManager.toggleBookmark(readerView.getCurrentPageReference(), _page.getName(), PageInfoJsonBuilder.buildPageInfoJson(readerView));
            }

            @Override
            public boolean isCurrentPageBookmarked() {
                return bookmarkManager.getBookmark(readerView.getPageReferenceAt(0)) != null;
            }

            @Override
            public void quitReader() {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<QuitReaderListener>(QuitReaderListener.class) {
                    @Override
                    public void dispatch(QuitReaderListener event) {
                        event.onQuitCurrentReaderRequest();
                    }
                });
            }

            @Override
            public void startClippingTool() {
                // Hides the glasspane with its fade-out before the clipping activity starts.
                getGlasspane().setVisibilityWithAnimation(false);
                ClippingToolActivity.start(context, readerView, null);
            }

            @Override
            public BookmarkAdapter getDocumentBookmarks() {
                return _bookmarkAdapter;
            }

            @Override
            public void gotoPage(int section, int spread) {
                // Navigates first, then fades the glasspane out.
                readerView.goToArticlePage(section, spread);
                getGlasspane().setVisibilityWithAnimation(false);
            }

            @Override
            public int getNumPagesInArticle(int section) {
                return doc.getArticle(section).getNbrTotalScreen();
            }

            @Override
            public void showTOC(final boolean visible, final boolean animation) {
                // The show and toggle methods below differ only in the feature number they pass: 3
                // from the TOC ones, 6 from the annotation ones, 4 from the search ones. Each show
                // method passes visible and animation through the event's two parameters, with a
                // null callback.
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<FeatureRequestListener, Boolean, Boolean>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event, Boolean param1, Boolean param2) {
                        event.requestFeatureVisibility(3, param1, param2, null);
                    }
                }, visible, animation);
            }

            @Override
            public void toggleTOC() {
                // Asks listeners to toggle feature 3 with animation, passing no callback.
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event) {
                        event.requestToggleFeatureWithAnimation(3, null);
                    }
                });
            }

            @Override
            public void showAnnotation(final boolean visible, final boolean animation) {
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<FeatureRequestListener, Boolean, Boolean>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event, Boolean param1, Boolean param2) {
                        event.requestFeatureVisibility(6, param1, param2, null);
                    }
                }, visible, animation);
            }

            @Override
            public void toggleAnnotation() {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event) {
                        event.requestToggleFeatureWithAnimation(6, null);
                    }
                });
            }

            @Override
            public void showSearch(final boolean visible, final boolean animation) {
                DispatchListenersManager.getInstance().perform(new DispatchEvent2<FeatureRequestListener, Boolean, Boolean>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event, Boolean param1, Boolean param2) {
                        event.requestFeatureVisibility(4, param1, param2, null);
                    }
                }, visible, animation);
            }

            @Override
            public void toggleSearch() {
                DispatchListenersManager.getInstance().perform(new DispatchEvent<FeatureRequestListener>(FeatureRequestListener.class) {
                    @Override
                    public void dispatch(FeatureRequestListener event) {
                        event.requestToggleFeatureWithAnimation(4, null);
                    }
                });
            }
        };
    }

    @Override
    public @NonNull
    View getView() {
        return _menuBarView;
    }

    @Override
    public void onFadeOut(boolean fadeOutStart) {
        // Null until initView has run, and then there is nothing to fade.
        if (_menuBarView != null) {
            _menuBarView.fadeOut();
        }
    }

    @Override
    public void setFeatureState(boolean visible, boolean animation, Object requestCallback) {
        // Only a hide request acts here, by fading the menu view out; a show request changes
        // nothing, and the base setFeatureState is not called.
        if (!visible) {
            _menuBarView.fadeOut();
        }
    }

    /**
     * List adapter over a copy of the document's bookmarks; each row is a MenuView.BookmarkView
     * showing the page thumbnail, and each item id is built from section and spread.
     */
    public class BookmarkAdapter extends BaseAdapter {
        Context _context;
        AnnotationsManager _manager;
        /**
         * Replaced wholesale only inside update's UI-thread post and shrunk by remove; the list
         * methods read it by position.
         */
        List<IAnnotation> _bookmarks = new ArrayList<IAnnotation>();
        String _issueID;

        AVEDocument _doc;

        public BookmarkAdapter(Context context, AnnotationsManager manager, String issueID, AVEDocument doc) {
            _context = context;
            _manager = manager;
            _issueID = issueID;
            _doc = doc;
        }

        /**
         * Returns the thumbnail file path, falling back to the preview path when the thumbnail
         * path is null or empty.
         */
        public String getPageThumbPath(int section, int spread) {
            Page page = _doc.getPage(_context, section, spread);
            String path = page.getThumbnailFilePath();
            if (TextUtils.isEmpty(path)) {
                path = page.getPreviewFilePath();
            }

            return path;
        }

        /**
         * Does nothing while the manager is null or not initialized. Each call starts a new
         * thread, and the result is posted through _menuBarView, so the menu view must already
         * exist.
         */
        private void update() {
            if (_manager != null && _manager.isInitialized()) {
                final Runnable updater = new Runnable() {
                    @Override
                    public void run() {
                        // The bookmarks are read off the UI thread; the list itself is replaced
                        // and the notify sent on the UI thread.
                        final List<IAnnotation> loaded = _manager.getBookmarks();

                        _menuBarView.post(new Runnable() {
                            @Override
                            public void run() {
                                _bookmarks.clear();
                                _bookmarks.addAll(loaded);
                                notifyDataSetChanged();
                                // After the adapter notifies its observers, the menu view
                                // refreshes its own state from the new data.
                                _menuBarView.update();
                            }
                        });
                    }
                };
                (new Thread(updater)).start();
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New rows are BookmarkViews, inner-class instances created through _menuBarView;
                // recycled rows are only rebound.
                convertView = _menuBarView.new BookmarkView(_context);
            }

            IAnnotation a = _bookmarks.get(position);

            // Each bookmark's location must be a PagePositionLocation, or this cast throws
            // ClassCastException; its internal location holds the section and spread.
            PagePositionLocation pageLocation = (PagePositionLocation) a.getLocation();
            PagePositionLocation internalLocation = pageLocation.getInternalLocation();

            int section = internalLocation.getNumSection();
            int spread = internalLocation.getNumSpread();

            ((MenuView.BookmarkView) convertView).reuse(getPageThumbPath(section, spread), section, spread);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from section and spread rather than list position, so a bookmark keeps its
            // id when others are added or removed.
            return true;
        }

        @Override
        public long getItemId(int position) {
            IAnnotation a = _bookmarks.get(position);

            PagePositionLocation pageLocation = (PagePositionLocation) a.getLocation();
            PagePositionLocation internalLocation = pageLocation.getInternalLocation();

            int section = internalLocation.getNumSection();
            int spread = internalLocation.getNumSpread();
            // Example: section 2, spread 7 gives 2007; ids stay distinct only while spread is
            // below 1000.
            return section * 1000 + spread;
        }

        @Override
        public Object getItem(int position) {
            return _bookmarks.get(position);
        }

        @Override
        public int getCount() {
            return _bookmarks.size();
        }

        /**
         * Deletes each listed bookmark from the manager and from the local list. A position out of
         * range throws IndexOutOfBoundsException before anything is deleted. A position given
         * twice makes delete run twice on the same annotation.
         */
        public void remove(int[] positions) {
            // Resolve all positions before removing, so indices do not shift.
            List<IAnnotation> removed = new ArrayList<IAnnotation>();
            for (int pos : positions) {
                IAnnotation a = _bookmarks.get(pos);

                if (a != null) {
                    removed.add(a);
                }
            }
            for (IAnnotation a : removed) {
                _manager.delete(a);
                _bookmarks.remove(a);
            }
        }

        /**
         * Linear scan that returns the first index whose section and spread both match, or -1 when
         * no bookmark matches.
         */
        public int getAdapterPositionForDocumentPosition(int section, int spread) {
            for (int i = 0; i < _bookmarks.size(); ++i) {
                IAnnotation a = _bookmarks.get(i);
                PagePositionLocation pageLocation = (PagePositionLocation) a.getLocation();
                PagePositionLocation internalLocation = pageLocation.getInternalLocation();

                int s = internalLocation.getNumSection();
                int p = internalLocation.getNumSpread();

                if (s == section && p == spread) return i;
            }

            return -1;
        }
    }

    /**
     * Actions MenuView calls to reach the reader; buildImpl supplies the implementation used here.
     */
    public interface MenuBarImplementation {
        void toggleBookmarkForCurrentPage();

        boolean isCurrentPageBookmarked();

        void quitReader();

        void startClippingTool();

        BookmarkAdapter getDocumentBookmarks();

        /**
         * Section and spread indices, passed as they are to readerView.goToArticlePage.
         */
        void gotoPage(int numSection, int numSpread);

        /**
         * Returns the article's total screen count from getNbrTotalScreen.
         */
        int getNumPagesInArticle(int sectionIndex);

        void showTOC(boolean visible, boolean animated);

        void toggleTOC();

        void showAnnotation(boolean visible, boolean animated);

        void toggleAnnotation();

        void showSearch(boolean visible, boolean animated);

        void toggleSearch();
    }
}
