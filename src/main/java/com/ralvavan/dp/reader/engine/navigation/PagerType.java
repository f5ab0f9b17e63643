package com.ralvavan.dp.reader.engine.navigation;

/**
 * What the screens of a pager are: the articles of a document, or the pages of one article.
 */
public enum PagerType {
	/**
	 * A pager is PagerPage unless set otherwise.
	 */
	PagerArticle, PagerPage
}
