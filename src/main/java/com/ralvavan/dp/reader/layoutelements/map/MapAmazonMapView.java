/*
 * Adapts the Amazon maps MapView to the MapDelegate interface, so the map layout element can drive
 * it the same way as the Google variant. Pins are grouped by color into three PinOverlay
 * instances, and each one is inserted into the map's overlay list the first time it receives a
 * pin. Tapping a pin builds a MapMarkerInfoWindow, attaches it as a child view anchored at the
 * pin's GeoPoint and pans there; a later tap on that overlay removes it and restores the zoom
 * controls. The user's position comes from a MyLocationOverlay whose updates follow onResume and
 * onPause through the locationRequested flag. An external listener is fed by a separately
 * registered LocationManager listener, which onDestroy unregisters.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.OverlayItem;
import com.amazon.geo.maps.Projection;
import com.ralvavan.dp.reader.engine.EngineResources;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class MapAmazonMapView extends com.amazon.geo.maps.MapView implements MapDelegate
{

    /** The location overlay used to display my location. */
    private MyLocationOverlay myLocationOverlay;

    /** The MapController to handle map view functionalities. */
    private MapController mapController;

    /** The pin overlays, one per pin color. */
    private PinOverlay redOverlay, violetOverlay, greenOverlay;

    /**
     * The OverlayItem most recently built by addPin. It is overwritten on every call, including
     * calls with a color that no overlay accepts.
     */
    private OverlayItem lastItem;

    /** Whether location display was requested, so it can be restored on resume. */
    private boolean locationRequested;

    /** The listener currently registered with the location service, if any. */
    private LocationListener myLocationListener;

    /**
     * Builds the map with the given API key and takes its controller. It prepares the location
     * overlay and the three pin overlays but adds none of them to the map yet.
     */
    public MapAmazonMapView(Context context, String apiKey)
    {
        super(context, apiKey);
        // extract MapController and MyLocationOverlay
        mapController = getController();
        myLocationOverlay = new MyLocationOverlay(getContext() /* Context */,
                this /* MapView */);

        setBuiltInZoomControls(true);
        displayZoomControls(true);

        setClickable(true);

        // Every overlay index is taken from the overlay list as it stands now, so all three share
        // the same value: 0 for an empty or one-entry list, or 2 when the list holds 3 overlays.
        redOverlay = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_red),
                Math.max(getOverlays().size() - 1, 0));
        violetOverlay = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_purple),
                Math.max(getOverlays().size() - 1, 0));
        greenOverlay = new PinOverlay(getResources().getDrawable(EngineResources.DrawableIds.afdpreaderengine_marker_green),
                Math.max(getOverlays().size() - 1, 0));

    }

    @Override
    public boolean onTrackballEvent(MotionEvent event)
    {
        return super.onTrackballEvent(event);
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void setMapType(LEMapDescription.LEMapType mapType)
    {
        // Only STANDARD turns satellite imagery off. SATELLITE, HYBRID and TERRAIN all turn it on,
        // and any other value, null included, leaves the current mode unchanged.
        if (mapType == LEMapDescription.LEMapType.STANDARD)
        {
            this.setSatellite(false);
        }
        else if (mapType == LEMapDescription.LEMapType.SATELLITE)
        {
            this.setSatellite(true);
        }
        else if (mapType == LEMapDescription.LEMapType.HYBRID)
        {
            this.setSatellite(true);
        }
        else if (mapType == LEMapDescription.LEMapType.TERRAIN)
        {
            this.setSatellite(true);
        }
    }

    @Override
    public void addPin(double latitude, double longitude, String title, String snippet, MapAnnotationDescription.MapPinColor pinColor)
    {
        // Degrees are converted to the integer microdegrees that GeoPoint takes.
        GeoPoint point = new GeoPoint(toE6(latitude),
                toE6(longitude));
        lastItem = new OverlayItem(point, title,
                snippet);

        // A color other than RED, VIOLET or GREEN matches no branch, so the item is built but
        // shown on no overlay.
        if (pinColor == MapAnnotationDescription.MapPinColor.RED)
        {
            redOverlay.addItem(lastItem);
            // The overlay is inserted into the list at its stored index the first time a pin of
            // this color is added.
            if (!getOverlays().contains(redOverlay))
            {
                getOverlays().add(redOverlay.getIndex(), redOverlay);
            }
        }
        else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET)
        {
            violetOverlay.addItem(lastItem);
            if (!getOverlays().contains(violetOverlay))
            {
                getOverlays().add(violetOverlay.getIndex(), violetOverlay);
            }
        }
        else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN)
        {
            greenOverlay.addItem(lastItem);
            if (!getOverlays().contains(greenOverlay))
            {
                getOverlays().add(greenOverlay.getIndex(), greenOverlay);
            }
        }

    }

    @Override
    public void setGeolocalisation(boolean geolocalised, boolean locationButton)
    {
        // Stored so that onResume re-enables location updates only when location was last
        // requested.
        locationRequested = geolocalised;
        if (geolocalised == true)
        {
            myLocationOverlay.enableMyLocation();
            // The location overlay is added the first time location is turned on, and it is not
            // removed when location is turned off. Only the fix updates stop.
            if (!getOverlays().contains(myLocationOverlay))
            {
                getOverlays().add(myLocationOverlay);
            }
        }
        else
        {
            myLocationOverlay.disableMyLocation();
        }
    }

    /**
     * Returns the overlay's most recent location, which can be null; moveToMyLocation checks for
     * that.
     */
    public Location getMyLocation()
    {
        return myLocationOverlay.getLastFix();
    }

    @Override
    public void moveToMyLocation()
    {
        // With no location, only a debug line is logged and the camera stays put. Otherwise the
        // map animates to the location and zooms to the fixed level 17.
        if (getMyLocation() != null)
        {

            double myLatitude = getMyLocation().getLatitude();
            double myLongitude = getMyLocation().getLongitude();
            GeoPoint myPoint = new GeoPoint(toE6(myLatitude),
                    toE6(myLongitude));
            mapController.animateTo(myPoint);
            mapController.setZoom(17);
        }
        else
        {
            Log.d("Location", "Location value is null!!!");
        }
    }

    @Override
    public boolean isMyLocationEnabled()
    {
        return myLocationOverlay.isMyLocationEnabled();
    }

    /**
     * The int cast truncates the float zoom, so 14.7 becomes zoom level 14.
     */
    @Override
    public void animateTo(double latitude, double longitude, float zoom)
    {
        GeoPoint point = new GeoPoint(toE6(latitude),
                toE6(longitude));
        mapController.animateTo(point);
        mapController.setZoom((int) zoom);
    }

    /**
     * Recenters with animation and keeps the current zoom. Used after a pin tap to bring the info
     * window's anchor into view.
     */
    public void panTo(double latitude, double longitude)
    {
        GeoPoint point = new GeoPoint(toE6(latitude),
                toE6(longitude));
        mapController.animateTo(point);
    }

    /**
     * Behaves the same as animateTo on this map: the move is animated and the zoom is truncated to
     * an int.
     */
    @Override
    public void jumpTo(double latitude, double longitude, float zoom)
    {
        GeoPoint point = new GeoPoint(toE6(latitude),
                toE6(longitude));
        mapController.animateTo(point);
        mapController.setZoom((int) zoom);
    }

    @Override
    public void setMapControlsSettings(boolean zoomcontrols, boolean compass, boolean mylocation)
    {
        // no implementation on amazon maps
    }

    @Override
    public void setMapGesturesSettings(boolean zoomGestures, boolean rotateGesture, boolean scrollGestures, boolean tiltGESTURE)
    {
        // no implementation on amazon maps
    }

    /**
     * Always returns null here, so callers of MapDelegate must handle a null camera position.
     */
    @Override
    public CameraPosition2 getCameraPosition()
    {
        // no implementation on amazon maps
        return null;
    }

    @Override
    public void setOnCameraChangeListener(CameraChangeListener listener)
    {
        // no implementation on amazon maps
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // no implementation on amazon maps
    }

    /**
     * Re-enables location updates after onPause only if setGeolocalisation last requested them.
     */
    @Override
    public void onResume()
    {
        if (locationRequested)
        {
            myLocationOverlay.enableMyLocation();
        }
    }

    @Override
    public void onPause()
    {
        // Stops location updates unconditionally but leaves locationRequested untouched, so the
        // next onResume can restore them.
        myLocationOverlay.disableMyLocation();
    }

    @Override
    public void onDestroy()
    {
        // Besides stopping the overlay, this unregisters the LocationManager listener from
        // setOnMyLocationChangeListener, if there is one, and clears it so that a second call does
        // nothing more.
        myLocationOverlay.disableMyLocation();
        if (myLocationListener != null)
        {
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(myLocationListener);
            myLocationListener = null;
        }
    }

    /**
     * Scales degrees to microdegrees and truncates toward zero. For example, 48.8583701 gives
     * 48858370, and -0.0000015 gives -1.
     */
    private int toE6(double coordinate)
    {
        return (int) (coordinate * 1E6);
    }

    /**
     * The inverse of toE6 up to its truncation; for example, 48858370 gives 48.85837.
     */
    private double fromE6(int coordinate)
    {
        return coordinate / 1E6;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    /**
     * An overlay class to manage pins on the map.
     */
    public class PinOverlay extends ItemizedOverlay<OverlayItem>
    {

        // The infoWindow view
        private MapMarkerInfoWindow infoWindow;

        // Array storing pins
        private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

        /**
         * The wrapper holding the info window this overlay last attached to the map view. It is
         * null before the overlay's first pin tap and is removed by onTap(GeoPoint).
         */
        private LinearLayout infoLayout;

        // Index of the overlay in MapView overlays
        private int index;

        /**
         * The drawable kept so that onTap(int) can subtract its bounds height in the info window's
         * vertical offset.
         */
        private Drawable marker;

        // Boolean to handle the currently shown infowindow
        private boolean infoWindowShown;

        /**
         * The base overlay receives the marker through boundCenterBottom, so each pin's bottom
         * center sits on its GeoPoint. The index is the overlay-list position addPin inserts this
         * overlay at.
         */
        public PinOverlay(Drawable marker, int index)
        {
            super(boundCenterBottom(marker));
            this.index = index;
            this.marker = marker;
            this.infoWindowShown = false;
        }

        /**
         * Getter for the overlay index.
         *
         * @return the overlay index
         */
        public int getIndex()
        {
            return index;
        }

        /**
         * The base overlay reads pins through createItem and size, and both of them read the items
         * list. The populate call in addItem makes the base overlay read them again.
         */
        @Override
        protected OverlayItem createItem(int i)
        {
            return items.get(i);
        }

        @Override
        public int size()
        {
            return items.size();
        }

        public void addItem(OverlayItem item)
        {
            items.add(item);
            // notify ItemizedOverlay about data set change
            populate();
        }

        @Override
        public boolean onTap(GeoPoint p, MapView map)
        {
            // The != test compares GeoPoint references, not coordinates. Whenever some item's
            // point is a different object from p and a window is shown, that window is removed and
            // the zoom controls are turned back on, all before delegating to the base class.
            for (OverlayItem item : items)
            {
                if (item.getPoint() != p)
                {
                    if (infoLayout != null && infoWindowShown)
                    {
                        infoWindowShown = false;
                        ((MapView) getView()).removeView(infoLayout);
                        MapAmazonMapView.this.setBuiltInZoomControls(true);
                        MapAmazonMapView.this.displayZoomControls(true);
                    }
                }
            }
            return super.onTap(p, map);
        }

        @Override
        protected boolean onTap(int i)
        {
            // Marks a window as shown so the next onTap(GeoPoint) on this overlay removes it. Each
            // tap builds a new window and wrapper and replaces the infoLayout reference.
            infoWindowShown = true;
            OverlayItem item = createItem(i);
            Projection projection = MapAmazonMapView.this.getProjection();
            Point pointToAnchor = new Point();
            projection.toPixels(item.getPoint(), pointToAnchor);

            infoWindow = new MapMarkerInfoWindow(getContext());
            // The window is bubbled, so it gets the bubble background and 50 pixels of bottom
            // padding.
            infoWindow.setContent(item.getTitle(), item.getSnippet(), true);

            // Setup info windows layout params and add to the map view
            infoLayout = new LinearLayout(getContext());
            infoLayout.setGravity(Gravity.CENTER);
            infoLayout.addView(infoWindow);
            Point displaySize = DeviceUtils.getDisplaySize(getContext());
            // The wrapper is half the display wide and anchored at the pin's GeoPoint with its
            // bottom center there. It is offset by half the window's width and by the window's
            // height less the marker height; on a view not yet laid out, getWidth and getHeight
            // return 0.
            LayoutParams mapLayoutParams = new MapView.LayoutParams(displaySize.x / 2, LayoutParams.WRAP_CONTENT,
                    item.getPoint(),
                    (infoWindow.getWidth() / 2),
                    infoWindow.getHeight() - marker.getBounds().height(),
                    Gravity.BOTTOM | Gravity.CENTER);
            ((MapView) getView()).addView(infoLayout, mapLayoutParams);
            // Converts the pin's microdegrees back to degrees because panTo takes degrees.
            panTo(fromE6(item.getPoint().getLatitudeE6()), fromE6(item.getPoint().getLongitudeE6()));
            return super.onTap(i);
        }

    }

    @Override
    public void setOnMyLocationChangeListener(final LocationListener2 listener)
    {
        LocationListener locationListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            @Override
            public void onProviderEnabled(String provider)
            {

            }

            @Override
            public void onProviderDisabled(String provider)
            {

            }

            @Override
            public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }
        };

        LocationManager locationManager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);

        // The false argument lets getBestProvider return a provider even if that provider is
        // currently disabled.
        String locationProvider = locationManager.getBestProvider(new Criteria(), false);

        // Only one listener is kept registered: the previous one is removed before the new one
        // replaces it in myLocationListener.
        if (myLocationListener != null)
        {
            locationManager.removeUpdates(myLocationListener);
        }
        myLocationListener = locationListener;

        // Zero minimum time and distance request every update the provider produces. The listener
        // stays registered until it is replaced or the view is destroyed.
        locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);

    }

    /**
     * Nothing to do here; the controller, overlays and zoom controls are set up in the
     * constructor.
     */
    @Override
    public void initialize(Context context)
    {

    }
}
