package com.ralvavan.dp.connection.model;

import android.content.Context;

import java.util.HashMap;

/**
 * A featured item read without its key, as the older featured-items request gives it.
 */
public class FeaturedItem extends FeaturedItemInfo {

    public FeaturedItem(Context context, HashMap<String, Object> featuredItem) {
        // A null key: the parent reads everything else from the map.
        super(context, null, featuredItem);
    }
}
