package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named place of the document: a page, or a marker inside a layout element of a page. The
 * parser stamps it with the article and the page in the article where it stands.
 */
public class Anchor implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum AnchorType {
		Page, SublayoutMarker
	}

	private String _name;
	private AnchorType _anchorType;
	private String _layoutElementID;
	private int _articleIndex;
	private int _pageIndexInArticle;

	/**
	 * @param layoutElementID the element holding the marker, or null for an anchor on the page itself
	 */
	public Anchor(String name, String layoutElementID) {
		_name = name;
		_layoutElementID = layoutElementID;
		_anchorType = layoutElementID == null ? AnchorType.Page : AnchorType.SublayoutMarker;
	}

	public String getName() {
		return _name;
	}

	public AnchorType getAnchorType() {
		return _anchorType;
	}

	public String getLayoutElementID() {
		return _layoutElementID;
	}

	public int getArticleIndex() {
		return _articleIndex;
	}

	public void setArticleIndex(int articleIndex) {
		_articleIndex = articleIndex;
	}

	public int getPageIndexInArticle() {
		return _pageIndexInArticle;
	}

	public void setPageIndexInArticle(int pageIndexInArticle) {
		_pageIndexInArticle = pageIndexInArticle;
	}
}
