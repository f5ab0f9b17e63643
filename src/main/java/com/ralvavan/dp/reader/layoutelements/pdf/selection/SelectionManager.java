package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;

/**
 * The selection of text on PDF pages, for their annotations, and where a page's annotations are
 * kept.
 */
public class SelectionManager {

	/**
	 * Finds what a page's annotations are kept under.
	 */
	public static class ContextHelper {

		/** The place of the element's page: its article, screen and page. */
		public String getContextFor(LayoutElement<?> layoutElement) {
			// The key is the path of the element's location.
			return layoutElement.getLocation().getPath();
		}
	}

	private static SelectionManager instance;

	private final ContextHelper contextHelper = new ContextHelper();

	/**
	 * Synchronized so two threads calling it first still share one instance.
	 */
	public static synchronized SelectionManager getInstance() {
		if (instance == null) {
			instance = new SelectionManager();
		}
		return instance;
	}

	public ContextHelper getContextHelper() {
		return contextHelper;
	}
}
