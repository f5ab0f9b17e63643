/*
 * Holds one page model, builds one child frame per component page inside a single content view,
 * and places them in relayout, which derives a fit scale from the viewport and page display and
 * multiplies it by the zoom. Elements are created and loaded on first activation, started and
 * added to EventWellLayout on activate, paused and removed on deactivate; destroy returns to the
 * uncreated state. Gestures scroll within clamped limits, zoom around a point, and a horizontal
 * release snaps a paged spread to its nearest page. The inner AnimationsManager interpolates zoom
 * and scroll together and reports to one listener, while events go out through
 * DispatchListenersManager.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.common.ReaderSettingsHelper;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.engine.ReaderPageListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent2;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A page (or a spread) on screen, with its layout elements. It fits its page to its size by the
 * reader's page display (whole page, whole spread, or the width filled), lets a pinch zoom it up
 * to the reader's maximum zoom and a scroll pan it; a spread in a portrait screen is shown page by
 * page, a scroll going from one of its pages to the next.
 */
public class LayoutContainer extends FrameLayout implements GestureEngine, ReaderSettingsHelper.OnSettingsUpdatedListener {

	/**
	 * Heard through DispatchListenersManager, once after the elements are created and once after
	 * their first load; the list passed is a read-only view of the live element list.
	 */
	public interface OnLayoutElementsListener {

		void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

