package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed document: its articles (sections) with their screens in each layout, its anchors,
 * scenes and table of contents, its reading options and settings, and the descriptions of the
 * reader's menu bar, side toolbar and gallery.
 */
public class AVEDocument {

	public enum NavigationModeType {
		NONE, SWIPE, TAB, TAB_OVERLAY, SCROLL
	}

	private String _documentPath;
	private Constants.AVEDocumentType _documentType = Constants.AVEDocumentType.AVEDocumentTypeMag;
	private String _docTitle;
	private List<Article> _articles = new ArrayList<Article>();
	private List<LayoutDescription> _layoutDescriptions = new ArrayList<LayoutDescription>();
	private Map<String, Anchor> _anchors = new HashMap<String, Anchor>();
	private Map<String, Page> _scenes = new HashMap<String, Page>();
	private Map<String, Constants.Rect> _sceneRect = new HashMap<String, Constants.Rect>();
	private Map<String, String> _sceneOfLayoutElement = new HashMap<String, String>();
	private Map<String, Point> _layoutElementByPage = new HashMap<String, Point>();
	private SectionList _sectionList = new SectionList(this);
	private TocContent _tocContent;
	private MenuBarDescription _menuBar;
	private SideToolbarDescription _sideToolbarDescription;
	private AVEGallery _gallery;
	private ReaderSettings _readerSettings = new ReaderSettings();
	private boolean _rightToLeftMode;
	private boolean _swipeEnabled = true;
	private NavigationModeType _articleNavigation = NavigationModeType.SWIPE;
	private int _pagingMode;
	private boolean _fadeTransitionEnable;
	private boolean _search;
	private AnnotationsManager _annotationsManager;

	/**
	 * @param documentPath the document's root folder, which holds document.xml
	 */
	public AVEDocument(String documentPath) {
		_documentPath = documentPath;
	}

	public String getDocumentPath() {
		return _documentPath;
	}

	public Constants.AVEDocumentType getDocumentType() {
		return _documentType;
	}

	public void setDocumentType(Constants.AVEDocumentType documentType) {
		_documentType = documentType;
	}

	public String getDocTitle() {
		return _docTitle;
	}

	public void setDocTitle(String docTitle) {
		_docTitle = docTitle;
	}

	public List<Article> getArticles() {
		return _articles;
	}

	public Article getArticle(int index) {
		return index >= 0 && index < _articles.size() ? _articles.get(index) : null;
	}

	/** The screen at an index of an article in the best layout, or null. */
	public Page getPage(Context context, int articleIndex, int screenIndex) {
		Article article = getArticle(articleIndex);
		return article == null ? null : article.getPage(context, screenIndex);
	}

	public List<LayoutDescription> getLayoutDescriptions() {
		return _layoutDescriptions;
	}

	/**
	 * The layout whose shape is nearest the screen's, portrait or landscape alike; the first when
	 * several are as near. Without a context, the device's screen is taken.
	 */
	public LayoutDescription getBestLayout(Context context) {
		DisplayMetrics metrics = context == null ? Resources.getSystem().getDisplayMetrics()
				: context.getResources().getDisplayMetrics();
		double screenRatio = ratio(metrics.widthPixels, metrics.heightPixels);
		LayoutDescription best = null;
		double bestDistance = Double.MAX_VALUE;
		for (LayoutDescription layout : _layoutDescriptions) {
			double distance = Math.abs(ratio(layout.getSize().width, layout.getSize().height) - screenRatio);
			if (distance < bestDistance) {
				best = layout;
				bestDistance = distance;
			}
		}
		return best;
	}

	private static double ratio(double width, double height) {
		return width <= 0 || height <= 0 ? 1 : Math.min(width, height) / Math.max(width, height);
	}

	public Map<String, Anchor> getAnchors() {
		return _anchors;
	}

	public Anchor getAnchor(String name) {
		return _anchors.get(name);
	}

	/** The spread of each scene. */
	public Map<String, Page> getScenes() {
		return _scenes;
	}

	/** The rect of each scene, as fractions of its spread. */
	public Map<String, Constants.Rect> getSceneRect() {
		return _sceneRect;
	}

	public String getSceneIdOfLayoutElement(String layoutElementId) {
		return _sceneOfLayoutElement.get(layoutElementId);
	}

	public void setSceneOfLayoutElement(String layoutElementId, String sceneId) {
		_sceneOfLayoutElement.put(layoutElementId, sceneId);
	}

	/** The article (x) and the screen in the article (y) of each layout element. */
	public Map<String, Point> getLayoutElementByPage() {
		return _layoutElementByPage;
	}

	public SectionList getSectionList() {
		return _sectionList;
	}

	public TocContent getTocContent() {
		return _tocContent;
	}

	public void setTocContent(TocContent tocContent) {
		_tocContent = tocContent;
	}

	public MenuBarDescription getMenuBar() {
		return _menuBar;
	}

	public void setMenuBar(MenuBarDescription menuBar) {
		_menuBar = menuBar;
	}

	public SideToolbarDescription getSideToolbarDescription() {
		return _sideToolbarDescription;
	}

	public void setSideToolbarDescription(SideToolbarDescription sideToolbarDescription) {
		_sideToolbarDescription = sideToolbarDescription;
	}

	public AVEGallery getGallery() {
		return _gallery;
	}

	public void setGallery(AVEGallery gallery) {
		_gallery = gallery;
	}

	public ReaderSettings getReaderSettings() {
		return _readerSettings;
	}

	/**
	 * @param pagingMode 0 by article, 1 linear (the pages of all articles in one row)
	 */
	public void setReadingOptions(boolean rightToLeftMode, boolean swipeEnabled, NavigationModeType articleNavigation,
			int pagingMode, boolean fadeTransitionEnable, boolean search) {
		_rightToLeftMode = rightToLeftMode;
		_swipeEnabled = swipeEnabled;
		_articleNavigation = articleNavigation;
		_pagingMode = pagingMode;
		_fadeTransitionEnable = fadeTransitionEnable;
		_search = search;
	}

	public boolean isRightToLeftMode() {
		return _rightToLeftMode;
	}

	public boolean isSwipeEnabled() {
		return _swipeEnabled;
	}

	public NavigationModeType getArticleNavigation() {
		return _articleNavigation;
	}

	public int getPagingMode() {
		return _pagingMode;
	}

	public boolean hasFadeTransitionEnable() {
		return _fadeTransitionEnable;
	}

	public boolean canSearch() {
		return _search;
	}

	/** The bookmarks and notes of the document's reader, given by the reader that opens it. */
	public AnnotationsManager getAnnotationsManager() {
		return _annotationsManager;
	}

	public void setAnnotationsManager(AnnotationsManager annotationsManager) {
		_annotationsManager = annotationsManager;
	}

	/** True when every screen of the best layout has its preview files. */
	public boolean hasAllPreviews(Context context) {
		LayoutDescription layout = getBestLayout(context);
		for (Article article : _articles) {
			for (Page page : article.getLayout(layout).getPages()) {
				if (page.getPreviewFilePath() == null) {
					return false;
				}
				for (String preview : SpreadHelper.splitString(page.getPreviewFilePath())) {
					if (!new File(preview).exists()) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
