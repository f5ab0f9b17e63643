/*
 * Builds the row list on notifyDataSetChanged from the caller's list and the current query. The
 * Filter from getFilter does no matching itself: performFiltering only normalises the typed text,
 * and publishResults stores it and rebuilds the rows.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.ralvavan.dp.reader.annotations.AnnotationItemView;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of annotations and notes, filtered by a text: the rows shown are the items of the given
 * list whose title, note or text holds it, whatever the case. The given list may change: the rows
 * follow it on each notifyDataSetChanged.
 */
public class AnnotationItemAdapter extends AFGenAdapter<AnnotationItem> implements Filterable
{
    private final List<AnnotationItem> _allItems;
    /**
     * Empty means every item is shown; otherwise it holds the trimmed, lower-cased text from
     * performFiltering.
     */
    private String _query = "";

    public AnnotationItemAdapter(Context context, List<AnnotationItem> items, Class<AnnotationItemView> itemViewClass)
    {
        super(context, new ArrayList<AnnotationItem>(items), itemViewClass);
        // The superclass gets a copy, but the caller's own list is kept, so items added to it
        // later appear on the next notifyDataSetChanged.
        _allItems = items;
    }

    @Override
    public void notifyDataSetChanged()
    {
        List<AnnotationItem> shown = new ArrayList<>();
        for (AnnotationItem item : _allItems)
        {
            // An item whose annotation is null is shown only while the query is empty. For
            // example, query "red" matches the title "Red note".
            if (_query.isEmpty() || matches(item.getAnnotation()))
                shown.add(item);
        }
        _dataItems = shown;
        super.notifyDataSetChanged();
    }

    private boolean matches(IAnnotation annotation)
    {
        return annotation != null && (contains(annotation.getTitle()) || contains(annotation.getNote()) || contains(annotation.getText()));
    }

    private boolean contains(String text)
    {
        // Only the text is lower-cased here because the query already was, with the same default
        // locale.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(_query);
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // A null constraint clears the filter, and "  Foo " becomes "foo".
                results.values = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                _query = (String) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