		void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);
	}

	/**
	 * Told through DispatchListenersManager when the page of the spread being shown changes, by a
	 * snap, a move or showSpreadEnd on an active page.
	 */
	public interface OnPageInSpreadListener {

		void onPageInSpreadChanged(LayoutContainer layoutContainer, int pageIndexInSpread);
	}

	/** The way a page is scrolled, for the parallax of its elements. */
	public enum ScrollDirection {
		LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
	}

	/**
	 * Length of an animated snap to a page of a spread, in milliseconds, as ValueAnimator takes
	 * it.
	 */
	private static final long SNAP_DURATION = 300;

	/**
	 * The page model as given, a Spread or a single page; null until setPageModel.
	 */
	private Page page;
	/**
	 * The component pages, with indexes matching pageViews: the spread's pages, or the page itself
	 * when it is not a spread or has none.
	 */
	private final List<Page> pages = new ArrayList<Page>();
	/**
	 * Holds the whole page at its scaled size; its top and left margins are the padding that
	 * centres it.
	 */
	private final FrameLayout contentView;
	/**
	 * One frame per component page, placed side by side in contentView at that page's offset.
	 */
	private final List<FrameLayout> pageViews = new ArrayList<FrameLayout>();
	private final List<LayoutElement> layoutElements = new ArrayList<LayoutElement>();
	/**
	 * Elements by description ID; a later element with the same ID replaces the earlier one here,
	 * though both stay in layoutElements.
	 */
	private final HashMap<String, LayoutElement<?>> childrenCollection = new HashMap<String, LayoutElement<?>>();
	private final AnimationsManager animationsManager = new AnimationsManager();
	private final ReadingMotionDetector readingMotionDetector = new ReadingMotionDetector(this);

	/**
	 * created and loaded are set by loadLayoutElements and both cleared by destroy; active follows
	 * activate and deactivate.
	 */
	private boolean created;
	private boolean loaded;
	private boolean active;
	/**
	 * Zoom over the fit scale: 1 shows the fitted page, and zoomAround keeps it between 1 and the
	 * settings' maximum.
	 */
	private double zoom = 1;
	/**
	 * Pixels per page unit at zoom 1, set by relayout; the drawn scale is fitScale * zoom.
	 */
	private double fitScale;
	private double paddingHorizontal;
	private double paddingVertical;
	private int pageIndexInSpread;
	private int bottomOffset;
	/**
	 * Filled in place by each getLocationOnScreen call.
	 */
	private final int[] location = new int[2];

	public LayoutContainer(Context context) {
		super(context);
		contentView = new FrameLayout(context);
		// Starts at size 0 until relayout runs with a positive view size.
		addView(contentView, new FrameLayout.LayoutParams(0, 0));
	}

	public void setPageModel(Page page) {
		// The previous page's elements are unloaded and dropped first, so the new page starts
		// uncreated and unloaded.
		destroy();
		this.page = page;
		pages.clear();
		pageViews.clear();
		contentView.removeAllViews();
		// An empty spread is treated like a single page, so pages is never empty while page is
		// set.
		if (page instanceof Spread && ((Spread) page).getPages().size() > 0) {
			pages.addAll(((Spread) page).getPages());
		} else if (page != null) {
			pages.add(page);
		}
		for (int i = 0; i < pages.size(); i++) {
			FrameLayout pageView = new FrameLayout(getContext());
			contentView.addView(pageView, new FrameLayout.LayoutParams(0, 0));
			pageViews.add(pageView);
		}
		// A new page opens on the first page of its spread, unzoomed.
		pageIndexInSpread = 0;
		zoom = 1;
		relayout();
	}

	public Page getPageModel() {
		return page;
	}

	public Page getPage() {
		return page;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public List<LayoutElement> getLayoutElements() {
		return layoutElements;
	}

	public HashMap<String, LayoutElement<?>> getChildrenCollection() {
		return childrenCollection;
	}

	// Elements

	private void createLayoutElements() {
		created = true;
		// Each page's elements go into its own page frame; with several pages the spread's own
		// elements go into contentView, added after the page frames so they draw over them across
		// the whole spread.
		for (int i = 0; i < pages.size(); i++) {
			addLayoutElements(pages.get(i).getLayoutElements(), pageViews.get(i));
		}
		if (pages.size() > 1) {
			addLayoutElements(page.getLayoutElements(), contentView);
		}
		// Collections.unmodifiableList is a view, so listeners see later changes to layoutElements
		// through it.
		DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnLayoutElementsListener, LayoutContainer, List<LayoutElement<? extends LayoutElementDescription>>>(OnLayoutElementsListener.class) {
			@Override
			public void dispatch(OnLayoutElementsListener listener, LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> elements) {
				listener.onFinishedLECreated(layoutContainer, elements);
			}
		}, this, Collections.unmodifiableList((List) layoutElements));
	}

	private void addLayoutElements(List<LayoutElementDescription> descriptions, FrameLayout parent) {
		for (LayoutElementDescription description : descriptions) {
			LayoutElement<?> layoutElement = LayoutElementFactory.getLayoutElement(description, getContext());
			// A description the factory gives no element for is skipped.
			if (layoutElement != null) {
				parent.addView(layoutElement);
				layoutElement.setLayoutContainerParent(this);
				layoutElements.add(layoutElement);
				childrenCollection.put(description.getID(), layoutElement);
			}
		}
	}

	/** Creates the elements of the page if needed, and preloads and loads them. */
	public void loadLayoutElements() {
		if (page == null) {
			return;
		}
		if (!created) {
			createLayoutElements();
		}
		// Loading happens once until destroy; a second call only creates the elements if they are
		// missing.
		if (!loaded) {
			loaded = true;
			// Every element is preloaded before any is loaded.
			for (LayoutElement<?> layoutElement : layoutElements) {
				layoutElement.preload();
			}
			for (LayoutElement<?> layoutElement : layoutElements) {
				layoutElement.load();
			}
			DispatchListenersManager.getInstance().perform(new DispatchEvent2<OnLayoutElementsListener, LayoutContainer, List<LayoutElement<? extends LayoutElementDescription>>>(OnLayoutElementsListener.class) {
				@Override
				public void dispatch(OnLayoutElementsListener listener, LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> elements) {
					listener.onFinishedLELoading(layoutContainer, elements);
				}
			}, this, Collections.unmodifiableList((List) layoutElements));
		}
	}

	/**
	 * The page is moved from its place by its pager, by an offset in pixels: its elements follow
	 * with the parallax of the page's transition, until the offset is back to 0.
	 */
	public void onPagerScrolled(int offsetX, int offsetY) {
		// Content size rounded to whole pixels; elements are given its centre and size along with
		// the offset.
		int width = (int) Math.round(getContentWidth());
		int height = (int) Math.round(getContentHeight());
		// A vertical offset takes precedence; with both offsets 0 the direction falls to
		// RIGHT_TO_LEFT, as in activate's call.
		ScrollDirection direction = offsetY != 0 ? (offsetY > 0 ? ScrollDirection.TOP_TO_BOTTOM : ScrollDirection.BOTTOM_TO_TOP)
				: offsetX > 0 ? ScrollDirection.LEFT_TO_RIGHT : ScrollDirection.RIGHT_TO_LEFT;
		for (LayoutElement<?> layoutElement : layoutElements) {
			layoutElement.onParentScrollPositionChanged(offsetX, offsetY, width / 2, height / 2, width, height, false, direction);
		}
	}

	public void showLayoutElements() {
		for (LayoutElement<?> layoutElement : layoutElements) {
			layoutElement.start();
		}
	}

	/** Makes this page the one shown: its elements are loaded and started and take the gestures. */
	public void activate(TransitionType transitionType) {
		// Returns early when already active, so no element's listener is added to the event well
		// twice.
		if (active || page == null) {
			return;
		}
		active = true;
		loadLayoutElements();
		// Elements are put back at rest, offset 0, before they start.
		onPagerScrolled(0, 0);
		for (LayoutElement<?> layoutElement : layoutElements) {
			EventWellLayout.getInstance(getContext()).addEventWellListener(layoutElement.getEventWellListener());
		}
		showLayoutElements();
		DispatchListenersManager.getInstance().perform(new DispatchEvent<ReaderPageListener>(ReaderPageListener.class) {
			@Override
			public void dispatch(ReaderPageListener listener) {
				listener.onCurrentPageDisplayed(LayoutContainer.this);
			}
		});
	}

	public void deactivate(TransitionType transitionType) {
		if (!active) {
			return;
		}
		active = false;
		// A running zoom or snap is stopped first, and its listener hears it as stopped.
		animationsManager.cancel();
		for (LayoutElement<?> layoutElement : layoutElements) {
			// Elements are only paused here, so activate can start them again without reloading.
			layoutElement.pause();
			EventWellLayout.getInstance(getContext()).removeEventWellListener(layoutElement.getEventWellListener());
		}
	}

	/** Unloads and drops the elements; the page can be loaded again. */
	public void destroy() {
		// Deactivating first takes the listeners out of the event well before the elements go.
		deactivate(TransitionType.NONE);
		for (LayoutElement<?> layoutElement : layoutElements) {
			// Only loaded elements are unloaded; each is destroyed and removed from whichever
			// frame holds it, a page frame or contentView.
			if (loaded) {
				layoutElement.unload();
			}
			layoutElement.destroy();
			((FrameLayout) layoutElement.getParent()).removeView(layoutElement);
		}
		layoutElements.clear();
		childrenCollection.clear();
		created = false;
		loaded = false;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Settings updates are heard only while attached; onDetachedFromWindow removes the
		// listener.
		DispatchListenersManager.getInstance().addListener(ReaderSettingsHelper.OnSettingsUpdatedListener.class, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		DispatchListenersManager.getInstance().removeListener(ReaderSettingsHelper.OnSettingsUpdatedListener.class, this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSettingsUpdated(ReaderSettings settings) {
		// Only the same settings instance as this page's counts; the zoom is lowered if the new
		// maximum is below it, then the layout is redone.
		if (page != null && page.getReaderSettings() == settings) {
			zoom = Math.min(zoom, getZoomMax());
			relayout();
		}
	}

	// Geometry

	private int viewportWidth() {
		return getWidth();
	}

	private int viewportHeight() {
		// The bottom offset is taken off, so fitting and centring leave that strip free.
		return getHeight() - bottomOffset;
	}

	/** True when a spread is shown one page at a time: the page display fits pages and the screen is portrait. */
	private boolean isPaged() {
		// Example: a two-page spread with a non-Fit display is paged in a 1080x1920 viewport but
		// not in a 1920x1080 one.
		return pages.size() > 1 && page.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit
				&& viewportHeight() > viewportWidth();
	}

	private double widestPage() {
		double width = 0;
		for (Page component : pages) {
			width = Math.max(width, component.getSize().width);
		}
		return width;
	}

	/**
	 * Sum of the widths of the pages before index, in page units: with two pages 500 wide, page 1
	 * starts at 500.
	 */
	private double pageOffset(int index) {
		double x = 0;
		for (int i = 0; i < index; i++) {
			x += pages.get(i).getSize().width;
		}
		return x;
	}

	/** The scroll that centres a page of the spread. */
	private int pageScroll(int index) {
		double scale = fitScale * zoom;
		// Example: scale 2, pages 500 wide, viewport 1080 gives page 1 a scroll of 1000 - (1080 -
		// 1000) / 2 = 960 and page 0 a scroll of -40, so a page narrower than the screen sits
		// centred.
		return (int) Math.round(pageOffset(index) * scale - (viewportWidth() - pages.get(index).getSize().width * scale) / 2);
	}

	private void relayout() {
		int width = viewportWidth();
		int height = viewportHeight();
		// Skipped until the view has a positive size; onSizeChanged calls it again.
		if (page == null || width <= 0 || height <= 0) {
			return;
		}
		Constants.Size size = page.getSize();
		// A paged spread fits its widest page rather than the whole spread.
		double unitWidth = isPaged() ? widestPage() : size.width;
		// Fill fits the width only, so a tall page can overflow the height and scroll vertically;
		// other displays fit both sides. Example: viewport width 1080 over a 1000-unit page gives
		// fitScale 1.08 under Fill.
		if (page.getReaderSettings().getPageDisplay() == Constants.PageDisplay.PageDisplayFill) {
			fitScale = width / unitWidth;
		} else {
			fitScale = Math.min(width / unitWidth, height / size.height);
		}
		double scale = fitScale * zoom;
		double contentWidth = size.width * scale;
		double contentHeight = size.height * scale;
		// A paged spread gets no horizontal padding because pageScroll centres its pages; padding
		// never drops below 0, so zoomed content starts at the edge.
		paddingHorizontal = isPaged() ? 0 : Math.max(0, (width - contentWidth) / 2);
		paddingVertical = Math.max(0, (height - contentHeight) / 2);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		params.width = (int) Math.round(contentWidth);
		params.height = (int) Math.round(contentHeight);
		params.setMargins((int) Math.round(paddingHorizontal), (int) Math.round(paddingVertical), 0, 0);
		contentView.setLayoutParams(params);
		// Each page frame is sized and placed at its offset with the same scale as the whole.
		for (int i = 0; i < pageViews.size(); i++) {
			FrameLayout.LayoutParams pageParams = (FrameLayout.LayoutParams) pageViews.get(i).getLayoutParams();
			pageParams.width = (int) Math.round(pages.get(i).getSize().width * scale);
			pageParams.height = (int) Math.round(pages.get(i).getSize().height * scale);
			pageParams.setMargins((int) Math.round(pageOffset(i) * scale), 0, 0, 0);
			pageViews.get(i).setLayoutParams(pageParams);
		}
		for (LayoutElement<?> layoutElement : layoutElements) {
			layoutElement.initBounds();
		}
		// An unzoomed paged spread snaps to its current page; otherwise the old scroll is kept
		// within the new limits.
		if (isPaged() && zoom == 1) {
			scrollTo(pageScroll(pageIndexInSpread), 0);
		} else {
			scrollTo(clampX(getScrollX()), clampY(getScrollY()));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		relayout();
	}

	private int minScrollX() {
		// For a paged spread the first page may need a negative scroll to be centred.
		return isPaged() ? Math.min(0, pageScroll(0)) : 0;
	}

	private int maxScrollX() {
		double contentWidth = page.getSize().width * fitScale * zoom;
		int max = (int) Math.max(0, Math.round(contentWidth - viewportWidth()));
		// At least 0, and for a paged spread at least the scroll that centres the last page.
		return isPaged() ? Math.max(max, pageScroll(pages.size() - 1)) : max;
	}

	private int maxScrollY() {
		return (int) Math.max(0, Math.round(page.getSize().height * fitScale * zoom - viewportHeight()));
	}

	private int clampX(int x) {
		// With no page every scroll clamps to 0.
		return page == null ? 0 : Math.max(minScrollX(), Math.min(maxScrollX(), x));
	}

	private int clampY(int y) {
		return page == null ? 0 : Math.max(0, Math.min(maxScrollY(), y));
	}

	/** The page of the spread nearest the middle of the screen. */
	private int nearestPage() {
		// Compares each page's centring scroll with the current scroll; on a tie the lower index
		// wins, since only a strictly smaller distance replaces it.
		int nearest = pageIndexInSpread;
		int distance = Integer.MAX_VALUE;
		for (int i = 0; i < pages.size(); i++) {
			int d = Math.abs(pageScroll(i) - getScrollX());
			if (d < distance) {
				distance = d;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * The zoom over the fit scale, not the drawn scale fitScale * zoom.
	 */
	public double getScale() {
		return zoom;
	}

	public double getScreenFitScale() {
		return fitScale;
	}

	public double getZoomMax() {
		return page != null ? page.getReaderSettings().getZoomMax() : 1;
	}

	public double getContentWidth() {
		return page != null ? page.getSize().width * fitScale * zoom : 0;
	}

	public double getContentHeight() {
		return page != null ? page.getSize().height * fitScale * zoom : 0;
	}

	public double getPageHorizontalPadding() {
		return paddingHorizontal;
	}

	public double getPageVerticalPadding() {
		return paddingVertical;
	}

	/** The page in its own units. */
	public Constants.Rect getBounds() {
		return page != null ? new Constants.Rect(0, 0, page.getSize().width, page.getSize().height) : new Constants.Rect();
	}

	/** The page as drawn, without the margins around it. */
	public Constants.Rect getBoundsWithoutPadding() {
		// Origin is the padding and size the scaled content, in pixels.
		return new Constants.Rect(paddingHorizontal, paddingVertical, getContentWidth(), getContentHeight());
	}

	/** This view in its own coordinates. */
	public Constants.Rect getParentBounds() {
		return new Constants.Rect(0, 0, getWidth(), getHeight());
	}

	/** This view on the screen, as it is now. */
	public Constants.Rect getParentBoundsInScreenUpdate() {
		getLocationOnScreen(location);
		return new Constants.Rect(location[0], location[1], getWidth(), getHeight());
	}

	/** A page of the spread as a fraction of the spread. */
	public Constants.Rect getPageRect(int index) {
		Constants.Size size = page.getSize();
		// The index is clamped to the pages, and offset and size are divided by the spread's size:
		// with two 500-unit pages in a 1000-unit spread, page 1 starts at x 0.5.
		Page component = pages.get(Math.max(0, Math.min(index, pages.size() - 1)));
		return new Constants.Rect(pageOffset(pages.indexOf(component)) / size.width, 0,
				component.getSize().width / size.width, component.getSize().height / size.height);
	}

	public int getCurrentPageIndexInSpread() {
		return pageIndexInSpread;
	}

	/** Shows the first or the last page of a spread (when it is shown page by page). */
	public void showSpreadEnd(boolean end) {
		// Not animated; the index is set in every case, but the scroll jumps only when paged and
		// unzoomed.
		int index = end ? pages.size() - 1 : 0;
		boolean changed = index != pageIndexInSpread;
		pageIndexInSpread = index;
		if (isPaged() && zoom == 1) {
			scrollTo(pageScroll(pageIndexInSpread), 0);
		}
		// Only a real change on an active page is reported.
		if (changed && active) {
			dispatchPageInSpread();
		}
	}

	/** Moves to a page of the spread; the listener hears the end of the move from the animations manager. */
	public void scrollToPageInSpread(final int index, AnimationMultiple.AnimationMultipleListener listener, boolean animated) {
		final int target = Math.max(0, Math.min(index, pages.size() - 1));
		// The listener is set before anything else, so it hears this move's start, or its end at
		// once when there is nothing to scroll.
		animationsManager.setAnimationMultipleListener(listener);
		boolean changed = target != pageIndexInSpread;
		// The index is updated and reported before the move, not when it ends.
		pageIndexInSpread = target;
		if (changed) {
			dispatchPageInSpread();
		}
		if (isPaged() && viewportWidth() > 0) {
			// Zoom and vertical scroll are kept and only X moves; when not animated the duration
			// is 0.
			animationsManager.animateTo(zoom, pageScroll(target), getScrollY(), animated ? SNAP_DURATION : 0);
		} else {
			// Nothing to scroll, so the listener hears the end at once.
			animationsManager.end();
		}
	}

	private void dispatchPageInSpread() {
		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageInSpreadListener>(OnPageInSpreadListener.class) {
			@Override
			public void dispatch(OnPageInSpreadListener listener) {
				// pageIndexInSpread is read when the event is dispatched.
				listener.onPageInSpreadChanged(LayoutContainer.this, pageIndexInSpread);
			}
		});
	}

	public ReadingMotionDetector getReadingMotionDetector() {
		return readingMotionDetector;
	}

	public AnimationsManager getAnimationsManager() {
		return animationsManager;
	}

	/** Back to the fitted page, without a zoom. */
	public void resetAnimations() {
		animationsManager.cancel();
		zoom = 1;
		relayout();
	}

	/** Space kept free at the bottom (a bar over the page). */
	public void setBottomOffset(int offset) {
		bottomOffset = offset;
		relayout();
	}

	/** The screen turns: the zoom is dropped, and the page is shown again once laid out at its new size. */
	public void prepareConfigurationChange() {
		animationsManager.cancel();
		zoom = 1;
		// The relayout waits for a post, so it runs after the view has taken its new size; the
		// view is made visible at that point.
		post(new Runnable() {
			@Override
			public void run() {
				setVisibility(View.VISIBLE);
				relayout();
			}
		});
	}

	/** Zooms to a scale around a point of this view, the point staying in place. */
	private void zoomAround(double newZoom, float x, float y) {
		double oldScale = fitScale * zoom;
		// The content point under (x, y) is found at the old scale, then scrolled back under (x,
		// y) at the new scale: with scale 1, padding 0, scroll 0 and x 100, contentX is 100, and
		// at scale 2 the scroll becomes 200 - 100 = 100, keeping the point at x 100.
		double contentX = (getScrollX() + x - paddingHorizontal) / oldScale;
		double contentY = (getScrollY() + y - paddingVertical) / oldScale;
		zoom = Math.max(1, Math.min(getZoomMax(), newZoom));
		relayout();
		double scale = fitScale * zoom;
		scrollTo(clampX((int) Math.round(contentX * scale + paddingHorizontal - x)), clampY((int) Math.round(contentY * scale + paddingVertical - y)));
		readingMotionDetector.detect();
	}

	// Gestures

	@Override
	public boolean isContainsGesture(Constants.Point point) {
		// Every gesture is claimed as soon as a page is set.
		return page != null;
	}

	@Override
	public boolean beginGesture(GestureType type, GestureContext context, Constants.Point point) {
		// No gesture starts while an animation runs.
		if (page == null || animationsManager.isAnimating()) {
			return false;
		}
		if (type == GestureType.ScrollHorizontal) {
			// A scroll is taken only when there is room that way: the Left or Top context needs
			// room toward a larger scroll, the other context toward a smaller one.
			return context == GestureContext.Left ? getScrollX() < maxScrollX() : getScrollX() > minScrollX();
		}
		if (type == GestureType.ScrollVertical) {
			return context == GestureContext.Top ? getScrollY() < maxScrollY() : getScrollY() > 0;
		}
		if (type == GestureType.DoubleTap) {
			getLocationOnScreen(location);
			// A double tap toggles between zoom 1 and zoom 2, clamped to the maximum, around the
			// tapped screen point made local to this view.
			zoomAround(zoom > 1 ? 1 : 2, (float) point.x - location[0], (float) point.y - location[1]);
			return true;
		}
		return false;
	}

	@Override
	public boolean endGesture(GestureType type, GestureContext context) {
		// Releasing a horizontal scroll on an unzoomed paged spread snaps to the page nearest the
		// centre.
		if (type == GestureType.ScrollHorizontal && isPaged() && zoom == 1) {
			scrollToPageInSpread(nearestPage(), null, true);
		}
		readingMotionDetector.detect();
		return true;
	}

	@Override
	public boolean isHandledScroll(GestureType type, GestureContext context) {
		// Uses the same test as beginGesture; the scroll types never read the point.
		return beginGesture(type, context, null);
	}

	@Override
	public GestureResult scale(float x, float y, float factor) {
		if (page == null) {
			return GestureResult.NotHandled;
		}
		getLocationOnScreen(location);
		// factor multiplies the current zoom, so pinch steps compound: 1.5 then 1.2 gives 1.8,
		// before clamping.
		zoomAround(zoom * factor, x - location[0], y - location[1]);
		return GestureResult.Handled;
	}

	@Override
	public GestureResult scrollHorizontal(MotionEvent event, float distance) {
		int x = clampX(getScrollX() + Math.round(distance));
		// DispatchNotHandled is returned when clamping leaves the scroll where it was.
		if (x == getScrollX()) {
			return GestureResult.DispatchNotHandled;
		}
		scrollTo(x, getScrollY());
		return GestureResult.Handled;
	}

	@Override
	public GestureResult scrollVertical(MotionEvent event, float distance) {
		int y = clampY(getScrollY() + Math.round(distance));
		if (y == getScrollY()) {
			return GestureResult.DispatchNotHandled;
		}
		scrollTo(getScrollX(), y);
		return GestureResult.Handled;
	}

	@Override
	public boolean fling(float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Runs the page's moves: a zoom onto a region, a move to a page of the spread.
	 */
	public class AnimationsManager implements AnimationTarget {

		/**
		 * One listener at a time; setting null removes it.
		 */
		private AnimationMultiple.AnimationMultipleListener listener;
		private ValueAnimator animator;

		@Override
		public void setAnimationMultipleListener(AnimationMultiple.AnimationMultipleListener listener) {
			this.listener = listener;
		}

		public boolean isAnimating() {
			return animator != null && animator.isRunning();
		}

		/** Zooms and moves so that a region of the page (in fractions of it) fills the screen. */
		public void animateToRect(Constants.Rect rect, double duration) {
			Constants.Size size = page.getSize();
			// fit is the drawn scale at which the region fills the viewport; dividing by fitScale
			// turns it into a zoom clamped from 1 to the maximum. Example: a region of half the
			// page each way on a page fitted exactly both ways needs zoom 2.
			double fit = Math.min(viewportWidth() / (rect.size.width * size.width), viewportHeight() / (rect.size.height * size.height));
			double targetZoom = Math.max(1, Math.min(getZoomMax(), fit / fitScale));
			double scale = fitScale * targetZoom;
			// The target scroll puts the region's centre at the viewport's centre; each animation
			// step clamps it.
			double centerX = (rect.origin.x + rect.size.width / 2) * size.width * scale;
			double centerY = (rect.origin.y + rect.size.height / 2) * size.height * scale;
			animateTo(targetZoom, (int) Math.round(centerX - viewportWidth() / 2.0), (int) Math.round(centerY - viewportHeight() / 2.0), (long) duration);
		}

		void animateTo(final double targetZoom, final int targetX, final int targetY, long duration) {
			// Any running animation is cancelled first, reported as stopped to the current
			// listener, which scrollToPageInSpread has already replaced.
			cancel();
			final double startZoom = zoom;
			final int startX = getScrollX();
			final int startY = getScrollY();
			if (listener != null) {
				listener.onAnimationMultipleStarted(this);
			}
			animator = ValueAnimator.ofFloat(0f, 1f);
			animator.setDuration(Math.max(0, duration));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float fraction = (Float) animation.getAnimatedValue();
					// Zoom and scroll are interpolated linearly from their start values; relayout
					// runs only when the zoom changes, so a page move only scrolls.
					double newZoom = startZoom + (targetZoom - startZoom) * fraction;
					if (newZoom != zoom) {
						zoom = newZoom;
						relayout();
					}
					scrollTo(clampX((int) (startX + (targetX - startX) * fraction)), clampY((int) (startY + (targetY - startY) * fraction)));
					if (listener != null) {
						listener.onAnimationMultipleChanged(AnimationsManager.this, new float[]{fraction});
					}
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				// onAnimationEnd also follows a cancel, and the flag keeps a cancelled run from
				// reporting an end.
				private boolean cancelled;

				@Override
				public void onAnimationCancel(Animator animation) {
					cancelled = true;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (!cancelled) {
						readingMotionDetector.detect();
						end();
					}
				}
			});
			animator.start();
		}

		void end() {
			if (listener != null) {
				listener.onAnimationMultipleEnded(this);
			}
		}

		void cancel() {
			// Only a running animation is cancelled and reported as stopped.
			if (isAnimating()) {
				animator.cancel();
				if (listener != null) {
					listener.onAnimationMultipleStopped(this);
				}
			}
		}
	}
}
