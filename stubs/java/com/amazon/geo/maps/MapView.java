// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.MapView): a plain view of a map, keeping its centre, zoom, satellite mode and overlays; views are placed on it at places.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** A view placed at a place of the map, shifted by an offset, aligned by gravity. */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public GeoPoint point;
        public int x;
        public int y;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height, alignment);
            this.point = point;
            this.x = x;
            this.y = y;
        }
    }

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final MapController _controller = new MapController(this);
    private final List<Overlay> _overlays = new ArrayList<Overlay>();

    public MapView(Context context, String apiKey) {
        super(context);
        setSatellite(false);
    }

    public MapController getController() {
        return _controller;
    }

    public List<Overlay> getOverlays() {
        return _overlays;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setSatellite(boolean satellite) {
        setBackgroundColor(satellite ? Color.rgb(40, 70, 40) : Color.rgb(235, 230, 220));
    }

    public void setBuiltInZoomControls(boolean enabled) {
    }

    public void displayZoomControls(boolean takeFocus) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point pixels = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                getProjection().toPixels(params.point, pixels);
                child.setTranslationX(pixels.x - params.x - child.getLeft());
                child.setTranslationY(pixels.y - params.y - child.getTop());
            }
        }
    }
}
