package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A page of an article, or a screen: its names and indexes (";"-lists, one entry per page shown),
 * its id, its size and images, its layout elements, its transition, and where it stands (article,
 * index in the article, index in its spread).
 */
public class Page {

	public enum ExtraInfo {
		PARALLAX
	}

	private String _name;
	private String _pageIndex;
	private String _index;
	private Constants.Size _size;
	private String _thumbnailFilePath;
	private String _previewFilePath;
	private int _pageContentMode;
	private PageTransition _transition;
	private PageTransition.ParallaxItem _nextPageParallax;
	private ReaderSettings _readerSettings;
	private List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();
	protected int _articleIndex;
	protected int _indexInArticle;
	private int _indexInSpread;

	/**
	 * @param name the caption, a ";"-list for a spread
	 * @param pageIndex the zero-based page numbers, a ";"-list for a spread
	 * @param index the page's id
	 */
	public Page(String name, String pageIndex, String index, Constants.Size size, ReaderSettings readerSettings) {
		_name = name;
		_pageIndex = pageIndex;
		_index = index;
		_size = size;
		_readerSettings = readerSettings;
	}

	public String getName() {
		return _name;
	}

	public String getPageIndex() {
		return _pageIndex;
	}

	public String getIndex() {
		return _index;
	}

	public Constants.Size getSize() {
		return _size;
	}

	/** The thumbnail's absolute path, a ";"-list for a spread. */
	public String getThumbnailFilePath() {
		return _thumbnailFilePath;
	}

	/** The preview's absolute path, a ";"-list for a spread. */
	public String getPreviewFilePath() {
		return _previewFilePath;
	}

	public void setImages(String thumbnailFilePath, String previewFilePath) {
		_thumbnailFilePath = thumbnailFilePath;
		_previewFilePath = previewFilePath;
	}

	/** 0 for frames relative to the page size; 5 for frames relative to the view that shows the page. */
	public int getPageContentMode() {
		return _pageContentMode;
	}

	public void setPageContentMode(int pageContentMode) {
		_pageContentMode = pageContentMode;
	}

	public PageTransition getTransition() {
		return _transition;
	}

	public void setTransition(PageTransition transition) {
		_transition = transition;
	}

	/** The parallax of the transition the pager runs from or to this page, or null. */
	public PageTransition.ParallaxItem getNextPageParallax() {
		return _nextPageParallax;
	}

	public void onPagerLayoutParallaxInitialize(HashMap<ExtraInfo, Object> extra) {
		_nextPageParallax = (PageTransition.ParallaxItem) extra.get(ExtraInfo.PARALLAX);
	}

	public ReaderSettings getReaderSettings() {
		return _readerSettings;
	}

	public List<LayoutElementDescription> getLayoutElements() {
		return _layoutElements;
	}

	public int getArticleIndex() {
		return _articleIndex;
	}

	public int getIndexInArticle() {
		return _indexInArticle;
	}

	/** The place of the page in its spread; 0 for a page that is a screen itself. */
	public int getIndexInSpread() {
		return _indexInSpread;
	}

	public void setPosition(int articleIndex, int indexInArticle, int indexInSpread) {
		_articleIndex = articleIndex;
		_indexInArticle = indexInArticle;
		_indexInSpread = indexInSpread;
	}

	/** Article, screen in the article and page in the screen. */
	public PagePositionLocation getLocation() {
		return new PagePositionLocation(_articleIndex, _indexInArticle, _indexInSpread);
	}
}
