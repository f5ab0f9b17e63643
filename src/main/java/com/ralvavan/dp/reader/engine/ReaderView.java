/*
 * Hosts the reader's two-level pager and routes every navigation request through it. An outer
 * pager holds one page per article, and each article page has an inner pager of pages or spreads.
 * Requests by article and page, spread sub-page, scene, anchor or location become pager scrolls.
 * Near targets scroll with animation; far ones use an animation frame or a fade-out jump. Work
 * that can only finish once the target page's layout elements exist is stored in shared maps
 * (pendingPages, scenesByArticle, markers, pageLoadListeners) and drained by onFinishedLECreated
 * and onFinishedLELoading. The view also handles orientation locking, zoom transitions into and
 * out of fullscreen activities, activity results and reader-location dispatch.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.MailTo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.common.AppStorage;
import com.ralvavan.dp.reader.common.QuickActionManager;
import com.ralvavan.dp.reader.common.ReaderSettingsHelper;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.navigation.AnimationTarget;
import com.ralvavan.dp.reader.engine.navigation.ArticlePagerPage;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerIndexListener;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.ReaderLocationListener;
import com.ralvavan.dp.reader.engine.navigation.ScrollDirection;
import com.ralvavan.dp.reader.engine.navigation.overlay.OverlayFactory;
import com.ralvavan.dp.reader.engine.search.SearchDatabase;
import com.ralvavan.dp.reader.gallery.GalleryController;
import com.ralvavan.dp.reader.layoutelements.ElementStorage;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.tile.TileCache;
import com.ralvavan.dp.reader.layoutelements.map.CameraPosition2;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.DocumentPage;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.popup.LayoutElementPopup;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.slice.LESlice;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.visitor.MediaVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.SubLayoutVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigationListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.services.rendering.PreviewRenderingService;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.adapter.ArticlePagerAdapter;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Besides the interfaces it implements directly, the view is passed to the pagers as a
 * PagerIndexListener. The constructor registers it with DispatchListenersManager for six of its
 * listener interfaces, so layout containers, fullscreen requests, slices and location callbacks
 * reach it through that dispatcher rather than through direct references.
 */
