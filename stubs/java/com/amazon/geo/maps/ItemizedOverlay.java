// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.ItemizedOverlay): pins drawn with one marker; a tap on one of them goes to onTap(int).
package com.amazon.geo.maps;

import android.graphics.Canvas;
import android.graphics.Point;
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

    /** Each item's marker, its bounds around the pixels where the map's projection puts the item. */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point pixels = new Point();
        for (Item item : _items) {
            mapView.getProjection().toPixels(item.getPoint(), pixels);
            canvas.save();
            canvas.translate(pixels.x, pixels.y);
            _marker.draw(canvas);
            canvas.restore();
        }
    }

    /** The item whose marker covers these pixels of the map, the last drawn first; null if none. */
    Item itemAt(MapView mapView, int x, int y) {
        Point pixels = new Point();
        for (int i = _items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(_items.get(i).getPoint(), pixels);
            if (_marker.getBounds().contains(x - pixels.x, y - pixels.y)) {
                return _items.get(i);
            }
        }
        return null;
    }

    /** A tap at a point: the item placed there, if any, is tapped. */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        // Only a tap at an item's exact place counts in this stub, unlike Amazon Maps, which
        // hit-tests the marker's bounds around the tapped point.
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
