package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * Maps the page positions given without section ("readerLocation://-1/screen/page", the screen
 * counted from the start of the document) onto the document's articles.
 */
public class SectionList {

	/**
	 * Read on each call, so articles added after construction are counted too.
	 */
	private AVEDocument _document;

	public SectionList(AVEDocument document) {
		_document = document;
	}

	/**
	 * The location in article, screen in the article and page in the screen; other locations, and
	 * screens past the end, are returned as they are.
	 */
	public ReaderLocation mapGoToLocation(ReaderLocation location) {
		if (location instanceof PagePositionLocation && !((PagePositionLocation) location).isSectionEnabled()) {
			PagePositionLocation position = (PagePositionLocation) location;
			// Without a section, this number is the screen counted from the start of the document.
			int screen = position.getNumSection();
			// Takes off each article's screens until the screen falls inside one. With articles of
			// 3 and 5 screens, screen 4 gives article 1, screen 1, and screen 8 matches none.
			for (int article = 0; article < _document.getArticles().size(); article++) {
				int screens = _document.getArticle(article).getNbrTotalScreen();
				if (screen < screens) {
					// The page in the screen is kept as it is.
					return new PagePositionLocation(article, screen, position.getNumSpread());
				}
				screen -= screens;
			}
		}
		// Reached by located positions, by other location kinds, and by screens past the last
		// article.
		return location;
	}
}
