/*
 * Adapter over annotation items that shows each item with the given item view class and wires its
 * delete button. A delete first removes the annotation through the annotations manager, then drops
 * the item from the adapter's own data list and redraws the list.
 */
package com.ralvavan.dp.reader.gui.quickaction;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.annotations.BookmarkItemView;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

public class BookmarkAdapter extends AFGenAdapter<AnnotationItem> {

    protected AnnotationsManager annotationsManager;

    public BookmarkAdapter(Context context, AnnotationsManager annotationsManager,
            List<AnnotationItem> itemSources, Class<BookmarkItemView> itemViewClass) {
        super(context, itemSources, itemViewClass);
        this.annotationsManager = annotationsManager;
    }

    @Override
    protected View initializeView(View convertView) {
        convertView = super.initializeView(convertView);

        // initialize the delete button
        BookmarkItemView bookmarkView = (BookmarkItemView) convertView;
        bookmarkView.setOnDeleteButtonClickListener(new BookmarkItemView.BookmarkDeleteListener() {
            @Override
            public void onDeleteBookmark(AnnotationItem item) {
                annotationsManager.delete(item.getAnnotation());
                // _dataItems is the base adapter's list. Removing the item from it and notifying
                // makes the grid drop the deleted row at once.
                _dataItems.remove(item);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
