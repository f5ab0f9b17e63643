package com.ralvavan.dp.reader.engine.search;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A text found in a document: the page that holds it and, on a PDF page, the PDF file and page.
 * An empty result names no page.
 */
public class SearchResult {

	/**
	 * -1 marks the empty result, which names no article, page or PDF page.
	 */
	private int articleIndex = -1;
	private int pageIndex = -1;
	private String text = "";
	private String pdfPath;
	private int pdfPage = -1;

	public SearchResult() {
	}

	SearchResult(int articleIndex, int pageIndex, String text, String pdfPath, int pdfPage) {
		this.articleIndex = articleIndex;
		this.pageIndex = pageIndex;
		this.text = text;
		this.pdfPath = pdfPath;
		this.pdfPage = pdfPage;
	}

	public int getArticleIndex() {
		return articleIndex;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public String getText() {
		return text;
	}

	public String getPdfPath() {
		return pdfPath;
	}

	public int getPdfPage() {
		return pdfPage;
	}

	/**
	 * The location is always the start of the page (offset 0), not the place of the text on it.
	 */
	public ReaderLocation getLocation() {
		return new PagePositionLocation(articleIndex, pageIndex, 0);
	}
}
