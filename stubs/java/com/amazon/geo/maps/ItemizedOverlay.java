// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.ItemizedOverlay): pins drawn with one marker; a tap on one of them goes to onTap(int).
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable _marker;
    private final List<Item> _items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable marker) {
        _marker = marker;
    }

    /** The marker with its bounds set so that its bottom centre is on the place. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    /** Reads the items again after they changed. */
    protected final void populate() {
        _items.clear();
        for (int i = 0; i < size(); i++) {
            _items.add(createItem(i));
        }
    }

    /** A tap at a point: the item placed there, if any, is tapped. */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        for (int i = 0; i < _items.size(); i++) {
            GeoPoint place = _items.get(i).getPoint();
            if (place.getLatitudeE6() == point.getLatitudeE6() && place.getLongitudeE6() == point.getLongitudeE6()) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
