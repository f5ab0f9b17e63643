/*
 * Shows one SearchResult as two stacked lines, the found text above its article and page, padded
 * by 8dp on every side.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of the search results: the text found, and its article and page.
 */
public class SearchItemView extends AFItem {

	private final TextView textView;
	private final TextView placeView;

	public SearchItemView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		int padding = DensityUtils.dpToPx(8);
		setPadding(padding, padding, padding, padding);
		textView = new TextView(context);
		placeView = new TextView(context);
		addView(textView);
		addView(placeView);
	}

	@Override
	public void updateModel(Object model) {
		// The model must be a SearchResult; its indices are zero-based, so article 0, page 2 is
		// shown as 1 and 3.
		SearchResult result = (SearchResult) model;
		textView.setText(result.getText());
		placeView.setText(getContext().getString(R.string.afdpreaderengine_search_result_place, result.getArticleIndex() + 1, result.getPageIndex() + 1));
	}

	/**
	 * The found text takes the text color and the place line the accent color.
	 */
	public void setColors(int textColor, int accentColor) {
		textView.setTextColor(textColor);
		placeView.setTextColor(accentColor);
	}
}
