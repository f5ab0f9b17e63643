package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's page events, handed to the listeners of the tools around the pages (menus, quick
 * actions): a change of page, a page shown, and the listeners to give the media and sub-layout
 * elements of each loaded page.
 */
public class GlobalListener {

	public interface PageInArticleListener {

		void onGoToPageInArticle(LayoutContainer layoutContainer, int articleIndex, int pageIndex);
	}

	public interface PageLoadedListener {

		void onPageLoaded(LayoutContainer layoutContainer);
	}

	/**
	 * Duplicates are allowed: a listener added twice is called twice, and one removal drops one
	 * copy.
	 */
	private final List<PageInArticleListener> pageInArticleListeners = new ArrayList<PageInArticleListener>();
	private final List<PageLoadedListener> pageLoadedListeners = new ArrayList<PageLoadedListener>();
	private final List<LayoutElementMedia.MediaListener> mediaListeners = new ArrayList<LayoutElementMedia.MediaListener>();
	private final List<LESubLayout.SubLayoutListener> subLayoutListeners = new ArrayList<LESubLayout.SubLayoutListener>();

	public void addListener(PageInArticleListener listener) {
		pageInArticleListeners.add(listener);
	}

	public void removeListener(PageInArticleListener listener) {
		pageInArticleListeners.remove(listener);
	}

	public void addListener(PageLoadedListener listener) {
		pageLoadedListeners.add(listener);
	}

	public void removeListener(PageLoadedListener listener) {
		pageLoadedListeners.remove(listener);
	}

	public Iterable<LayoutElementMedia.MediaListener> getMediaListeners() {
		return mediaListeners;
	}

	public Iterable<LESubLayout.SubLayoutListener> getSubLayoutListeners() {
		return subLayoutListeners;
	}

	public void onPageChanged(LayoutContainer layoutContainer, int articleIndex, int pageIndex) {
		// Iterates over a copy so a listener can add or remove listeners during the call.
		for (PageInArticleListener listener : new ArrayList<PageInArticleListener>(pageInArticleListeners)) {
			listener.onGoToPageInArticle(layoutContainer, articleIndex, pageIndex);
		}
	}

	public void onPageDisplayed(LayoutContainer layoutContainer) {
		// Same copy, so listeners may unregister from within onPageLoaded.
		for (PageLoadedListener listener : new ArrayList<PageLoadedListener>(pageLoadedListeners)) {
			listener.onPageLoaded(layoutContainer);
		}
	}

	/** A web page of an element was opened in the reader. */
	public void onWebOpened(LayoutElement<?> layoutElement, AveActionGoToWeb aveActionGoToWeb) {
	}

	/** The reader is closing: every listener is dropped. */
	public void onReaderViewDestroyed(ReaderView readerView) {
		// All four lists empty; a new reader's tools must register again.
		pageInArticleListeners.clear();
		pageLoadedListeners.clear();
		mediaListeners.clear();
		subLayoutListeners.clear();
	}
}
