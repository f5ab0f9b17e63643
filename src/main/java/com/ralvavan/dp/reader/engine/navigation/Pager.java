package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.adapter.BasePagerAdapter;
import com.ralvavan.dp.reader.widget.pager.gesture.BasePagerGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.DelegatingGestureHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.ElasticScrollHandler;
import com.ralvavan.dp.reader.widget.pager.gesture.NavigationHandlerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's pager: one screen per item of its adapter (the articles of a document, or the pages
 * of an article), moved by the gestures its event well receives. When it settles on a screen it
 * shows that screen (its page is loaded and started), stops the others, drops the pages farther
 * than one screen, and tells its index listener.
 */
public class Pager extends PagerLayout {

	/**
	 * A screen that the pager starts and stops.
	 */
	abstract static class Screen extends FrameLayout implements ArticlePagerPage {

		Screen(Context context) {
			super(context);
		}

		/** Shows the page of this screen as the current one. */
		abstract void activate();

		/** Stops the page of this screen. */
		abstract void deactivate();

		/** Unloads the page of this screen. */
		abstract void recycle();

		/** What takes the gestures made on this screen before its pager, or null. */
		abstract GestureEngine getEventWell();
	}

	private final AVEDocument.NavigationModeType navigationMode;
	private final BasePagerGestureHandler navigationHandler;
	private BasePagerGestureHandler gestureHandler;
	private final PagerEventWell eventWell = new PagerEventWell();
	private PagerIndexListener pagerIndexListener;
	private PagerType pagerType = PagerType.PagerPage;
	private Runnable actionOnClick;
	private Runnable actionOnDoubleClick;
	private boolean forceClearEventWell;
	/**
	 * Locked by default: a scroll the screen cannot carry on stays with the screen.
	 */
	private boolean locked = true;
	private boolean scrollEnabled = true;
	private boolean forceSnapEndDirection;
	private boolean settled;

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			computeScroll();
			// Reposts itself every frame while the scroller runs or a target screen is pending, so
			// computeScroll keeps driving the move.
			if (!getScroller().isFinished() || targetScreen != INVALID_SCREEN) {
				postOnAnimation(this);
			}
		}
	};

	public Pager(Context context, AVEDocument.NavigationModeType navigationMode) {
		super(context);
		this.navigationMode = navigationMode;
		navigationHandler = NavigationHandlerFactory.create(this, navigationMode);
		gestureHandler = navigationHandler;
	}

	public void setPagerIndexListener(PagerIndexListener pagerIndexListener) {
		this.pagerIndexListener = pagerIndexListener;
	}

	public void setOnPageChangeListener(PagerLayout.OnPageChangeListener listener) {
		addOnPageChangeListener(listener);
	}

	/** Lets the pager scroll past its first and last screens and spring back. */
	public void setElasticMode(DelegatingGestureHandler.ElasticMode elasticMode) {
		// Elastic handlers wrap the navigation handler. The tap actions are set again because the
		// handler has changed.
		if (elasticMode == DelegatingGestureHandler.ElasticMode.ELLASTIC) {
			gestureHandler = new ElasticScrollHandler(navigationHandler);
		} else if (elasticMode == DelegatingGestureHandler.ElasticMode.ELLASTICONCE) {
			gestureHandler = new ElasticScrollHandler(navigationHandler, true);
		} else {
			gestureHandler = navigationHandler;
		}
		gestureHandler.setSingleTapAction(actionOnClick);
		gestureHandler.setDoubleTapAction(actionOnDoubleClick);
	}

	public void setActionOnClick(Runnable action) {
		actionOnClick = action;
		// Kept so that setElasticMode can hand it to a new handler.
		gestureHandler.setSingleTapAction(action);
	}

	public void setActionOnDoubleClick(Runnable action) {
		actionOnDoubleClick = action;
		gestureHandler.setDoubleTapAction(action);
	}

	public void setPagerType(PagerType pagerType) {
		this.pagerType = pagerType;
	}

	/** The gesture in progress on the event well is ended each time the pager settles. */
	public void setForceClearEventWell(boolean forceClearEventWell) {
		this.forceClearEventWell = forceClearEventWell;
	}

	/**
	 * A locked pager does not take over a scroll that the screen it shows has begun, when that
	 * screen can go no further: a new gesture is needed.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	/** Entering a screen from a side shows the other end of its spread (right-to-left reading). */
	public void setForceSnapEndDirection(boolean forceSnapEndDirection) {
		this.forceSnapEndDirection = forceSnapEndDirection;
	}

	public AVEDocument.NavigationModeType getSwitchPageEventType() {
		return navigationMode;
	}

	/** The gestures of this pager and of the screen it shows. */
	public GestureEngine getPagerLayoutEventWell() {
		return eventWell;
	}

	public boolean isVertical() {
		// LinearLayout.VERTICAL is 1.
		return getOrientation() == 1;
	}

	@Override
	public void setAdapter(BasePagerAdapter adapter) {
		super.setAdapter(adapter);
		populate();
	}

	private void populate() {
		// Old screens are unloaded before they are removed. Each view is then made fresh from the
		// adapter.
		recycleAll();
		removeAllViews();
		for (int i = 0; i < getAdapter().getCount(); i++) {
			View view = getAdapter().getView(i, null, this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(view);
		}
		// Keeps the current screen in range: 7 with 5 screens becomes 4, and no screens gives 0.
		currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
	}

	/** Builds the screens again from the adapter, on the same screen. */
	public void reset() {
		// Saved before populate, which may clamp it.
		int screen = currentScreen;
		populate();
		requestLayout();
		setCurrentScreen(screen);
	}

	public int getCurrentPage() {
		return currentScreen;
	}

	/** The screen the pager is moving to, or -1. */
	public int getNextScreenIndex() {
		return targetScreen != INVALID_SCREEN ? targetScreen : tmpNextScreen;
	}

	public ArticlePagerPage getArticlePage(int index) {
		View child = getChildAt(index);
		return child instanceof ArticlePagerPage ? (ArticlePagerPage) child : null;
	}

	public ArticlePagerPage getCurrentLayoutPager() {
		return getArticlePage(currentScreen);
	}

	public void goToPage(int index, boolean animated) {
		if (animated) {
			scrollToScreen(index);
		} else {
			setCurrentScreen(index);
		}
	}

	/** Goes to the first page of an article. */
	public void scrollToArticle(int articleIndex, boolean animated) {
		ArticlePagerPage article = getArticlePage(articleIndex);
		// The article's pager goes back to its first page, except when that article is already the
		// one shown.
		if (articleIndex != currentScreen && article != null && article.getPager() != null) {
			article.getPager().goToPage(0, false);
		}
		goToPage(articleIndex, animated);
	}

	/** Goes to a page of the current article, the next or previous one with the pager's move. */
	public void scrollToPage(int pageIndex, boolean animated) {
		ArticlePagerPage article = getCurrentLayoutPager();
		if (article != null && article.getPager() != null) {
			article.getPager().goToPage(pageIndex, animated);
		}
	}

	/** Goes to a page of an article, with the pager's move when it is the next or previous one. */
	public void scrollToArticlePage(int articleIndex, int pageIndex) {
		ArticlePagerPage article = getArticlePage(articleIndex);
		if (article == null) {
			return;
		}
		if (articleIndex == currentScreen) {
			Pager pages = article.getPager();
			if (pages != null && pageIndex >= 0) {
				// Only a neighbouring page is animated: 3 to 4 scrolls, 3 to 6 jumps.
				pages.goToPage(pageIndex, Math.abs(pages.getCurrentPage() - pageIndex) == 1);
			}
		} else {
			if (article.getPager() != null && pageIndex >= 0) {
				// The page is set first, without animation, so the article arrives already on it.
				article.getPager().goToPage(pageIndex, false);
			}
			// Only a neighbouring article is animated.
			goToPage(articleIndex, Math.abs(currentScreen - articleIndex) == 1);
		}
	}

	/** Jumps to a page of an article; a spread entered from the right shows its last page. */
	public void scrollToArticlePage(int articleIndex, int pageIndex, ScrollDirection direction) {
		ArticlePagerPage article = getArticlePage(articleIndex);
		if (article == null) {
			return;
		}
		Pager pages = article.getPager();
		if (pages != null && pageIndex >= 0) {
			pages.goToPage(pageIndex, false);
		}
		goToPage(articleIndex, false);
		LayoutContainer container = article.getLayoutContainer();
		if (container != null) {
			// True when entered from the right; forceSnapEndDirection flips it, so LEFT with the
			// flag also shows the end.
			container.showSpreadEnd((direction == ScrollDirection.RIGHT) != forceSnapEndDirection);
		}
	}

	public void snapToCurrentPage() {
		// Springs back to the current screen and tells no listener.
		scrollToScreenWithListener(null, currentScreen);
	}

	/** The pages that the scroll moves, the current one and its neighbours, are told their offset. */
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// Only the current screen and its neighbours, within 0 to count - 1. The offset is the
		// child's place minus the scroll: left 1080 at x 540 gives 540.
		for (int i = Math.max(0, currentScreen - 1); i <= Math.min(getChildCount() - 1, currentScreen + 1); i++) {
			ArticlePagerPage screen = getArticlePage(i);
			if (screen != null && screen.getLayoutContainer() != null) {
				screen.getLayoutContainer().onPagerScrolled(getChildAt(i).getLeft() - x, getChildAt(i).getTop() - y);
			}
		}
	}

	/** Tells the index listener the screen the pager is on. */
	public void dispatchCurrentPage() {
		if (pagerIndexListener != null) {
			pagerIndexListener.isAtIndex(this, currentScreen, null);
		}
	}

	/** Unloads the pages farther than one screen from the current one. */
	public void recycle() {
		for (int i = 0; i < getChildCount(); i++) {
			// Keeps three screens loaded: current 3 keeps 2, 3 and 4.
			if (Math.abs(i - currentScreen) > 1) {
				recycleScreen(i);
			}
		}
	}

	/** Unloads the page one screen before (-1), on (0) or after (1) the current one. */
	public void recyclePage(int offset) {
		// An offset past either end finds no Screen, and nothing happens.
		recycleScreen(currentScreen + offset);
	}

	/** Unloads every page. */
	public void release() {
		recycleAll();
	}

	private void recycleAll() {
		for (int i = 0; i < getChildCount(); i++) {
			recycleScreen(i);
		}
	}

	private void recycleScreen(int index) {
		View child = getChildAt(index);
		if (child instanceof Screen) {
			((Screen) child).recycle();
		}
	}

	/** True when this pager shows its screens: an article's pager while its article is the current one. */
	boolean isShownAsCurrent() {
		// A pager outside any article, the top one, always counts as shown.
		return !(getParent() instanceof LayoutPagerArticle) || ((LayoutPagerArticle) getParent()).isCurrent();
	}

	/** Stops every screen but the current one, shows that one, and unloads the far ones. */
	void showCurrentScreen() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (i != currentScreen && child instanceof Screen) {
				Screen screen = (Screen) child;
				screen.deactivate();
				// Neighbours stay loaded and are bound again through the adapter, with their own
				// view passed back in. Farther screens are unloaded.
				if (Math.abs(i - currentScreen) > 1) {
					screen.recycle();
				} else if (getAdapter() != null) {
					getAdapter().getView(i, screen, this);
				}
			}
		}
		View current = getChildAt(currentScreen);
		if (current instanceof Screen) {
			((Screen) current).activate();
		}
	}

	/** Stops every screen. */
	void hideScreens() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Screen) {
				((Screen) child).deactivate();
			}
		}
	}

	/** A spread brought in shows its first page, or its last when the reader goes back. */
	@Override
	protected void selectPage(GestureEngine gestureEngine, int page) {
		ArticlePagerPage screen = getArticlePage(page);
		if (page != currentScreen && screen != null && screen.getLayoutContainer() != null) {
			// A screen before the current one is being entered backwards, so it shows the end of
			// its spread.
			screen.getLayoutContainer().showSpreadEnd(page < currentScreen);
		}
		super.selectPage(gestureEngine, page);
	}

	@Override
	protected void deselectPage(GestureEngine gestureEngine, int page) {
		super.deselectPage(gestureEngine, page);
		// Marks the pager settled, so onLayout no longer posts its first placement.
		settled = true;
		if (forceClearEventWell) {
			EventWellLayout.getInstance(getContext()).reset();
		}
		// An article pager that is not current tells no listener and starts no screens.
		if (isShownAsCurrent()) {
			if (pagerIndexListener != null) {
				pagerIndexListener.isAtIndex(this, currentScreen, gestureEngine);
			}
			showCurrentScreen();
		}
	}

	@Override
	public void startScroll(GestureEngine gestureEngine, int whichScreen, long transitionTime) {
		super.startScroll(gestureEngine, whichScreen, transitionTime);
		removeCallbacks(scrollStep);
		postOnAnimation(scrollStep);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// On the first layout with a width and screens, the current screen is placed again once
		// sizes are known.
		if (!settled && getWidth() > 0 && getChildCount() > 0) {
			settled = true;
			post(new Runnable() {
				@Override
				public void run() {
					setCurrentScreen(currentScreen);
				}
			});
		}
	}

	/**
	 * The gestures go to the screen shown first, then to the pager. A scroll that the screen lets
	 * pass goes on to the pager unless the pager is locked.
	 */
	private class PagerEventWell implements GestureEngine {

		private final List<GestureEngine> engines = new ArrayList<GestureEngine>();
		private int holder = -1;
		private GestureType type;
		private GestureContext context;
		private Constants.Point point;

		private List<GestureEngine> receivers() {
			List<GestureEngine> receivers = new ArrayList<GestureEngine>();
			View current = getChildAt(currentScreen);
			if (current instanceof Screen && ((Screen) current).getEventWell() != null) {
				receivers.add(((Screen) current).getEventWell());
			}
			if (scrollEnabled) {
				receivers.add(gestureHandler);
			}
			return receivers;
		}

		private boolean take(int from) {
			for (int i = from; i < engines.size(); i++) {
				GestureEngine engine = engines.get(i);
				// From index from on, the first engine under the point that accepts the gesture
				// holds it.
				if (engine.isContainsGesture(point) && engine.beginGesture(type, context, point)) {
					holder = i;
					return true;
				}
				// Engines passed over during a scroll are told the gesture has ended.
				if (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) {
					engine.endGesture(type, context);
				}
			}
			// No engine took the gesture: nothing holds it.
			holder = -1;
			return false;
		}

		@Override
		public boolean isContainsGesture(Constants.Point point) {
			return true;
		}

		@Override
		public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
			this.type = type;
			this.context = context;
			this.point = point;
			engines.clear();
			// Fixed for the whole gesture: the screen's well first, then the pager's handler when
			// scrolling is enabled.
			engines.addAll(receivers());
			return take(0);
		}

		@Override
		public boolean endGesture(GestureType type, GestureContext context) {
			// The holder is cleared even when no engine held the gesture.
			boolean ended = holder >= 0 && engines.get(holder).endGesture(type, context);
			holder = -1;
			return ended;
		}

		@Override
		public boolean isHandledScroll(GestureType type, GestureContext context) {
			// Unlike a gesture, this asks the receivers as they stand at the time of the call.
			for (GestureEngine engine : receivers()) {
				if (engine.isHandledScroll(type, context)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public GestureResult scale(float x, float y, float factor) {
			for (GestureEngine engine : receivers()) {
				if (engine.scale(x, y, factor) == GestureResult.Handled) {
					return GestureResult.Handled;
				}
			}
			return GestureResult.NotHandled;
		}

		@Override
		public GestureResult scrollHorizontal(MotionEvent event, float distance) {
			return scroll(event, distance, true);
		}

		@Override
		public GestureResult scrollVertical(MotionEvent event, float distance) {
			return scroll(event, distance, false);
		}

		private GestureResult scroll(MotionEvent event, float distance, boolean horizontal) {
			GestureResult result = GestureResult.DispatchNotHandled;
			while (holder >= 0) {
				GestureEngine engine = engines.get(holder);
				result = horizontal ? engine.scrollHorizontal(event, distance) : engine.scrollVertical(event, distance);
				// DispatchNotHandled means the engine lets the scroll pass. Unless locked, the
				// next engine that accepts takes the same event; the loop ends once none does.
				if (result != GestureResult.DispatchNotHandled || locked) {
					return result;
				}
				engine.endGesture(type, context);
				take(holder + 1);
			}
			return result;
		}

		@Override
		public boolean fling(float velocityX, float velocityY) {
			// A fling goes only to the engine holding the gesture.
			return holder >= 0 && engines.get(holder).fling(velocityX, velocityY);
		}
	}
}
