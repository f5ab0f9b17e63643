package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;

import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a list of annotation items, filtered by a text: an item shows when its title, note,
 * quoted text or page holds the text, whatever the case. The list given is read again each time
 * the data is said to have changed.
 */
public class AnnotationItemAdapter extends AFGenAdapter<AnnotationItem> implements Filterable {

	private final List<AnnotationItem> _allItems;
	private String _query = "";

	public AnnotationItemAdapter(Context context, List<AnnotationItem> items, Class<? extends View> itemViewClass) {
		super(context, new ArrayList<AnnotationItem>(items), itemViewClass);
		_allItems = items;
	}

	@Override
	public void notifyDataSetChanged() {
		List<AnnotationItem> shown = new ArrayList<AnnotationItem>();
		for (AnnotationItem item : _allItems) {
			if (matches(item)) {
				shown.add(item);
			}
		}
		_dataItems = shown;
		super.notifyDataSetChanged();
	}

	private boolean matches(AnnotationItem item) {
		if (_query.isEmpty()) {
			return true;
		}
		IAnnotation annotation = item.getAnnotation();
		String[] texts = {annotation.getTitle(), annotation.getNote(), annotation.getText(), item.getPageNumber()};
		for (String text : texts) {
			if (text != null && text.toLowerCase(Locale.getDefault()).contains(_query)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				results.values = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				_query = (String) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
