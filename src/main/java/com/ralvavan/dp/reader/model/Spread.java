package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of several pages side by side. Its names, indexes and images are the ";"-joined ones of
 * its pages; it is as wide as its pages together and as high as the highest.
 */
public class Spread extends Page {

	private List<Page> _pages = new ArrayList<Page>();

	public Spread(String index, List<Page> pages, ReaderSettings readerSettings) {
		// The parts come from the pages in list order, and pages with a null value are skipped.
		// Names "a", null and "c" give "a;c". Pages of 300x400 and 300x420 give a size of 600x420.
		super(join(pages, 0), join(pages, 1), index, sizeOf(pages), readerSettings);
		// Replaces the empty list from the field initializer. The caller's list is kept as it is,
		// not copied.
		_pages = pages;
		// Set after super, because the images can only be joined once the pages are known.
		setImages(join(pages, 2), join(pages, 3));
	}

	/**
	 * Field 0 is the name, 1 the page index, 2 the thumbnail path, and any other number the
	 * preview path.
	 */
	private static String join(List<Page> pages, int field) {
		StringBuilder joined = new StringBuilder();
		for (Page page : pages) {
			String value = field == 0 ? page.getName() : field == 1 ? page.getPageIndex()
					: field == 2 ? page.getThumbnailFilePath() : page.getPreviewFilePath();
			if (value != null) {
				// The ";" is added only once something has been written, so there is no separator
				// at the start.
				joined.append(joined.length() > 0 ? ";" : "").append(value);
			}
		}
		return joined.toString();
	}

	private static Constants.Size sizeOf(List<Page> pages) {
		// Starts at 0 by 0, so an empty list of pages gives an empty size.
		Constants.Size size = new Constants.Size();
		for (Page page : pages) {
			size.width += page.getSize().width;
			size.height = Math.max(size.height, page.getSize().height);
		}
		return size;
	}

	public List<Page> getPages() {
		return _pages;
	}

	/** The place of the page in this spread, or -1. */
	public int getIndexForPage(Page page) {
		// Uses Page.equals, and returns -1 for a page that is not in this spread.
		return _pages.indexOf(page);
	}

	/** The spread and each of its pages stand at the same screen of the article. */
	@Override
	public void setPosition(int articleIndex, int indexInArticle, int indexInSpread) {
		// The spread itself always takes place 0, whatever indexInSpread is passed.
		super.setPosition(articleIndex, indexInArticle, 0);
		for (int i = 0; i < _pages.size(); i++) {
			// Each page gets its own place in the spread, counted from 0 in list order.
			_pages.get(i).setPosition(articleIndex, indexInArticle, i);
		}
	}
}
