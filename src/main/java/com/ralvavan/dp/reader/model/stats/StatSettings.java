package com.ralvavan.dp.reader.model.stats;

/**
 * The settings of one stats service; its type is the number its operations are registered under
 * in StatOperationFactory.
 */
public abstract class StatSettings {

	public abstract int getType();

	/**
	 * @return The String.format pattern of a page's name over the issue id, page id and title, or
	 * null for the page id alone.
	 */
	public String getPagePattern() {
		// Null here, so StatEvent.getPageName gives the page id alone.
		return null;
	}
}
