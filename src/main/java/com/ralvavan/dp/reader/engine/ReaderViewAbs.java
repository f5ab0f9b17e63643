package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerIndexListener;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * The reader's view over a document: it keeps the article and page shown, and turns each settling
 * of its pagers into a change of page.
 */
public abstract class ReaderViewAbs extends FrameLayout implements PagerIndexListener {

	/**
	 * Told the article and page once a change of page has been taken in.
	 */
	public interface PageChangeCallback {

		void onPageChanged(int articleIndex, int pageIndex);
	}

	protected AVEDocument document;
	protected int displayedArticleIndex;
	protected int displayedPageIndex;

	public ReaderViewAbs(Context context, AVEDocument document) {
		super(context);
		this.document = document;
	}

	@Override
	public void isAtIndex(Pager pager, int index, GestureEngine gestureEngine) {
		int articleIndex = getCurrentArticleIndex();
		int pageIndex = getCurrentPageIndex();
		// An equal article and page counts as forward. So does a later page, or any page of a
		// later article.
		boolean forward = articleIndex > displayedArticleIndex || articleIndex == displayedArticleIndex && pageIndex >= displayedPageIndex;
		// A settling pager has no one to tell, so no callback is passed.
		onArticlePageChanged(articleIndex, pageIndex, forward, null);
	}

	/**
	 * @param direction true when the new page follows the one shown before
	 */
	protected void onArticlePageChanged(int articleIndex, int pageIndex, boolean direction, PageChangeCallback callback) {
		// Kept as the base for the next direction test in isAtIndex.
		displayedArticleIndex = articleIndex;
		displayedPageIndex = pageIndex;
		if (callback != null) {
			callback.onPageChanged(articleIndex, pageIndex);
		}
	}

	public abstract int getCurrentArticleIndex();

	public abstract int getCurrentPageIndex();
}
