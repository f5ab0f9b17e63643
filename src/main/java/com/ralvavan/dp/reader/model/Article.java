package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A section of the document: a title and its screens in each layout of the document. Without a
 * context, it counts the screens of the layout that suits the device best.
 */
public class Article {

	private String _title;
	private AVEDocument _document;
	private Map<String, Layout> _layouts = new HashMap<String, Layout>();
	private int _currentPageIndex;

	public Article(AVEDocument document, String title) {
		_document = document;
		_title = title;
	}

	public String getTitle() {
		return _title;
	}

	/** The screens of the given layout; an empty layout when the article has none for it. */
	public Layout getLayout(LayoutDescription layoutDescription) {
		String name = layoutDescription == null ? null : layoutDescription.getName();
		if (!_layouts.containsKey(name)) {
			_layouts.put(name, new Layout());
		}
		return _layouts.get(name);
	}

	private Layout getBestLayout(Context context) {
		return getLayout(_document.getBestLayout(context));
	}

	/** The screen at the index in the best layout, or null. */
	public Page getPage(Context context, int index) {
		Layout layout = getBestLayout(context);
		return index >= 0 && index < layout.getPages().size() ? layout.getPages().get(index) : null;
	}

	/** The screen the reader last showed in this article (the first at start), or null. */
	public Page getCurrentPage(Context context) {
		return getPage(context, _currentPageIndex);
	}

	public void setCurrentPageIndex(int currentPageIndex) {
		_currentPageIndex = currentPageIndex;
	}

	public int getNbrTotalScreen() {
		return getBestLayout(null).getPages().size();
	}

	/** The pages of all screens, each page of a spread counted. */
	public int getNbrTotalPages() {
		int count = 0;
		for (Page page : getBestLayout(null).getPages()) {
			count += page instanceof Spread ? ((Spread) page).getPages().size() : 1;
		}
		return count;
	}
}
