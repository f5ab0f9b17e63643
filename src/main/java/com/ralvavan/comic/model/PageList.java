package com.ralvavan.comic.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a comic in reading order; each lookup gives null for an unknown id or past the ends.
 */
public class PageList {
	private List<Page> pages = new ArrayList<Page>();

	/** Adds a page after the others, its index the number of pages before it. */
	public Page addPage(String iId, String iImage) {
		// The index is the number of pages already added: the third page gets 2.
		Page page = new Page(iId, pages.size(), iImage);
		pages.add(page);
		return page;
	}

	/** @return the first page, or null when there is none */
	public Page getDefaultPage() {
		return pages.isEmpty() ? null : pages.get(0);
	}

	public Page getPage(String iId) {
		int position = indexOf(iId);
		return position >= 0 ? pages.get(position) : null;
	}

	public Page getNextPage(String iPageId) {
		int position = indexOf(iPageId);
		return position >= 0 && position + 1 < pages.size() ? pages.get(position + 1) : null;
	}

	public Page getPreviousPage(String iPageId) {
		int position = indexOf(iPageId);
		// position > 0 rules out both the first page and an unknown id (-1).
		return position > 0 ? pages.get(position - 1) : null;
	}

	private int indexOf(String iId) {
		for (int i = 0; i < pages.size(); i++) {
			// With duplicate ids the first page is the one found.
			if (pages.get(i).getId().equals(iId))
				return i;
		}
		return -1;
	}
}