@SuppressLint("ViewConstructor")
public class ReaderView extends ReaderViewAbs implements ReaderPageListener, LayoutContainer.OnLayoutElementsListener,
		LayoutContainer.OnPageInSpreadListener, ReaderLocationListener.Callback,
		FullscreenLEActivity.FullscreenRequestListener, LESlice.SliceAnimationListener, PagerLayout.OnPageChangeListener,
		AnimationMultiple.AnimationMultipleListener, DialogUtils.SimpleQuestionListener,
		PropertyChangeListener {


	static {
		// Runs once when the class is loaded, before any instance exists, so the native library is
		// available to every reader. The engine flag is set from whether the device model string
		// contains a fixed text.
		System.loadLibrary("fpdfembedsdk");
		EngineFlags.isArc7Hd = Build.MODEL.contains("arc 7HD");
	}

	/**
	 * Listeners are stored under a key of (article, page 0) by addPageLoadListener and called
	 * once, or under the global key (-1, -1) and called on every load of the current page until
	 * removed. They receive the container that finished loading and the current article index.
	 */
	public interface PageLoadListener {
		void currentPageLoaded(LayoutContainer layoutContainer, int articleIndex);
	}

	/**
	 * Passed as the dialog parameter for error dialogs. dialogCancelled and dialogResponse finish
	 * the activity whenever they receive this exact value, whatever the user answered.
	 */
	private final static String ERROR_DIALOG_TAG = "ActionDialogError";

	/**
	 * Taken from getContext() with a cast in the constructor, so the view must be built with an
	 * Activity context, or construction fails with a ClassCastException.
	 */
	private final Activity activity;

	private final LayoutElementHost aveActionController;

	/**
	 * Runs the fade timeout (hideRunnable), the 350 ms delayed scene navigation and the cleanup
	 * after an animation frame ends, all posted from UI callbacks.
	 */
	private final Handler handler;
	/**
	 * Set when goToScene cannot apply a scene yet because the target article is elsewhere or not
	 * loaded. Cleared in onFinishedLELoading right after applyPendingScene runs.
	 */
	private boolean pendingSceneNavigation;
	/**
	 * Copy of goToScene's fadeOnQuizzSolution argument. When it is false and the device is in
	 * landscape, scene navigation on a spread is skipped in goToScene, and applyPendingScene
	 * scrolls to the other sub-page first.
	 */
	private boolean keepCurrentScene;

	/**
	 * The animation frame currently shown for a far jump. It is added as a child of this view and
	 * removed by its listener when its animation ends.
	 */
	private PagerAnimationFrame animationFrame;
	/**
	 * Listener of the latest animation frame. While it exists and its page has not finished
	 * animating, onFinishedLELoading sets pendingNotify instead of calling the page-load
	 * listeners, so those listeners run only after the frame is gone.
	 */
	private PagerAnimationListener animationListener;
	/**
	 * Defaults to false, so far jumps use runWithFadeOut until a caller enables animation frames
	 * through setUseAnimationFrames.
	 */
	private boolean useAnimationFrames = false;
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;

	/**
	 * Outer pager. Its current page is the article index, and each of its pages owns an inner
	 * pager whose current page is the page index within that article.
	 */
	Pager pager;
	private EventWellLayout eventWellLayout;
	private ArticlePagerAdapter pagerAdapter;

	private ReadingMotionNavigator readingMotionNavigator;
	private ReadingMotionNavigationListener readingMotionListener;
	private ReadingMotionNavigationListener readingMotionListenerReflow;
	private ReadingMotionDetectorListener readingMotionDetectorListener;

	private final GlobalListener globalListener;

	private boolean pagerReady;

	private LayoutElementPopup popupView;

	private boolean orientationLocked;

	/**
	 * Article whose stored scene readingMotionEndListener applies once the sub-page scroll started
	 * by applyPendingScene has ended.
	 */
	private int pendingArticleIndex;

	/**
	 * One marker per (article, page) key, with negative pages clamped to 0. A second registration
	 * for the same page replaces the first, and runPendingMarker removes an entry before executing
	 * it, so each marker runs at most once.
	 */
	private final Map<Point, AveActionGoToMarker> markers;
	/**
	 * At most one scene id per article index. Writing a new scene for an article overwrites the
	 * old one, and the entry is removed once the scene has been applied.
	 */
	private final Map<Integer, String> scenesByArticle;
	/**
	 * Keys are Point(article, pageIndexInSpread): x is the article, y is the sub-page to scroll to
	 * once that article's elements are created. Values are end listeners and are often null.
	 * Entries are consumed by applyPendingPageNavigation.
	 */
	final Map<Point, AnimationMultiple
			.AnimationMultipleListener> pendingPages;

	/**
	 * Maps (article, 0) to one-shot listener lists and (-1, -1) to the global list. Point uses
	 * value equality, so a newly built key finds an existing entry.
	 */
	private final Map<Point, List<PageLoadListener>> pageLoadListeners;

	/**
	 * A single mutable location reused for every dispatch. dispatchLocationChanged keeps a clone
	 * in lastLocation so repeated dispatches of an unchanged location are dropped.
	 */
	private PagePositionLocation currentLocation = new PagePositionLocation(0, 0, 0);
	private PagePositionLocation lastLocation = null;
	private final ReaderSettingsHelper settingsHelper;

	/**
	 * Applied to every loaded layout element in onFinishedLELoading. Each global media listener is
	 * attached to each media element, so listeners registered on GlobalListener hear media events
	 * from every page that loads.
	 */
	private final MediaVisitor mediaEventListener = new MediaVisitor() {
		@Override
		public void visit(LayoutElementMedia<?> element) {
			for (LayoutElementMedia.MediaListener listener : globalListener.getMediaListeners()) {
				element.addMediaListener(listener);
			}
		}
	};

	/**
	 * Same pattern as the media visitor, for sub-layout elements and the global sub-layout
	 * listeners.
	 */
	private final SubLayoutVisitor subLayoutEventListener = new SubLayoutVisitor() {
		@Override
		public void visit(LESubLayout element) {
			for (LESubLayout.SubLayoutListener listener : globalListener.getSubLayoutListeners()) {
				element.addSubLayoutListener(listener);
			}
		}
	};

	/**
	 * Posted 3000 ms after a fade-out starts. It makes the view visible again if no page load has
	 * already done so through restoreVisibility, which also removes this callback.
	 */
	private final Runnable hideRunnable = new Runnable() {

		@Override
		public void run() {
			restoreVisibility();
		}
	};
	/**
	 * Shared by getPageReferenceAt and getCurrentPageReference. It is cleared at the start of each
	 * call, and toString returns a new string, so earlier results are not changed by later calls.
	 */
	private StringBuilder referenceBuilder = new StringBuilder();
	/**
	 * Last reference for which onPageDisplayed was sent. The empty start value makes the first
	 * displayed page always notify.
	 */
	private String lastPageReference = "";

	public ReaderView(Context context, AVEDocument aveDocument) {
		super(context, aveDocument);
		if (EngineFlags.DEBUG) {
			Log.d("ReaderView", "Starting with document " + aveDocument.getDocumentPath());
		}

		// Releases any bitmap cache instance left from a previous reader before setupDiskCache
		// below sets up a disk cache for this document's path.
		BitmapCache.releaseInstance();

		activity = (Activity) getContext();

		// The handler and the action controller are created before anything that may post work or
		// bind actions to layout elements.
		handler = SafeHandler.getInstance().createHandler();
		aveActionController = new LayoutElementHost(this);

		// The navigator is obtained from a shared instance and pointed at this view, so a newer
		// ReaderView takes over from an older one.
		readingMotionNavigator = ReadingMotionNavigator.getInstance();
		readingMotionNavigator.setReaderView(this);

		globalListener = new GlobalListener();

		pagerReady = false;

		popupView = null;
		orientationLocked = false;


		markers = new HashMap<Point, AveActionGoToMarker>();
		scenesByArticle = new HashMap<Integer, String>();
		pendingPages = new HashMap<Point, AnimationMultiple.AnimationMultipleListener>();
		pageLoadListeners = new HashMap<Point, List<PageLoadListener>>();

		// Needs activity, which is assigned above, because the disk cache is set up with the
		// activity as its context.
		setupDiskCache();

		this.settingsHelper = ReaderSettingsHelper.getInstance(context);
		// Settings are applied and observed only when the menu bar contains item 2. propertyChange
		// checks the same condition again before each update.
		if (hasSettingsMenu()) {
			this.settingsHelper.applySettings(this.document.getReaderSettings());
			this.document.getReaderSettings().addPropertyChangeListener(this);
		}

		// These registrations are dropped only when destroy releases the DispatchListenersManager
		// instance.
		DispatchListenersManager.getInstance().addListener(LayoutContainer.OnPageInSpreadListener.class, this);
		DispatchListenersManager.getInstance().addListener(LayoutContainer.OnLayoutElementsListener.class, this);
		DispatchListenersManager.getInstance().addListener(ReaderPageListener.class, this);
		DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.FullscreenRequestListener.class, this);
		DispatchListenersManager.getInstance().addListener(LESlice.SliceAnimationListener.class, this);
		DispatchListenersManager.getInstance().addListener(ReaderLocationListener.Callback.class, this);

		GalleryController.init(activity, document.getGallery());
		Point screenSize = DeviceUtils.getDisplaySize(getContext());
		// Previews are generated unless the document skips them, when the longest screen side is
		// over 1280 px or a preview is missing. For example, a 1920×1080 screen always generates
		// them, since 1920 > 1280, while a 1280×800 screen does so only if a preview is missing.
		if (!document.getReaderSettings().isSkipPreviews() &&
				(
						Math.max(screenSize.x, screenSize.y) > 1280 || !aveDocument.hasAllPreviews
						(getContext()))) {
			PreviewRenderingService.getInstance().generatePreviews(context, aveDocument);
		}

		ReaderUtils.applyOrientation(activity, document);

		// The pager is built after the orientation is applied, and the fade animations after the
		// pager. runWithFadeOut needs both the pager and fadeOutAnimation.
		setupPager();

		setupFadeAnimations();
	}

	public void setUseAnimationFrames(boolean useAnimationFrames) {
		this.useAnimationFrames = useAnimationFrames;
	}


	/**
	 * The settings menu counts as present when the document's menu bar contains the item with id
	 * 2.
	 */
	public boolean hasSettingsMenu() {
		return this.document.getMenuBar().containsItem(2);
	}

	protected void setupPager() {
		// With fade transitions the view starts invisible. The first call to restoreVisibility,
		// made after a page's elements finish loading, makes it visible and fades it in.
		if (document.hasFadeTransitionEnable()) {
			setVisibility(View.INVISIBLE);
		}

		pagerAdapter = new ArticlePagerAdapter(document);
		pagerAdapter.setPagerIndexListener((PagerIndexListener) this);
		pagerAdapter.setOnPageChangeListener((PagerLayout.OnPageChangeListener) this);

		// When swiping is disabled, the pager gets navigation mode NONE, so only programmatic
		// scrolls change the article.
		pager = new Pager(activity, document.isSwipeEnabled() ? document
				.getArticleNavigation() : AVEDocument.NavigationModeType.NONE);
		pager.setPagerIndexListener((PagerIndexListener) this);
		pager.setOnPageChangeListener((PagerLayout.OnPageChangeListener) this);
		if (document.isSwipeEnabled()) {
			pager.setElasticMode(DelegatingGestureHandler.ElasticMode.ELLASTIC);
		}

		pager.setPagerType(PagerType.PagerArticle);
		pager.setForceClearEventWell(true);
		pager.setOrientation(LinearLayout.HORIZONTAL);

		// Paging mode 1 unlocks the pager here. Other values leave the pager's own locked state
		// untouched.
		if (document.getPagingMode() == 1) {
			pager.setLocked(false);
		}
		// Right-to-left documents reverse the reading direction and force snapping toward the end
		// direction.
		if (!document.isRightToLeftMode()) {
			pager.setInversedReading(false);
		} else {
			pager.setInversedReading(true);
			pager.setForceSnapEndDirection(true);
		}
		pager.setMarginViews(DensityUtils.pxToDp(12));
		pager.setAdapter(pagerAdapter, false);

		// The event well is a per-activity shared instance. It is removed from any previous parent
		// first, because Android throws when a view that already has a parent is added to another.
		eventWellLayout = EventWellLayout.getInstance(activity);
		if (eventWellLayout.getParent() != null) {
			((ViewGroup) eventWellLayout.getParent()).removeView(eventWellLayout);
		}

		eventWellLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// The pager's event well is handed to the layout, so touch events pass through the layout,
		// which ReaderView enables and disables around navigation.
		eventWellLayout.setEventWell(pager.getPagerLayoutEventWell());

		addView(eventWellLayout);
		eventWellLayout.addView(pager);

	}

	protected void setupFadeAnimations() {
		// Both fades last 200 ms. Fade-in decelerates and fade-out accelerates, so the content
		// leaves quickly and settles in gently.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());

		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
	}

	public EventWellLayout detachEventWell() {
		// Removes the shared event well from this view and returns it so the caller can attach it
		// elsewhere. The field still references it afterwards.
		this.removeView(this.eventWellLayout);
		return this.eventWellLayout;
	}

	public void setOnReadingMotionNavigationListener(ReadingMotionNavigationListener listener) {
		// The listener is always stored, but it is handed to the navigator only if guided
		// navigation is active when this is called. The reflow variant below follows the same
		// rule.
		readingMotionListener = listener;
		if (document.getReaderSettings().isGuidedNavigationActivated()) {
			readingMotionNavigator.setNavigationListener(readingMotionListener);
		}
	}

	public void setOnReadingMotionNavigationListenerReflow(ReadingMotionNavigationListener listener) {
		readingMotionListenerReflow = listener;
		if (document.getReaderSettings().isGuidedNavigationActivated()) {
			readingMotionNavigator.setNavigationListenerReflow(readingMotionListenerReflow);
		}
	}

	public void setOnReadingMotionDetectorListener(ReadingMotionDetectorListener listener) {
		readingMotionDetectorListener = listener;
	}

	public LayoutElementHost getAveActionController() {
		return aveActionController;
	}

	public ReadingMotionNavigator getReadingMotionNavigator() {
		return readingMotionNavigator;
	}

	public void setReadingMotionNavigator(ReadingMotionNavigator readingMotionNavigator) {
		this.readingMotionNavigator = readingMotionNavigator;
	}

	public AVEDocument getAVEDocument() {
		return document;
	}

	public GlobalListener getGlobalListener() {
		return globalListener;
	}

	// Go To

	public void goToPreviousArticle() {
		// pageIndex -1 means the start of the article. Going before the first article gives index
		// -1, and going past the last gives size(); goToArticlePageAnimated ignores both.
		goToArticlePage(getCurrentArticleIndex() - 1, -1);
	}

	public void goToNextArticle() {
		goToArticlePage(getCurrentArticleIndex() + 1, -1);
	}

	public void goToArticlePage(int articleIndex, int pageIndex) {
		goToArticlePageAnimated(articleIndex, pageIndex, true);
	}

	public void goToArticlePageAnimated(int articleIndex, int pageIndex, boolean animated) {
		// Indices outside the article list return at once. Until the pager has first reached an
		// index (pagerReady), navigation is never animated.
		if (articleIndex < 0 || articleIndex >= document.getArticles().size()) {
			return;
		}
		if (!pagerReady) {
			animated = false;
		}

		int currentArticleIndex = getCurrentArticleIndex();
		int currentPageIndex = getCurrentPageIndex();

		ArticlePagerPage articlePager = pager.getArticlePage(articleIndex);
		Pager layoutPager = null;
		if (articlePager != null) {
			layoutPager = articlePager.getPager();
		}
		// When the target article page already has an inner pager, its current page is used only
		// for the distance check below. The request itself still carries pageIndex.
		int pageToGo = pageIndex;
		if (layoutPager != null) {
			pageToGo = layoutPager.getCurrentPage();
		}

		// The second clause also holds for the same article, since the difference is 0. So any
		// same-article request stays animated here, and goToPageIndex decides about distance.
		// Example: from article 3 to article 6, |3 − 6| = 3 ≥ 2, so the jump is made without
		// animation.
		if (animated && ((articleIndex == currentArticleIndex && Math.abs(currentPageIndex -
				pageToGo) < 2) || Math.abs(currentArticleIndex - articleIndex) < 2)) {
			// The transition animation is small, keep it.
		} else {
			// The two pages are far apart, cheat
			animated = false;
		}

		if (!animated) {
			if (pagerReady) {
				if (useAnimationFrames) {
					if (getCurrentLayoutContainer() != null) {
						// The frame animates between the current and target positions. The pager
						// scroll starts only when the frame's animation starts, so the real page
						// change happens behind the frame.
						animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(),
								currentArticleIndex, currentPageIndex, getCurrentLayoutContainer
								().getCurrentPageIndexInSpread(), articleIndex, pageIndex, -1);
						addView
								(animationFrame);

						animationListener = new PagerAnimationListener(animationFrame) {
							@Override
							public void onAnimationStart(Animation animation) {
								super.onAnimationStart(animation);
								pager.scrollToArticlePage(articleIndex, pageIndex);

								if (pageIndex != -1) {
									goToPage(articleIndex, pageIndex, false);
								} else {
									goToArticle(articleIndex, false);
								}
							}
						};
						animationFrame.setAnimationListener(animationListener);
					}
				} else {
					// pageIndex -1 selects goToArticle, which opens the article at page 0; any
					// other value goes to that page.
					if (pageIndex != -1) {
						goToPage(articleIndex, pageIndex, false);
					} else {
						goToArticle(articleIndex, false);
					}
				}
			} else {
				if (pageIndex != -1) {
					goToPage(articleIndex, pageIndex, false);
				} else {
					goToArticle(articleIndex, false);
				}
			}
		} else if (articleIndex == currentArticleIndex) {
			// Same article with animation: only the inner pager moves, through goToPageIndex.
			goToPageIndex(pageIndex, true);
		} else {
			// Any negative page index is treated as a request for the start of the article.
			if (pageIndex < 0) {
				goToArticle(articleIndex, true);
			} else {
				goToPage(articleIndex, pageIndex, true);
			}
		}
	}

	public void goToPageWithMotions(String sceneId, int pageIndex, List<ReadingMotion> readingMotions) {
		// The second argument is passed on as the article index and the article is opened at its
		// start. The reading motions are set on the navigator right after the navigation has been
		// requested.
		goToArticlePage(pageIndex, -1);
		getReadingMotionNavigator().setReadingMotions(sceneId, readingMotions);
	}

	public void goToScene(String sceneId, boolean fadeOnQuizzSolution, boolean animate) {
		// The scene id must map to a Spread in the document's scenes. A non-Spread value there
		// would fail the cast, and an unknown id does nothing.
		Spread spread = (Spread) getAVEDocument().getScenes().get(sceneId);
		if (spread != null) {
			Constants.Rect sceneRect = getAVEDocument().getSceneRect().get(sceneId);
			int pageIndexInSpread = 0;
			Constants.Rect pageRect = new Constants.Rect();
			boolean pageFound = false;
			// Walks the spread's pages left to right, building each page's rectangle as a fraction
			// of the spread. The origin moves by the previous width, and the size is the page size
			// divided by the spread size. Example: a two-page spread with equal pages and a scene
			// in the right half. Page 0 is (0, width 0.5) and misses; page 1 is (0.5, width 0.5)
			// and hits. The index ends at 2 and is decremented to 1.
			while (pageIndexInSpread < spread.getPages().size() && !pageFound) {
				Page page = spread.getPages().get(pageIndexInSpread);
				pageRect.origin.x += pageRect.size.width;
				pageRect.size.height = page.getSize().height / spread.getSize().height;
				pageRect.size.width = page.getSize().width / spread.getSize().width;
				if (pageRect.isIntersect(sceneRect)) {
					pageFound = true;
				}
				pageIndexInSpread++;
			}
			// The loop always overshoots by one. After the decrement the index is the matching
			// page, or the last page when none matched.
			pageIndexInSpread --;

			keepCurrentScene = fadeOnQuizzSolution;
			if (spread != null) {
				int articleIndex = spread.getArticleIndex();
				// The target is in another article, so the scene is stored for that article and
				// applied from onFinishedLELoading once its page loads.
				if (articleIndex != displayedArticleIndex) {
					pendingSceneNavigation = true;
					scenesByArticle.put(articleIndex, sceneId);
					goToSpreadPageInArticle(articleIndex, spread.getIndexInArticle(), pageIndexInSpread, null, animate);
				} else {
					// Same article but not loaded yet: the scene waits for onFinishedLELoading in
					// the same way.
					if (!getCurrentLayoutContainer().isLoaded()) {
						pendingSceneNavigation = true;
						scenesByArticle.put(articleIndex, sceneId);
					} else {
						// The navigator is moved to the scene only when the page model is a Spread
						// and the device is not in landscape, or when keepCurrentScene is set.
						if (!keepCurrentScene && getResources().getConfiguration().orientation ==
								Configuration
										.ORIENTATION_LANDSCAPE
								|| !(getCurrentLayoutContainer().getPageModel() instanceof
								Spread)) {

						} else {
							getReadingMotionNavigator().goToScene(sceneId,
									getAVEDocument().getSceneRect().get
											(sceneId));
						}

					}

				}
			}
		}
	}

	public void goToSpreadPageInArticle(int articleIndex, int pageIndex, final int pageIndexInSpread, final AnimationMultiple.AnimationMultipleListener endAnimationListener, boolean animated) {
		// Before the pager is ready, this navigation is also never animated.
		if (!pagerReady) {
			animated = false;
		}
		Spread spread = null;
		// If the target page is not a Spread, the cast fails and the request falls back to plain
		// article and page navigation.
		try {spread = (Spread) document.getArticles().get(articleIndex).getPage(getContext(), pageIndex);} catch (ClassCastException e) {Log.d("ReaderView", "goToPageInSpreadInArticle called on a Page instead of a spread."); goToArticlePageAnimated(articleIndex, pageIndex, animated); return;}
		// Before the pager and the current container exist, or for a spread without pages, the
		// request also falls back to goToArticlePageAnimated.
		if (spread == null || spread.getPages() == null || pager == null || pager.getCurrentLayoutPager() == null || getCurrentLayoutContainer() == null) {Log.d("ReaderView", "goToPageInSpreadInArticle called while in wrong state or bad spread"); goToArticlePageAnimated(articleIndex, pageIndex, animated); return;}
		final int finalPageIndex = pageIndex;
		final int finalArticleIndex = articleIndex;

		final int currentArticleIndex = getCurrentArticleIndex();
		int currentPageIndex = getCurrentPageIndex();
		int currentPageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
		int numberOfPagesInSpread = spread.getPages().size();

		boolean isInPortraitMode = DeviceUtils.isInPortrait(getContext());


		// Remembered so that applyPendingPageNavigation, which runs later once the page is
		// created, scrolls to the sub-page with the same animation choice.
		animateNavigation = animated;
		if (!animated) {
			goToSpreadPageNow(articleIndex, pageIndex, pageIndexInSpread, endAnimationListener);
		} else {
			// Same article, other spread: the inner pager scrolls. Same article and spread: only
			// the container scrolls to the sub-page.
			if (articleIndex == currentArticleIndex && pageIndex != currentPageIndex) {
				goToPageIndex(pageIndex, true);
			} else if (articleIndex == currentArticleIndex && pageIndex == currentPageIndex) {
				scrollToPageInSpread(pageIndexInSpread, articleIndex, endAnimationListener, true);
			} else {
				// In portrait mode, going left in a spread from the first subpage is cheating with article navigation.
				if (isInPortraitMode && Math.abs(articleIndex - currentArticleIndex) < 2 && (pageIndexInSpread == 0 && currentPageIndexInSpread == numberOfPagesInSpread - 1 || pageIndexInSpread == numberOfPagesInSpread - 1 && currentPageIndexInSpread == 0)) {
					goToArticle(articleIndex, true);
				} else if (!isInPortraitMode && Math.abs(articleIndex - currentArticleIndex) < 2) {
					// In landscape the whole spread is visible, so any neighbouring article is
					// reached with an animated article scroll.
					goToArticle(articleIndex, true);
				} else {
					// The two pages are far apart, cheat on them
					if (useAnimationFrames) {
						// The pending page is recorded when the frame's animation starts, just
						// before the scroll. onFinishedLECreated then finds it and scrolls to the
						// sub-page once the target's elements exist.
						animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(), currentArticleIndex, currentPageIndex, currentPageIndexInSpread, articleIndex, pageIndex, pageIndexInSpread);
						addView(animationFrame);

						animationListener = new PagerAnimationListener(animationFrame) {
							@Override
							public void onAnimationStart(Animation animation) {
								super.onAnimationStart(animation);
								waitingForPageLoad = true;
								pendingPages.put(new Point(finalArticleIndex, pageIndexInSpread), null);
								pager.scrollToArticlePage(finalArticleIndex, finalPageIndex);
							}
						};
						animationFrame.setAnimationListener(animationListener);
					} else {
						// The flag and the pending entry are set before the fade starts, so the
						// sub-page scroll can follow the jump even though the fade delays it.
						waitingForPageLoad = true;
						pendingPages.put(new Point(finalArticleIndex, pageIndexInSpread), null);
						runWithFadeOut(new Runnable() {
							@Override
							public void run() {
								pager.scrollToArticlePage(finalArticleIndex, finalPageIndex);
							}
						});
					}
				}
			}
		}
	}

	public void goToSpreadPageNow(int articleIndex, int pageIndex, int pageIndexInSpread, AnimationMultiple.AnimationMultipleListener endAnimationListener) {
		int currentArticleIndex = getCurrentArticleIndex();
		// pageIndex -1 means the article's start. Any other value either moves to another page or
		// scrolls within the current spread.
		if (pageIndex != -1) {
			if (articleIndex != getCurrentArticleIndex() || pageIndex != getCurrentPageIndex()) {
				// The sub-page reaches the pager only as a scroll direction: 1 gives RIGHT and any
				// other value gives LEFT.
				goToPageWithDirection(articleIndex, pageIndex, pageIndexInSpread == 1 ? ScrollDirection.RIGHT : ScrollDirection.LEFT);
			} else {
				// The current spread's container is missing or not loaded, so the sub-page is
				// stored and applied from onFinishedLECreated.
				if (articleIndex == getCurrentArticleIndex() && (pager.getArticlePage(currentArticleIndex).getLayoutContainer() == null || !pager.getArticlePage(currentArticleIndex).getLayoutContainer().isLoaded())) {
					waitingForPageLoad = true;
					pendingPages.put(new Point(articleIndex, pageIndexInSpread), null);
				} else {
					scrollToPageInSpread(pageIndexInSpread, currentArticleIndex, null, false);
				}
			}
		} else {
			goToArticle(articleIndex, false);
		}
	}

	private void scrollToPageInSpread(final int pageIndexInSpread, final int articleIndex, final AnimationMultiple.AnimationMultipleListener endAnimationListener, boolean animated) {
		// Only acts on the article currently shown. A call for any other article does nothing.
		if (articleIndex == getCurrentArticleIndex()) {
			pager.getArticlePage(articleIndex).getLayoutContainer().scrollToPageInSpread(pageIndexInSpread, endAnimationListener, animated);
		}
	}

	private void goToPage(final int articleIndex, final int pageIndex, boolean animated) {
		final int currentArticleIndex = getCurrentArticleIndex();
		final int currentPageIndex = getCurrentPageIndex();

		// Already on the target: listeners still get onPageChanged, and restoreVisibility ends any
		// fade in progress, so callers see the same result as after a real move.
		if (currentArticleIndex == articleIndex && currentPageIndex == pageIndex) {
			LayoutContainer layoutContainer = pager.getArticlePage(currentArticleIndex).getLayoutContainer();
			globalListener.onPageChanged(layoutContainer, articleIndex, pageIndex);
			restoreVisibility();
		} else {
			// Touch events stay off during the move. isAtIndex turns them back on when the pager
			// settles, unless reading-motion navigation is running.
			EventWellLayout.getInstance(activity).disableEvents();
			if (!animated) {
				runWithFadeOut(new Runnable() {
					@Override
					public void run() {
						pager.scrollToArticlePage(articleIndex, pageIndex);
					}
				});
			} else if ((currentArticleIndex == articleIndex && Math.abs
					(currentPageIndex - pageIndex) < 2) || Math.abs
					(currentArticleIndex - articleIndex) < 2) {
				pager.scrollToArticlePage(articleIndex, pageIndex);
			} else {
				if (useAnimationFrames) {
					animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(),
							currentArticleIndex, currentPageIndex, getCurrentLayoutContainer()
							.getCurrentPageIndexInSpread(), articleIndex, pageIndex, -1);
					addView(animationFrame);

					animationListener = new PagerAnimationListener(animationFrame) {
						@Override
						public void onAnimationStart(Animation animation) {
							super.onAnimationStart(animation);
							pager.scrollToArticlePage(articleIndex, pageIndex);
						}
					};
					animationFrame.setAnimationListener(animationListener);
				} else {
					runWithFadeOut(new Runnable() {
						@Override
						public void run() {
							pager.scrollToArticlePage(articleIndex, pageIndex);
						}
					});
				}
			}
		}
	}

	private void goToPageWithDirection(final int articleIndex, final int pageIndex, final ScrollDirection direction) {
		int currentArticleIndex = getCurrentArticleIndex();
		int currentPageIndex = getCurrentPageIndex();

		// Always a fade-then-jump. The direction tells the pager which way to land, which
		// goToSpreadPageNow uses to reach a sub-page.
		if (currentArticleIndex == articleIndex && currentPageIndex == pageIndex) {
			LayoutContainer layoutContainer = pager.getArticlePage(currentArticleIndex).getLayoutContainer();
			globalListener.onPageChanged(layoutContainer, articleIndex, pageIndex);
			restoreVisibility();
		} else {
			EventWellLayout.getInstance(activity).disableEvents();
			runWithFadeOut(new Runnable() {
				@Override
				public void run() {
					pager.scrollToArticlePage(articleIndex, pageIndex, direction);
				}
			});
		}
	}

	private void goToArticle(final int articleIndex, boolean animated) {
		final int currentArticleIndex = getCurrentArticleIndex();
		final int currentPageIndex = getCurrentPageIndex();

		// "Already there" means the current article showing its page 0. Any other page of the same
		// article still scrolls back to its start.
		if (currentArticleIndex == articleIndex && currentPageIndex == 0) {
			LayoutContainer layoutContainer = pager.getArticlePage(currentArticleIndex).getLayoutContainer();
			globalListener.onPageChanged(layoutContainer, articleIndex, 0);
			restoreVisibility();
		} else {
			// Reading-motion navigation is stopped before the article changes, so guided movement
			// does not continue on the old page.
			readingMotionNavigator.stop();
			EventWellLayout.getInstance(activity).disableEvents();
			if (!animated) {
				runWithFadeOut(new Runnable() {
					@Override
					public void run() {
						pager.scrollToArticle(articleIndex, false);
					}
				});
			} else {
				// Adjacent articles scroll with animation. A difference of 2 or more jumps without
				// animation behind a frame or a fade.
				if (Math.abs(currentArticleIndex - articleIndex) < 2) {
					pager.scrollToArticle(articleIndex, true);
				} else {
					if (useAnimationFrames) {
						// The two articles are far apart, cheat
						animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(),
								currentArticleIndex, currentPageIndex,
								getCurrentLayoutContainer().getCurrentPageIndexInSpread(),
								articleIndex, 0, -1);
						addView(animationFrame);

						animationListener = new PagerAnimationListener(animationFrame) {
							@Override
							public void onAnimationStart(Animation animation) {
								super.onAnimationStart(animation);
								pager.scrollToArticle(articleIndex, false);
							}
						};
						animationFrame.setAnimationListener(animationListener);
					} else {
						runWithFadeOut(new Runnable() {
							@Override
							public void run() {
								pager.scrollToArticle(articleIndex, false);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Go to a page of the current article by directly setting a page index.
	 */
	private void goToPageIndex(final int pageIndex, final boolean animated) {
		// -1 makes this a no-op, so "start of article" requests must go through goToArticle.
		if (pageIndex != -1) {
			final int currentArticleIndex = getCurrentArticleIndex();
			final int currentPageIndex = getCurrentPageIndex();
			// The non-animated path scrolls the inner pager directly, with no fade.
			if (!animated) {
				if (currentPageIndex == pageIndex) {
					LayoutContainer layoutContainer = pager.getArticlePage(currentArticleIndex).getLayoutContainer();
					globalListener.onPageChanged(layoutContainer, currentArticleIndex, pageIndex);
					restoreVisibility();
				} else {
					EventWellLayout.getInstance(activity).disableEvents();
					pager.scrollToPage(pageIndex, false);
				}
			} else {
				// A move of one page animates; a larger move jumps with the pager's own animation
				// off.
				if (Math.abs(currentPageIndex - pageIndex) < 2) {
					pager.scrollToPage(pageIndex, animated);
				} else {
					if (useAnimationFrames) {
						animationFrame = new PagerAnimationFrame(getContext(), getAVEDocument(),
								currentArticleIndex, currentPageIndex, getCurrentLayoutContainer()
								.getCurrentPageIndexInSpread(), currentArticleIndex, pageIndex, -1);
						addView(animationFrame);

						animationListener = new PagerAnimationListener(animationFrame) {
							@Override
							public void onAnimationStart(Animation animation) {
								super.onAnimationStart(animation);
								pager.scrollToPage(pageIndex, false);
							}
						};
						animationFrame.setAnimationListener(animationListener);
					} else {
						runWithFadeOut(new Runnable() {
							@Override
							public void run() {
								pager.scrollToPage(pageIndex, false);
							}
						});
					}
				}
			}
		}
	}

	private void restoreVisibility() {
		// Does nothing unless fade transitions are enabled. The pending hide timeout is cancelled
		// first so it cannot fire after the page is back. The fade-in runs only if the view is
		// still invisible, which makes repeated calls harmless.
		if (document.hasFadeTransitionEnable()) {
			// Cancel next hide
			handler.removeCallbacks(hideRunnable);

			// Restore visibility
			if (getVisibility() == View.INVISIBLE) {
				setVisibility(View.VISIBLE);
				startAnimation(fadeInAnimation);
			}
		}
	}

	private void runWithFadeOut(final Runnable action) {
		// Without fade transitions the action runs at once.
		if (!document.hasFadeTransitionEnable()) {
			action.run();
			return;
		}

		// The fade runs on the pager, but at its end this whole view becomes invisible before the
		// action runs, so the jump happens while hidden. The shared fadeOutAnimation holds one
		// listener, so a second call made during a running fade replaces the first action.
		if (getVisibility() == View.VISIBLE) {
			fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.INVISIBLE);
					action.run();
				}
			});
			pager.startAnimation(fadeOutAnimation);
			// Timeout that shows the view again after 3000 ms even if no page load ever calls
			// restoreVisibility.
			handler.postDelayed(hideRunnable, 3000);
		} else {
			// The view is already hidden, for example by an earlier fade, so there is no fade to
			// wait for.
			action.run();
		}
	}

	public LayoutContainer getCurrentLayoutContainer() {
		// Returns null until the pager and its current inner pager exist. Callers that dereference
		// the result need the pager to be ready first.
		if (pager == null || pager.getCurrentLayoutPager() == null) {
			return null;
		}
		return pager.getCurrentLayoutPager().getLayoutContainer();
	}

	public String getPageReferenceAt(final int pageIndex) {
		// Builds "article/spread/page" from the current page's location, with 0 for any part that
		// is missing. Example: section 2, spread 5 and pageIndex 1 give "2/5/1".
		int articleIndex = 0;
		int spreadIndex = 0;

		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		if (layoutContainer != null) {
			Page page = layoutContainer.getPage();
			if (page != null) {
				PagePositionLocation pageLocation = page.getLocation();
				if (pageLocation != null) {
					articleIndex = pageLocation.getNumSection();
					spreadIndex = pageLocation.getNumSpread();
				}
			}
		}

		referenceBuilder.setLength(0);
		referenceBuilder.append(articleIndex).append("/").append(spreadIndex).append("/").append(pageIndex);
		return referenceBuilder.toString();
	}

	public String getCurrentPageReference() {
		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		// The pager indices are used as defaults, replaced by the page's own location when one
		// exists. The last part is the current sub-page, or 0 without a container.
		int articleIndex = getCurrentArticleIndex();
		int spreadIndex = getCurrentPageIndex();

		if (layoutContainer != null) {
			Page page = layoutContainer.getPage();
			if (page != null) {
				PagePositionLocation pageLocation = page.getLocation();
				if (pageLocation != null) {
					articleIndex = pageLocation.getNumSection();
					spreadIndex = pageLocation.getNumSpread();
				}
			}
		}

		referenceBuilder.setLength(0);
		referenceBuilder.append(articleIndex).append("/").append(spreadIndex).append("/");

		if (layoutContainer == null) {
			referenceBuilder.append(0);
		} else {
			referenceBuilder.append(layoutContainer.getCurrentPageIndexInSpread());
		}

		return referenceBuilder.toString();
	}

	/**
	 * get the current article index displayed
	 *
	 * @return the current article index
	 */
	@Override
	public int getCurrentArticleIndex() {
		// The outer pager's current page is the article index.
		return pager.getCurrentPage();
	}

	/**
	 * get the current page index displayed
	 *
	 * @return the current page index
	 */
	@Override
	public int getCurrentPageIndex() {
		Pager layoutPager = null;
		ArticlePagerPage layoutPagerPage =
				pager.getArticlePage(getCurrentArticleIndex());
		if (layoutPagerPage != null) {
			layoutPager = layoutPagerPage.getPager();
		}
		// Returns 0 while the current article page or its inner pager does not exist yet.
		return (layoutPager != null) ? layoutPager.getCurrentPage() : 0;
	}

	public Pager getPagerArticles() {
		return pager;
	}

	public void releaseResources() {
		// releaseResources and resumeReading are paired: release frees the pager and the static
		// stores and turns quiz autosave off; resume sets them up again for this document.
		pager.release();
		// Release static
		LEQuizz.disableAutoSave();
		ElementStorage.clear();
		AppStorage.release();
		QuickActionManager.release();
	}

	public void resumeReading() {
		// The storage path and quick actions are set up again before the pager resumes, since both
		// may have been released by releaseResources.
		AppStorage.getInstance(getContext()).setDocumentPath(getAVEDocument().getDocumentPath());
		QuickActionManager.init(this, getAVEDocument());
		pager.resume();
		LEQuizz.enableAutoSave();
		// The elements of the page shown hear that the reader is back (an image shows the photo taken for it).
		if (getCurrentLayoutContainer() != null) {
			for (LayoutElement layoutElement : getCurrentLayoutContainer().getLayoutElements()) {
				layoutElement.onActivityResume();
			}
		}
	}

	public void clearImageTiles() {
		TileCache.getInstance().clear();
	}

	public void destroy() {
		// Global listeners are told first, while the pager and the views still exist, and only
		// then is everything taken down.
		globalListener.onReaderViewDestroyed(this);

		pager.recycle();
		pager.recycle();
		// Pages at relative positions -1, 1 and 0 are recycled before the views are removed.
		pager.recyclePage(-1);
		pager.recyclePage(1);
		pager.recyclePage(0);
		pager.removeAllViews();
		removeAllViews();

		// Static stores are released first, then the executors, factories, caches and dispatcher.
		// After this the constructor's listener registrations no longer exist.
		releaseResources();

		ReaderExecutors.shutdown();
		LayoutElementFactory.release();
		GalleryController.release();
		BitmapCache.releaseInstance();
		PdfContainerNewLib.getExecutor().clear();
		PdfContainerNewLib.releaseInstance();
		DispatchListenersManager.releaseInstance();
		EventWellLayout.getInstance(getContext()).release();
		ReusedBitmapCache.releaseInstance();
		PreviewRenderingService.release();
		DocumentPage.release();
		LEBackgroundPDF.release();
		SearchDatabase.close();
	}

	public void onPause() {

	}

	@Override
	public void isAtIndex(Pager pager, int position, GestureEngine gestureEngine) {
		// The first arrival at an index marks the pager as ready. From then on, navigation may be
		// animated and onConfigurationChanged acts.
		if (!pagerReady) {
			pagerReady = true;
		}
		// Events turned off by a navigation are turned back on here, except while the
		// reading-motion navigator is still moving.
		if (!readingMotionNavigator.isNavigating()) {
			EventWellLayout.getInstance(activity).enableEvents();
		}

		// The reading-motion detector of each newly current container gets the stored detector
		// listener while guided navigation is active.
		if (document.getReaderSettings().isGuidedNavigationActivated()) {
			getCurrentLayoutContainer().getReadingMotionDetector().setListener(readingMotionDetectorListener);
		}

		super.isAtIndex(pager, position, gestureEngine);

		Page page = getCurrentLayoutContainer().getPageModel();
		// Preview rendering for the spread just reached is moved to the front of the queue unless
		// previews are skipped.
		if (page instanceof Spread && !document.getReaderSettings().isSkipPreviews()) {
			PreviewRenderingService.getInstance().prioritize(page);
		}
	}

	public void applyPendingPageNavigation() {
		int currentArticle = getCurrentArticleIndex();

		AnimationMultiple.AnimationMultipleListener animationMultipleListener = null;
		Point key = null;

		// Only the x part (the article) is matched against the current article. If several entries
		// match, the last one seen in HashMap order wins.
		for (Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> entry : pendingPages.entrySet()) {
			Point entryKey = entry.getKey();
			if (currentArticle == entryKey.x) {
				animationMultipleListener = entry.getValue();
				key = entryKey;
			}
		}

		if (key != null) {
			// The entry is removed before the scroll so it cannot be applied twice. key.y is the
			// sub-page and key.x the article.
			pendingPages.remove(key);
			scrollToPageInSpread(key.y, key.x, animationMultipleListener, animateNavigation);
		}
	}

	public boolean hasPendingPageForArticle(int articleIndex) {
		// Returns true as soon as any pending entry is for the given article. The sub-page is not
		// checked, and nothing is removed despite the variable's name.
		boolean remove = false;
		Iterator<Map.Entry<Point, AnimationMultiple.AnimationMultipleListener>> it = pendingPages.entrySet().iterator();
		while (it.hasNext() && !remove) {
			if (articleIndex == it.next().getKey().x) {
				remove = true;
			}
		}
		return remove;
	}

	public void applyPendingScene(LayoutContainer layoutContainer, int articleIndex) {
		// The scene is looked up by the given article, but the page checks use the current
		// container, so this expects that container to be the current one.
		if (scenesByArticle.containsKey(articleIndex)) {
			final String sceneId = scenesByArticle.get(articleIndex);
			Page page = getCurrentLayoutContainer().getPageModel();
			if (page instanceof Spread) {
				final Spread spread = (Spread) page;
				int currentPageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
				Constants.Rect pageRect = getCurrentLayoutContainer().getPageRect(currentPageIndexInSpread);
				Constants.Rect sceneRect = getAVEDocument().getSceneRect().get(sceneId);
				// If the current sub-page does not contain the scene, or in landscape without
				// keepCurrentScene, the container first scrolls to the other sub-page. Index size
				// − 1 − current maps 0 to 1 in a two-page spread. readingMotionEndListener then
				// applies the scene.
				if (!pageRect.isIntersect(sceneRect) || (!keepCurrentScene && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
					pendingArticleIndex = articleIndex;
					getCurrentLayoutContainer().scrollToPageInSpread(spread.getPages().size() - 1 - currentPageIndexInSpread, readingMotionEndListener, false);
				} else {
					// The scene is on the visible sub-page and is applied now. Its entry is
					// removed so it is not applied again.
					getReadingMotionNavigator().goToScene(sceneId, getAVEDocument().getSceneRect().get(sceneId));
					scenesByArticle.remove(articleIndex);
				}
			} else {
				// Single pages have no sub-page to choose, so the scene is applied at once.
				getReadingMotionNavigator().goToScene(sceneId,
						getAVEDocument().getSceneRect().get(
								sceneId));
				scenesByArticle.remove(articleIndex);
			}

		}
	}

	@Override
	public void onPageSelected(PagerLayout pagerLayout, int position,
							   GestureEngine gestureEngine) {
		// Selecting a page frees rotation within the current orientation and closes any popup left
		// from the previous page.
		updateOrientation();
		dismissPopup();

	}

	@Override
	public void onPageDeselected(PagerLayout pagerLayout, int position,
								 GestureEngine gestureEngine) {
		// Unlock orientation
		unlockOrientation();
	}

	public void updateOrientation() {
		// While no lock is held, the current orientation is turned into the wrapper's landscape or
		// portrait sensor setting. Any other configuration value gives
		// SCREEN_ORIENTATION_UNSPECIFIED.
		if (!orientationLocked) {
			if (getResources().getConfiguration().orientation == Configuration
					.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
			} else if (getResources().getConfiguration().orientation == Configuration
					.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}

	public void lockOrientation() {
		// Fixes the current orientation. The flag stops updateOrientation and unlockOrientation
		// from overriding it until releaseOrientationLock clears it.
		orientationLocked = true;

		if (getResources().getConfiguration().orientation == Configuration
				.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (getResources().getConfiguration().orientation == Configuration
				.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	public void unlockOrientation() {
		// Restores the document's own orientation setting, but only when no lock is held.
		if (!orientationLocked) {
			ReaderUtils.applyOrientation(activity, getAVEDocument());
		}
	}

	public void playAnimation(Constants.Rect zoomedRect, double duration) {
		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		// This view becomes the animation listener, so onAnimationMultipleEnded turns events back
		// on and re-snaps the pager when the zoom ends.
		layoutContainer.getAnimationsManager().setAnimationMultipleListener(this);
		layoutContainer.getAnimationsManager().animateToRect(zoomedRect, duration);
	}

	@Override
	public void onAnimationMultipleStarted(Object arg0) {
	}

	@Override
	public void onAnimationMultipleChanged(Object arg0, float[] arg1) {
	}

	@Override
	public void onAnimationMultipleEnded(Object animator) {
		// remove the listener
		AnimationTarget page = (AnimationTarget) animator;
		page.setAnimationMultipleListener((AnimationMultiple.AnimationMultipleListener) null);
		EventWellLayout.getInstance(activity).enableEvents();

		// in case of horizontal pager, correctly set it at the end of the slice
		// effect
		if (!pager.isVertical()) {
			pager.setScrollEnabled(true);
			pager.snapToCurrentPage();
			pager.dispatchCurrentPage();
		}
	}

	public void goToIndexEntry(PagerIndexListener pagerIndexListener, String pageIndex) {
		// The pager's index listener is replaced by the caller's and its scrolling is turned off
		// before the animated scroll to the article.
		int articleIndex = findArticleIndex(pageIndex);
		pager.setPagerIndexListener(pagerIndexListener);
		pager.setScrollEnabled(false);
		pager.scrollToArticle(articleIndex, true);
	}

	public int findArticleIndex(String index) {
		// Searches every page of every article in the layout best suited to the activity for a
		// page whose index equals the text. The last matching article wins, and no match gives 0.
		// Example: a match in articles 2 and 5 returns 5.
		int articleIndex = 0;

		LayoutDescription layoutDescription = document.getBestLayout(activity);
		int articleNumber = 0;
		for (final Article article : document.getArticles()) {
			for (final Page page : article.getLayout(layoutDescription).getPages()) {
				if (page.getIndex().equals(index)) {
					articleIndex = articleNumber;
				}
			}
			articleNumber++;
		}

		return articleIndex;
	}

	@Override
	public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<?
			extends LayoutElementDescription>> layoutElements) {
		// Actions are bound to the elements as soon as they are created, before they finish
		// loading.
		addLayoutElements((List) layoutElements);

		// A sub-page stored for this container's article is applied now and the wait flag is
		// cleared. applyPendingPageNavigation itself matches against the current article.
		if (waitingForPageLoad && hasPendingPageForArticle(layoutContainer.getPageModel()
				.getArticleIndex())) {
			applyPendingPageNavigation();
			waitingForPageLoad = false;
		}
	}

	@Override
	public void onFinishedLELoading(final LayoutContainer layoutContainer,
									List<LayoutElement<?
			extends LayoutElementDescription>> layoutElements) {
		// Global media and sub-layout listeners are attached to every loaded element, whether or
		// not its page is the current one.
		for (LayoutElement<?
				extends LayoutElementDescription> layoutElement : layoutElements) {
			layoutElement.accept(mediaEventListener);
			layoutElement.accept(subLayoutEventListener);
		}

		// Orientation is released after loading unless the pager switches articles by swiping or
		// reading-motion navigation is running.
		if (pager.getSwitchPageEventType() != AVEDocument.NavigationModeType.SWIPE && !readingMotionNavigator.isNavigating()) {
			unlockOrientation();
		}

		// Markers, anchors and page-load listeners only concern the current article and page.
		// Neighbouring pages loading in the background skip this block.
		if (layoutContainer.getPageModel().getArticleIndex() == getCurrentArticleIndex()
					&& layoutContainer.getPageModel().getIndexInArticle() == getCurrentPageIndex()) {

			if (awaitingAnchor) {
				awaitingAnchor = false; // Anchor accomplished
			}

			runPendingMarker();

			// While an animation frame is still playing, the notification is deferred by setting
			// pendingNotify, and the frame's listener sends it at the end. After the frame has
			// finished, it is sent now and the listener is dropped.
			if (animationListener != null) {
				if (!animationListener.pageFinished) {
					animationListener.pendingNotify = true;
				} else {
					notifyPageLoaded(layoutContainer);
					animationListener = null;
				}
			} else {
				notifyPageLoaded(layoutContainer);
			}
		}


		// Runs for a pending scene flag or a scene stored for this container's article, then
		// clears the flag.
		if (pendingSceneNavigation || scenesByArticle.containsKey(layoutContainer.getPageModel().getArticleIndex())) {
			applyPendingScene(layoutContainer, layoutContainer.getPageModel().getArticleIndex());
			pendingSceneNavigation = false;
		}

		// Every load ends the fade-out cycle, for the current page or not.
		restoreVisibility();

	}

	public void addLayoutElements(List<LayoutElement<?>> layoutElements) {
		Iterator<LayoutElement<?>> it = layoutElements.iterator();
		while (it.hasNext()) {
			LayoutElement<?> layoutElement = it.next();
			addLayoutElement(layoutElement);
		}
	}

	public void addLayoutElement(LayoutElement<?> layoutElement) {
		// Each element's actions are bound to the shared action controller, so taps on elements
		// call back into this view through it.
		ReaderUtils.bindActions(layoutElement, aveActionController);
	}

	private void notifyPageLoaded(LayoutContainer layoutContainer) {
		// Page-specific listeners for the current article and page, with negative pages clamped to
		// 0, are taken out of the map and called once. The global list is called after them and
		// kept.
		if (pageLoadListeners != null && pageLoadListeners.size() > 0) {
			List<PageLoadListener> pendingPageListeners = takePendingPageListeners();
			if (pendingPageListeners != null) {
				for (PageLoadListener pageLoadListener : pendingPageListeners) {
					pageLoadListener.currentPageLoaded(layoutContainer, getCurrentArticleIndex());
				}
			}

			// The global list is iterated over a copy, so a listener can remove itself during the
			// call.
			List<PageLoadListener> globalPageLoadListeners = pageLoadListeners.get(new Point(-1,
					-1));
			if (globalPageLoadListeners != null) {
				// A copy, as a listener may remove itself (the search's highlight does).
				for (PageLoadListener pageLoadListener : new ArrayList<PageLoadListener>(globalPageLoadListeners)) {
					pageLoadListener.currentPageLoaded(layoutContainer, getCurrentArticleIndex());
				}
			}
		}
	}

	public void setPagerLocked(boolean pagerLocked) {
		pager.setLocked(pagerLocked);
	}

	public boolean isAnimating() {
		// Needs a current container; before the pager is ready this throws.
		return getCurrentLayoutContainer().getAnimationsManager().isAnimating();
	}

	public void refreshCurrentPage() {
		// The indices are read before pager.reset, which may clear them. The page is then reopened
		// at the same spread and sub-page without animation.
		int currentArticleIndex = getCurrentArticleIndex();
		int currentPageIndex = getCurrentPageIndex();
		int currentPageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
		pager.reset();
		goToSpreadPageInArticle(currentArticleIndex, currentPageIndex, currentPageIndexInSpread,
				null, false);
	}

	public void resetAnimations() {
		LayoutContainer layoutContainer = getCurrentLayoutContainer();
		layoutContainer.resetAnimations();
	}

	public void setBottomOffset(int offset) {
		getCurrentLayoutContainer().setBottomOffset(offset);
	}

	public void openWebAction(View view, final AveActionGoToWeb aveActionGoToWeb) {
		// After the shared handling, global listeners hear about web actions opened inside the
		// app. Only non-external, non-mailto links coming from a layout element are reported.
		ReaderUtils.handleWebAction(activity, aveActionGoToWeb);

		String url = aveActionGoToWeb.getUrl();
		if (!aveActionGoToWeb.isExternMode()
				&& !MailTo.isMailTo(url) && view instanceof LayoutElement) {
			globalListener.onWebOpened((LayoutElement<?>) view, aveActionGoToWeb);
		}
	}

	public void openWebLink(AveActionGoToWeb aveActionGoToWeb) {
		ReaderUtils.openWebLink(activity, aveActionGoToWeb);
	}

	@Override
	public void dialogCancelled(Object param) {
		// param must not be null, since equals is called on it.
		if (param.equals(ERROR_DIALOG_TAG)) {
			activity.finish();
		}
	}

	@Override
	public void dialogResponse(boolean value, Object param) {
		// The error dialog finishes the activity for either answer. A web action passed as the
		// parameter is opened only on a positive answer.
		if (param.equals(ERROR_DIALOG_TAG)) {
			activity.finish();
		} else {
			if (param instanceof AveActionGoToWeb) {
				if (value) {
					openWebLink((AveActionGoToWeb) param);
				}
			}
		}
	}

	protected void showPopupAction(View view, AveActionShowPopup aveActionShowPopup) {
		// Popup type 0 opens only when no popup is showing. Any other type always opens a new
		// popup, which replaces the stored reference.
		if (aveActionShowPopup.getPopupType() != 0 || popupView == null || !popupView
				.isShowing()) {
			popupView = ReaderUtils.showPopup(activity, view, aveActionShowPopup, getAVEDocument(),
					aveActionController, getCurrentLayoutContainer().getPageModel().getSize());
		}
	}

	private void dismissPopup() {
		if (popupView != null && popupView.isShowing()) {
			popupView.dismiss();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Reading-motion navigation is stopped before the configuration is applied, and only once
		// the pager is ready.
		if (pagerReady) readingMotionNavigator.stop();

		super.onConfigurationChanged(newConfig);

		if (pagerReady) {
			// After the change, the current container prepares for the new size and is hidden. Any
			// open popup is closed because its anchor position no longer holds.
			getCurrentLayoutContainer().prepareConfigurationChange();

			getCurrentLayoutContainer().setVisibility(View.GONE);

			dismissPopup();
		}
	}

	// ///////////////////////////////////////////////////////////////
	// Activity Result Overrides
	// ///////////////////////////////////////////////////////////////

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handled request code turns the result extras into an action performed by the
		// controller with a null view. The video branch restores position and play state with
		// fullscreen turned off. The collection branch restores the shown index. The map branch
		// restores the camera.
		if (requestCode == 5113) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				LEVideoDescription videoDescription = (LEVideoDescription) data.getSerializableExtra("ExtraDescription");
				int position = data.getExtras().getInt("resultPosition");
				boolean isPlaying = data.getExtras().getBoolean("resultIsPlaying");

				if (videoDescription != null) {
					AveActionMediaGoTo aveActionGoTo = new AveActionMediaGoTo();
					aveActionGoTo.setContentId(videoDescription.getID());
					aveActionGoTo.setTargetPosition(position);
					aveActionGoTo.setPlaying(isPlaying);
					aveActionGoTo.setAllowedFullScreen(false);
					getAveActionController().performAction(null, aveActionGoTo);
				}
			}
		} else if (requestCode == 4900) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				LEImageCollectionDescription imageCollectionDescription = (LEImageCollectionDescription) data.getSerializableExtra("ExtraDescription");
				int position = data.getIntExtra("ExtraDiaporamaIndex", 0);

				if (imageCollectionDescription != null) {
					AveActionChangeContentIndex aveActionGoTo = new AveActionChangeContentIndex();
					aveActionGoTo.setContentId(imageCollectionDescription.getID());
					aveActionGoTo.setIndex(position);
					getAveActionController().performAction(null, aveActionGoTo);
				}
			}
		} else if (requestCode == 6000) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				LEMapDescription mapDescription = (LEMapDescription) data.getSerializableExtra("ExtraDescription");
				CameraPosition2 cameraPosition2 = (CameraPosition2) data.getSerializableExtra("ExtraCameraPosition");

				// The camera extra is read without a null check, so a map result must carry both
				// extras.
				if (mapDescription != null) {
					AveActionMapGoToLocation aveActionGoTo = new AveActionMapGoToLocation();
					aveActionGoTo.setContentId(mapDescription.getID());
					aveActionGoTo.setLatitude(cameraPosition2.getLatitude());
					aveActionGoTo.setLongitude(cameraPosition2.getLongitude());
					aveActionGoTo.setZoom(cameraPosition2.getZoom());
					aveActionGoTo.setMapType(cameraPosition2.getMapType());
					getAveActionController().performAction(null, aveActionGoTo);
				}
			}
		} else if (requestCode == 1) {
			// The result carries a complete action, which is performed with this view as the
			// source.
			if (resultCode == Activity.RESULT_OK && data != null) {
				AveActionDescription aveActionGoTo = (AveActionDescription) data.getSerializableExtra("EXTRA_RESULT_AVEACTION");
				aveActionController.performAction(this, aveActionGoTo);
			}
		}
	}

	public boolean isActivityResultHandled(int requestCode) {
		boolean result = false;

		// Returns true for exactly the four request codes that handleActivityResult acts on.
		if ((requestCode == 5113) || requestCode == 4900 || requestCode == 6000) {
			result = true;
		} else if (requestCode == 1) {
			result = true;
		}

		return result;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Each settings change is pushed to the helper, under the same settings-menu condition as
		// the constructor.
		if (hasSettingsMenu()) {
			this.settingsHelper.updateSettings(this.document.getReaderSettings());
		}
	}

	protected void setupDiskCache() {
		if (this.document != null) {
			// The cache folder is ".cache" inside the document folder. mkdir creates only that
			// last level, so the document folder must exist.
			String pathCache = this.document.getDocumentPath() + File.separator + ".cache";
			File cacheDirectory = new File(pathCache);

			if (!cacheDirectory.exists()) {
				cacheDirectory.mkdir();
			}

			// The disk cache limit is 1024 × 1024 × 50 = 52,428,800 bytes.
			BitmapCache.getInstance(this.activity).initDiskCache(pathCache, "issueCache", 1024 * 1024
					* 50);
		}
	}

	@Override
	public void onAnimationMultipleStopped(Object arg0) {
	}

	public EventWellLayout getEventWellLayout() {
		return eventWellLayout;
	}

	/**
	 * Set when goToAnchor navigates to a page that is already loaded, and cleared when the current
	 * page finishes loading.
	 */
	private boolean awaitingAnchor;
	/**
	 * True between storing a pending sub-page and onFinishedLECreated applying it. It is
	 * package-visible so the animation listener can set it.
	 */
	boolean waitingForPageLoad;
	private boolean animateNavigation;

	public void goToAnchor(String anchorName, boolean animated) {
		AVEDocument aveDocument = getAVEDocument();
		Anchor anchor = aveDocument.getAnchor(anchorName);
		if (anchor != null) {
			int articleIndex = anchor.getArticleIndex();
			int pageIndex = anchor.getPageIndexInArticle();

			AveActionGoToMarker aveActionGoToMarker = null;

			// Only sub-layout marker anchors produce a marker. It fires once the target page has
			// finished loading, with the anchor's element as content and the anchor's name as
			// marker id.
			if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {

				aveActionGoToMarker = new AveActionGoToMarker();
				aveActionGoToMarker.setTriggerType(AveActionDescription.TriggerType
						.FinishedGoToArticlePage);
				aveActionGoToMarker.setContentId(anchor.getLayoutElementID());
				aveActionGoToMarker.setMarkerId(anchor.getName());
			}

			if (aveActionGoToMarker != null) {
				// Registered before navigating, so runPendingMarker can find it on load. The
				// anchor's page index is clamped to 0 in the key.
				registerMarker(articleIndex, pageIndex, aveActionGoToMarker);
			}

			// Already on the anchor's page, so the marker runs now. Otherwise navigation is always
			// animated, whatever the animated argument says.
			if (articleIndex == getCurrentArticleIndex() && pageIndex == getCurrentPageIndex()) {
				runPendingMarker();
			} else if (pager.getArticlePage(articleIndex) != null && pager.getArticlePage(articleIndex).getLayoutContainer
					()
					.isLoaded()) {
				goToArticlePageAnimated(articleIndex, pageIndex, true);
				awaitingAnchor = true;
			} else {
				goToArticlePageAnimated(articleIndex, pageIndex, true);
			}
		}
	}

	public void registerMarker(int articleIndex, int pageIndex, AveActionGoToMarker aveActionGoToMarker) {
		int key = pageIndex;
		// Negative page indices such as -1, meaning the start of an article, are stored under page
		// 0. runPendingMarker clamps the current page the same way.
		if (key < 0) {
			key = 0;
		}
		markers.put(new Point(articleIndex, key), aveActionGoToMarker);
	}

	private void runPendingMarker() {
		AveActionGoToMarker aveActionGoToMarker = null;

		int currentArticleIndex = getCurrentArticleIndex();

		int currentPageIndex = getCurrentPageIndex();

		Point key = null;
		int pageIndexKey = currentPageIndex;

		if (pageIndexKey < 0) {
			pageIndexKey = 0;
		}

		// Finds the marker for the current article and page, with the page clamped to 0 when
		// negative.
		for (Map.Entry<Point, AveActionGoToMarker> entry : markers.entrySet()) {
			Point entryKey = entry.getKey();
			if (currentArticleIndex == entryKey.x && pageIndexKey == entryKey.y) {
				aveActionGoToMarker = entry.getValue();
				key = entryKey;
			}
		}

		// The entry is removed before the marker runs, so a navigation started by the marker
		// cannot run it again.
		if (key != null && aveActionGoToMarker != null) {
			markers.remove(key);
			executeMarker(this, aveActionGoToMarker);
		}
	}

	private List<PageLoadListener> takePendingPageListeners() {
		// The one-shot list for the current article and page, with the page clamped to 0, is
		// removed and returned; null when none was registered.
		int currentPageIndex = getCurrentPageIndex();
		int pageIndex = currentPageIndex;
		if (pageIndex < 0) {
			pageIndex = 0;
		}

		Point key = new Point(getCurrentArticleIndex(), pageIndex);

		List<PageLoadListener> pageListeners = pageLoadListeners.get(key);
		if (pageListeners != null) {
			pageLoadListeners.remove(key);
		}

		return pageListeners;
	}

	public void executeMarker(View view, AveActionGoToMarker aveActionGoToMarker) {
		// When the shared handler does not handle the marker, the reader moves without animation
		// to the scene that contains the marker's anchor element. An anchor must exist for the
		// marker id, or this throws.
		boolean gestureHandled = ReaderUtils.handleMarker(aveActionController, view, getAVEDocument(), aveActionGoToMarker);
		if (!gestureHandled) {
			String markerId = aveActionGoToMarker.getMarkerId();
			Anchor anchor = getAVEDocument().getAnchors().get(markerId);
			String axaSceneId = getAVEDocument().getSceneIdOfLayoutElement(anchor
					.getLayoutElementID());
			goToScene(axaSceneId, false, false);
		}
	}

	public void addPageLoadListener(String anchorId, PageLoadListener pageLoadListener) {
		// The anchor id is looked up as a page index text through findArticleIndex. The listener
		// is keyed to that article's page 0, so it fires only when page 0 of that article loads as
		// the current page.
		int articleIndex = findArticleIndex(anchorId);

		Point key = new Point(articleIndex, 0);
		List<PageLoadListener> listeners = pageLoadListeners.get(key);
		if (listeners != null) {
			listeners.add(pageLoadListener);
		} else {
			ArrayList<PageLoadListener> listenersArrayList = new ArrayList<PageLoadListener>();
			listenersArrayList.add(pageLoadListener);
			pageLoadListeners.put(key, listenersArrayList);
		}
	}

	public void addGlobalPageLoadListener(PageLoadListener pageLoadListener) {
		// Global listeners stay registered across loads until removePageLoadListener drops them.
		Point key = new Point(-1, -1);
		List<PageLoadListener> listeners = pageLoadListeners.get(key);
		if (listeners != null) {
			listeners.add(pageLoadListener);
		} else {
			ArrayList<PageLoadListener> listenersArrayList = new ArrayList<PageLoadListener>();
			listenersArrayList.add(pageLoadListener);
			pageLoadListeners.put(key, listenersArrayList);
		}
	}

	public void removePageLoadListener(PageLoadListener pageLoadListener) {
		List<PageLoadListener> listeners = pageLoadListeners.get(new Point(-1, -1));
		if (listeners != null) {
			listeners.remove(pageLoadListener);
		}
	}

	public static void setProgressBarFactory(OverlayFactory progressBarFactory) {
		// Static, so it applies to the layout pager pages of every reader.
		LayoutPagerPage.setOverlayFactory(progressBarFactory);
	}

	public int[] goToLocation(ReaderLocation location) {
		return goToLocation(location, false);
	}

	public int[] goToLocation(ReaderLocation location, boolean animate) {
		int[] result = null;

		ReaderLocation targetLocation = location;
		// The location is first mapped by the document's section list when it has one. The
		// returned array is [article, page or spread, total pages in the article], or null when
		// nothing matched.
		if (getAVEDocument().getSectionList() != null) {
			targetLocation = getAVEDocument().getSectionList().mapGoToLocation(targetLocation);
		}

		if (targetLocation instanceof AnchorLocation) {
			AnchorLocation anchorLocation = (AnchorLocation) targetLocation;
			AVEDocument aveDocument = getAVEDocument();
			Anchor anchor = aveDocument.getAnchor(anchorLocation.getAnchorName());
			if (anchor != null) {
				// The result is computed from the anchor right away, even though the page may
				// still be loading.
				goToAnchor(anchorLocation.getAnchorName(), animate);

				int articleIndex = anchor.getArticleIndex();
				result = new int[]{
						articleIndex,
						anchor.getPageIndexInArticle(),
						aveDocument.getArticle(articleIndex).getNbrTotalPages()
				};
			}
		} else if (targetLocation instanceof PagePositionLocation) {
			PagePositionLocation pageLocation = (PagePositionLocation) targetLocation;
			AVEDocument aveDocument = getAVEDocument();
			int articleIndex = pageLocation.getNumSection();
			int pageIndex = pageLocation.getNumPage();
			// Only an article index past the end is reset to 0. Example: article 9 in a
			// five-article document opens article 0.
			if (articleIndex >= getAVEDocument().getArticles().size()) {
				articleIndex = 0;
			}
			int pageCount = aveDocument.getArticle(articleIndex).getNbrTotalPages();

			// The location's spread becomes the page in the article and its page becomes the
			// sub-page inside the spread.
			goToSpreadPageInArticle(articleIndex, pageLocation.getNumSpread(), pageIndex, null, animate);

			result = new int[]{articleIndex, pageLocation.getNumSpread(), pageCount};
		} else if (targetLocation instanceof SceneLocation) {
			SceneLocation sceneLocation = (SceneLocation) targetLocation;
			Spread spread = (Spread) getAVEDocument().getScenes().get(sceneLocation.getSceneId());
			if (spread != null) {
				// The animate flag is also passed as fadeOnQuizzSolution, so an animated scene
				// location keeps the current scene behaviour.
				goToScene(sceneLocation.getSceneId(), animate, animate);
				AVEDocument aveDocument = getAVEDocument();

				int articleIndex = spread.getArticleIndex();
				result = new int[]{
						articleIndex,
						spread.getIndexInArticle(),
						aveDocument.getArticle(articleIndex).getNbrTotalPages()
				};
			}
		} else if (targetLocation instanceof ElementLocation) {
			ElementLocation elementLocation = (ElementLocation) targetLocation;
			String targetSceneId = getAVEDocument().getSceneIdOfLayoutElement(elementLocation.getElementID());
			Spread spread = (Spread) getAVEDocument().getScenes().get(targetSceneId);
			Point articleAndPage = getAVEDocument().getLayoutElementByPage().get(elementLocation.getElementID());

			// An element in a scene goes through its scene. Otherwise its recorded article and
			// page are used, and the total-pages slot is 0.
			if (spread != null) {
				goToScene(targetSceneId, animate, animate);
				AVEDocument aveDocument = getAVEDocument();

				int articleIndex = spread.getArticleIndex();
				result = new int[]{
						articleIndex,
						spread.getIndexInArticle(),
						aveDocument.getArticle(articleIndex).getNbrTotalPages()
				};
			} else if(articleAndPage != null) {
				goToLayoutElement(elementLocation.getElementID(),animate);
				result = new int[]{
						articleAndPage.x,
						articleAndPage.y,
						0
				};
			}
		}
		return result;
	}

	public void goToLayoutElement(String layoutElementId, boolean animate) {
		Point articleAndPage = getAVEDocument().getLayoutElementByPage().get(layoutElementId);

		// The element's recorded article and page are preferred. Without them the element's scene
		// is used, with fadeOnQuizzSolution false.
		if (articleAndPage != null) {
			goToArticlePage(articleAndPage.x,articleAndPage.y);
		} else {
			String targetSceneId = getAVEDocument().getSceneIdOfLayoutElement(layoutElementId);
			goToScene(targetSceneId, false, animate);
		}
	}

	public void setPreviewsResolution(Point dimension) {
	}

	@Override
	public void requestOrientationLock() {
		// These two callbacks let other components hold and release the orientation lock. Release
		// clears the flag first so unlockOrientation can apply the document's orientation.
		lockOrientation();
	}

	@Override
	public void releaseOrientationLock() {
		orientationLocked = false;
		unlockOrientation();
	}

	/**
	 * Used by applyPendingScene after scrolling to the other sub-page. It detaches itself from the
	 * target, then applies the scene for pendingArticleIndex 350 ms later and removes it.
	 */
	AnimationMultiple.AnimationMultipleListener readingMotionEndListener = new AnimationMultiple
			.AnimationMultipleListener() {
		@Override
		public void onAnimationMultipleStopped(Object o) {

		}

		@Override
		public void onAnimationMultipleStarted(Object o) {

		}

		@Override
		public void onAnimationMultipleEnded(Object o) {
			((AnimationTarget) o).setAnimationMultipleListener((AnimationMultiple.AnimationMultipleListener) null);

			Runnable r = new Runnable() {
				@Override
				public void run() {
					// pendingArticleIndex is read when the runnable runs, so a later
					// applyPendingScene within the 350 ms changes which scene is applied.
					String sceneId = scenesByArticle.get(pendingArticleIndex);
					getReadingMotionNavigator().goToScene(sceneId,
							getAVEDocument().getSceneRect().get
									(sceneId));
					scenesByArticle.remove(pendingArticleIndex);
				}
			};

			handler.postDelayed(r, 350);
		}

		@Override
		public void onAnimationMultipleChanged(Object o, float[] floats) {

		}
	};

	public void animateBitmapZoom(Bitmap bitmap, Rect startArea, Rect endArea, final int transition, int duration, final Runnable endAction) {
		// Does nothing unless this view is inside a ViewGroup.
		if (!(getParent() instanceof ViewGroup)) {
			return;
		}
		updateOrientation();
		updateOrientation();

		// Translation is the difference of the top-left corners, and scale is the ratio of sizes.
		// Example: start (100,200)-(300,350), 200×150, and end (0,0)-(800,600) give tx = -100, ty
		// = -200 and ix = iy = 4.
		float tx = endArea.left - startArea.left;
		float ty = endArea.top - startArea.top;

		float ix = (float) endArea.width() / (float) startArea.width();
		float iy = (float) endArea.height() / (float) startArea.height();


		// The overlay image is placed at the start area through FrameLayout margins. The scale
		// animation pivots at the top-left by default, so scale plus translation land exactly on
		// the end area.
		final ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(startArea.width(), startArea.height()));
		((FrameLayout.LayoutParams) imageView.getLayoutParams()).setMargins(startArea.left, startArea.top, 0, 0);
		imageView.setImageBitmap(bitmap);
		imageView.bringToFront();
		addView(imageView);

		ScaleAnimation scaleAnimation = new ScaleAnimation(1, ix, 1, iy);
		// transition is the animation length in ms. duration, used below, is the extra time the
		// overlay stays after the animation ends.
		scaleAnimation.setDuration(transition);
		scaleAnimation.setInterpolator(new LinearInterpolator());

		TranslateAnimation translateAnimation = new TranslateAnimation(0, tx, 0, ty);
		translateAnimation.setDuration(transition);
		translateAnimation.setInterpolator(new LinearInterpolator());


		final AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		// The final frame is kept until the overlay is removed, so the image does not jump back to
		// the start area in between.
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(true);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// endAction runs as soon as the animation ends. The overlay is removed, events are
				// turned back on and the orientation lock is released only after the extra delay.
				if (animation == animationSet) {
					endAction.run();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							imageView.clearAnimation();
							removeView(imageView);
							EventWellLayout.getInstance(getContext()).enableEvents();
							orientationLocked = false;
							unlockOrientation();
							orientationLocked = false;
							unlockOrientation();
						}
					}, duration);
				}
			}
		});
		imageView.startAnimation(animationSet);
		// Touch events are off while the zoom plays.
		EventWellLayout.getInstance(getContext()).disableEvents();
	}

	public void animateElementToFullscreen(final LayoutElement<?> layoutElement, final Intent fullscreenActivity, final int previewSize, final int transitionDuration) {
		if (!(getParent() instanceof ViewGroup)) {
			return;
		}

		// A snapshot that fails with OutOfMemoryError is logged and leaves bitmap null. The null
		// check below then ends the method with nothing hidden or animated.
		Bitmap bitmap = null;
		try {
			bitmap = layoutElement.getSelfBitmap(com.github.jiboo.dwiinaar.bitmapmanager.a_2.b().a(layoutElement.getWidth(), layoutElement.getHeight(), Bitmap.Config.ARGB_8888), previewSize);
		}
		catch (OutOfMemoryError error) {
			Log.e("ReaderView", "Error with animateToFullscreen.");
			error.printStackTrace();
		}

		if (bitmap == null) {
			return;
		}

		// Uses the smaller of the two screen-to-element ratios so the element fits the screen.
		// Example: a 400×300 element on a 1080×1920 screen gives 2.7 and 6.4, so 2.7, and a
		// 1080×810 target.
		float scale = (float) getContext().getResources().getDisplayMetrics().widthPixels / (float) layoutElement.getWidth();
		float scaleY = (float) getContext().getResources().getDisplayMetrics().heightPixels / (float) layoutElement.getHeight();
		if (!(scale < scaleY)) {
			scale = scaleY;
		}

		int[] screenLocation = new int[2];
		layoutElement.getLocationOnScreen(screenLocation);
		// The element is hidden while its overlay copy animates, and shown again only after the
		// closing zoom.
		layoutElement.setVisibility(View.GONE);

		final Rect source = new Rect(screenLocation[0], screenLocation[1], screenLocation[0] + layoutElement.getWidth(), screenLocation[1] + layoutElement.getHeight());
		Rect destination = new Rect(0, 0, getWidth(), getHeight());
		final Rect gravity = new Rect();
		// The scaled size is centred inside this view's bounds, which gives the rectangle the zoom
		// ends in.
		Gravity.apply(Gravity.CENTER, (int) Math.floor((float) layoutElement.getWidth() * scale), (int) Math.floor(scale * (float) layoutElement.getHeight()), destination, gravity);

		// The fullscreen activity starts when the zoom ends, and the overlay stays 750 ms longer
		// to cover the activity's opening.
		animateBitmapZoom(bitmap, source, gravity, transitionDuration, 750, new Runnable() {
			@Override
			public void run() {
				getContext().startActivity(fullscreenActivity);
			}
		});

		final Bitmap finalBitmap = bitmap;
		// A one-shot listener for the fullscreen close. It restores any returned state,
		// unregisters itself and plays the reverse zoom from the centred area back to the
		// element's place.
		DispatchListenersManager.getInstance().addListener(FullscreenLEActivity.OnFullscreenClosedListener.class, new FullscreenLEActivity.OnFullscreenClosedListener() {
			@Override
			public void onFullscreenClosed(LayoutElementState state) {
				if (state != null) {
					layoutElement.restoreInstanceState(state);
				}

				DispatchListenersManager.getInstance().removeListener(FullscreenLEActivity.OnFullscreenClosedListener.class, this);

				// The reverse zoom reuses the first snapshot bitmap for the element's new image,
				// and with delay 0 the overlay goes as soon as the element is visible again.
				animateBitmapZoom(layoutElement.getSelfBitmap(finalBitmap, previewSize), gravity, source, transitionDuration, 0, new Runnable() {

					@Override
					public void run() {
						layoutElement.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	public void openFullscreenElement(LayoutElement<?> layoutElement) {
		Intent fullscreenActivity = new Intent(getContext(), FullscreenLEActivity.class);
		// The element's current state is saved into its description. The intent carries that
		// description, which uses no transition animation, so the zoom is the only transition.
		fullscreenActivity.putExtra("leDescription", layoutElement
				.getLayoutElementDescription());
		fullscreenActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		layoutElement.getLayoutElementDescription().injectState(layoutElement.saveInstanceState());

		// Uses a 512 preview size and a 250 ms zoom.
		animateElementToFullscreen(layoutElement, fullscreenActivity, 512, 250);
	}

	private void notifyFullscreenStart() {
		// Dispatches onLEStartFullscreen to every registered FullscreenStartListener before either
		// fullscreen path starts its zoom.
		DispatchListenersManager.getInstance().perform(new DispatchEvent(FullscreenStartListener.class) {
			@Override
			public void dispatch(Object listener) {
				dispatchTo((FullscreenStartListener) listener);
			}

			public void dispatchTo(FullscreenStartListener listener) {
				listener.onLEStartFullscreen();
			}
		});
	}

	@Override
	public void onAnimatedFullscreenRequested(LayoutElement<?> layoutElement, Intent intent, int previewSize, int transitionDuration) {
		notifyFullscreenStart();
		animateElementToFullscreen(layoutElement, intent, previewSize, transitionDuration);
	}

	@Override
	public void onFullscreenRequested(LayoutElement<?> layoutElement) {
		notifyFullscreenStart();
		openFullscreenElement(layoutElement);	}

	@Override
	public void onClippedImageReady(final Rect rect, final String layoutElementID, final Bitmap bitmap, final Runnable back) {
		// The element is looked up by id among the current page's elements. Its on-screen
		// rectangle is where the clipped image zooms to.
		final LayoutElement layoutElement = ReaderUtils.findLayoutElement(layoutElementID, getCurrentLayoutContainer().getLayoutElements());
		int[] location = new int[2];
		layoutElement.getLocationOnScreen(location);
		Rect targetRect = new Rect(location[0], location[1], location[0] + layoutElement.getWidth(), location[1] + layoutElement.getHeight());
		Runnable endRunnable = new Runnable() {
			@Override
			public void run() {
				if (back != null) back.run();
				if (layoutElement instanceof LEImage) {
					((LEImage) layoutElement).setImageBitmap(bitmap);
				}
			}
		};
		// The clip zooms over 1000 ms. At the end, back runs and an image element shows the
		// clipped bitmap, and the overlay is removed 1000 ms later.
		animateBitmapZoom(bitmap, rect, targetRect, 1000, 1000, endRunnable);

	}

	@Override
	protected void onArticlePageChanged(int articleIndex, int pageIndex, boolean direction, ReaderViewAbs.PageChangeCallback callback) {
		super.onArticlePageChanged(articleIndex, pageIndex, direction, callback);
		// Global listeners hear about the change before the location is updated.
		globalListener.onPageChanged(getCurrentLayoutContainer(), articleIndex, pageIndex);

		// Page location

		currentLocation.setNumSection(articleIndex);
		// Section is the article and spread is the page index. numPage depends on how many
		// sub-pages are visible.
		currentLocation.setNumSpread(pageIndex);

		Page page = getCurrentLayoutContainer().getPageModel();
		boolean isSpread = page instanceof Spread;

		// Portrait mode override

		if (getResources().getConfiguration().orientation == Configuration
					.ORIENTATION_PORTRAIT || !isSpread) {
			// Portrait or a single page shows one sub-page, so one location with the current
			// sub-page is dispatched.
			currentLocation.setNumPage(getCurrentLayoutContainer().getCurrentPageIndexInSpread());
			dispatchLocationChanged(currentLocation);
		} else {
			// A landscape spread shows all sub-pages, so a location is dispatched for each, and
			// listeners see every visible page. Example: a two-page spread dispatches numPage 0
			// and then 1, and numPage is then set back to the current sub-page without a dispatch.
			for (int i = 0, spreadSize = ((Spread) page).getPages().size(); i < spreadSize; i++) {
				currentLocation.setNumPage(i);
				dispatchLocationChanged(currentLocation);
			}

			// Keep numpage on the location we were on
			currentLocation.setNumPage(getCurrentLayoutContainer().getCurrentPageIndexInSpread());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onCurrentPageDisplayed(LayoutContainer layoutContainer) {
		// The display event is sent only when the "article/spread/sub-page" reference differs from
		// the last one, so repeated display callbacks for the same page are dropped.
		if (!lastPageReference.equals(getCurrentPageReference())) {
			lastPageReference = getCurrentPageReference();
			globalListener.onPageDisplayed(layoutContainer);
		}
	}

	void dispatchLocationChanged(final PagePositionLocation location) {
		// Locations equal to the last dispatched one are dropped. The clone is needed because
		// currentLocation is changed in place by later calls.
		if (!location.equals(this.lastLocation)) {
			// Keep a safe copy of the current location
			this.lastLocation = location.clone();
			// Notify anyone interested that the location of the reader changed
			DispatchListenersManager.getInstance().perform(new DispatchEvent(ReaderLocationListener.class) {
				@Override
				public void dispatch(Object listener) {
					dispatchTo((ReaderLocationListener) listener);
				}

				public void dispatchTo(ReaderLocationListener listener) {
					listener.onLocationChanged(location, getAVEDocument());
				}
			});
		}
	}

	/**
	 * Ties an animation frame to page-load notification. pageFinished records that the frame's
	 * animation has ended, and pendingNotify records that the page loaded while it was still
	 * running.
	 */
	class PagerAnimationListener implements Animation.AnimationListener {
		public boolean pageFinished = false;
		public boolean pendingNotify = false;
		public PagerAnimationFrame animationFrame;

		public PagerAnimationListener(PagerAnimationFrame animationFrame) {
			this.animationFrame = animationFrame;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			EventWellLayout.getInstance(activity).disableEvents();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Cleanup is posted to the handler rather than done inside the animation callback. The
			// frame view is removed and the shared listener field is cleared only if it still
			// points to this listener, so a newer frame's listener is kept.
			handler.post(new Runnable() {
				@Override
				public void run() {
					pageFinished = true;
					removeView(animationFrame);
					if (animationListener == PagerAnimationListener.this) {
						animationListener = null;
					}
					// A load that arrived during the animation is reported now, then events are
					// turned back on.
					if (pendingNotify) {
						notifyPageLoaded(getCurrentLayoutContainer());
					}
					EventWellLayout.getInstance(activity).enableEvents();
				}
			});
		}
	}

	public void openClippingTool() {
		// Opens the clipping tool without a preset crop rectangle.
		startClippingTool(null);
	}

	public void startClippingTool(Rect cropRect) {
		ClippingToolActivity.start(getContext(), this, cropRect);
	}

	/*
	*PageIndexInSpread of a new LayoutContainer to identify and position with a Location
	*@param pageIndex from the new LayoutContainer
	*/
	@Override
	public void onPageInSpreadChanged(LayoutContainer layoutContainer, int pageIndex) {
		// Sub-page changes inside the current spread update numPage and dispatch the location.
		// Unchanged locations are dropped by dispatchLocationChanged.
		this.currentLocation.setNumPage(pageIndex);
		this.dispatchLocationChanged(this.currentLocation);
	}

}
