// Stand-in for Amazon Maps v1 (com.amazon.geo.maps.MapView): a plain view of a map, keeping its centre, zoom, satellite mode and overlays, which it draws and hands its taps to; views are placed on it at places.
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /** A view placed at a place of the map shifted by an offset, its side or corner of the alignment (gravity) there. */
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
    private Point _down;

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

    /**
     * Does nothing in this stub, unlike Amazon Maps, which shows or hides the map's built-in zoom
     * buttons.
     */
    public void setBuiltInZoomControls(boolean enabled) {
    }

    /**
     * Does nothing in this stub, unlike Amazon Maps, which shows the zoom buttons.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    /** The overlays, in their order, under the views placed on the map. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : _overlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * A tap (a touch that does not move) goes to the overlays, the last added first, until one takes it: the point of
     * the item whose marker is under the finger, or else the place there.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _down = new Point((int) event.getX(), (int) event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && _down != null
                && Math.hypot(event.getX() - _down.x, event.getY() - _down.y) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            GeoPoint point = null;
            for (int i = _overlays.size() - 1; i >= 0 && point == null; i--) {
                if (_overlays.get(i) instanceof ItemizedOverlay) {
                    OverlayItem item = ((ItemizedOverlay<?>) _overlays.get(i)).itemAt(this, _down.x, _down.y);
                    point = item != null ? item.getPoint() : null;
                }
            }
            point = point != null ? point : getProjection().fromPixels(_down.x, _down.y);
            for (int i = _overlays.size() - 1; i >= 0 && !_overlays.get(i).onTap(point, this); i--) {
            }
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Point pixels = new Point();
        Rect aligned = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                getProjection().toPixels(params.point, pixels);
                // laid out by its gravity, the child's side or corner stands on the map's own: moved from there to the place
                Gravity.apply(params.gravity, 0, 0, new Rect(0, 0, getWidth(), getHeight()), aligned);
                child.setTranslationX(pixels.x + params.x - aligned.left);
                child.setTranslationY(pixels.y + params.y - aligned.top);
            }
        }
    }
}
