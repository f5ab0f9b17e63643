package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.GestureEngine;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.adapter.PagePagerAdapter;

/**
 * The screen of an article: a pager over its pages, one below the other (side by side when the
 * document is read in one row). It opens on the page last read in the article; read in one row
 * and entered from its end, it opens on its last page.
 */
@SuppressLint("ViewConstructor")
public class LayoutPagerArticle extends Pager.Screen {

	private final AVEDocument document;
	private final PagerIndexListener pagerIndexListener;
	private final PagerLayout.OnPageChangeListener onPageChangeListener;
	private Pager pager;
	private Article article;
	private int pagerIndex;
	private boolean afterCurrentScreen = true;

	public LayoutPagerArticle(Context context, AVEDocument document, PagerIndexListener pagerIndexListener,
			PagerLayout.OnPageChangeListener onPageChangeListener) {
		super(context);
		this.document = document;
		this.pagerIndexListener = pagerIndexListener;
		this.onPageChangeListener = onPageChangeListener;
	}

	public void setPagerIndex(int pagerIndex) {
		this.pagerIndex = pagerIndex;
	}

	/** Whether the article stands after the screen shown (or being moved to), or before it. */
	public void setAfterCurrentScreen(boolean afterCurrentScreen) {
		this.afterCurrentScreen = afterCurrentScreen;
	}

	public void setArticle(final Article article) {
		boolean linear = document.getPagingMode() == 1;
		if (this.article != article) {
			this.article = article;
			if (pager != null) {
				pager.release();
				removeView(pager);
			}
			pager = new Pager(getContext(), document.isSwipeEnabled() ? AVEDocument.NavigationModeType.SWIPE : AVEDocument.NavigationModeType.NONE);
			pager.setPagerType(PagerType.PagerPage);
			pager.setOrientation(linear ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			pager.setInversedReading(linear && document.isRightToLeftMode());
			pager.setPagerIndexListener(pagerIndexListener);
			pager.setOnPageChangeListener(onPageChangeListener);
			pager.addOnPageChangeListener(new PagerLayout.OnPageChangeListener() {
				@Override
				public void onPageSelected(PagerLayout source, int index, GestureEngine gestureEngine) {
					article.setCurrentPageIndex(index);
				}

				@Override
				public void onPageDeselected(PagerLayout source, int index, GestureEngine gestureEngine) {
				}
			});
			pager.setAdapter(new PagePagerAdapter(getContext(), document, pagerIndex));
			addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		Page current = article.getCurrentPage(getContext());
		int pageIndex = linear && !afterCurrentScreen ? pager.getChildCount() - 1 : current != null ? current.getIndexInArticle() : 0;
		if (pageIndex != pager.getCurrentPage()) {
			pager.goToPage(pageIndex, false);
		}
	}

	/** True when the article is the screen its pager shows. */
	boolean isCurrent() {
		return getParent() instanceof Pager && ((Pager) getParent()).getCurrentPage() == pagerIndex;
	}

	@Override
	public Pager getPager() {
		return pager;
	}

	@Override
	public LayoutContainer getLayoutContainer() {
		ArticlePagerPage page = pager != null ? pager.getCurrentLayoutPager() : null;
		return page != null ? page.getLayoutContainer() : null;
	}

	@Override
	void activate() {
		if (pager != null) {
			pager.showCurrentScreen();
		}
	}

	@Override
	void deactivate() {
		if (pager != null) {
			pager.hideScreens();
		}
	}

	@Override
	void recycle() {
		if (pager != null) {
			pager.release();
		}
	}

	@Override
	GestureEngine getEventWell() {
		return pager != null ? pager.getPagerLayoutEventWell() : null;
	}
}
