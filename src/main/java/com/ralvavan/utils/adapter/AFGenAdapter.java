package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A list adapter over a list of items whose rows are views of one class: each row is built through
 * the class's (Context) constructor, reused when it can be, and given its item through
 * AFIGenItem.updateModel.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    protected Context _context;
    protected List<T> _dataItems;
    protected Class<? extends View> _itemViewClass;

    public AFGenAdapter(Context context, List<T> dataItems, Class<? extends View> itemViewClass) {
        _context = context;
        _dataItems = dataItems;
        _itemViewClass = itemViewClass;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, but getItem still needs a list.
        return _dataItems == null ? 0 : _dataItems.size();
    }

    @Override
    public T getItem(int position) {
        return _dataItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = initializeView(convertView);
        ((AFIGenItem<T>) view).updateModel(getItem(position));
        return view;
    }

    /**
     * @return convertView when it is a row of the adapter's class, else a new row
     */
    protected View initializeView(View convertView) {
        // The class must match exactly, so a recycled row of another class, even a subclass, is
        // not reused.
        if (convertView != null && convertView.getClass() == _itemViewClass) {
            return convertView;
        }
        try {
            // The row class needs a public constructor that takes only a Context.
            Constructor<? extends View> constructor = _itemViewClass.getConstructor(Context.class);
            return constructor.newInstance(_context);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot build a row of " + _itemViewClass, e);
        }
    }
}
