package com.ralvavan.comic.model;

/**
 * A chapter of a comic: the pages from its first one up to the next chapter's.
 */
public class Chapter {
	private String id;
	private String title;

	/**
	 * Both values come from a chapter statement. The title is the rest of its line, spaces
	 * included.
	 */
	public Chapter(String iId, String iTitle) {
		this.id = iId;
		this.title = iTitle;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
}
