/*
 * Adapts the Google Play services MapView to the MapDelegate interface. The constructor sets the
 * starting camera and a normal map type. Every other method fetches the GoogleMap again through
 * getMap() into the map field before using it. The onCreate, onResume, onPause and onDestroy
 * methods that MapDelegate requires are the ones inherited from the base MapView. Location comes
 * from the map's my-location layer, with the LocationManager's last known location as a fallback,
 * and listeners are wrapped so callers receive LocationListener2 and CameraChangeListener
 * callbacks.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressLint("ViewConstructor")
public class MapGoogleMapView extends com.google.android.gms.maps.MapView implements MapDelegate
{
    /** A GoogleMap reference. */
    private GoogleMap map;

    /** The MarkerOptions to configure marker and associated popup window. */
    private MarkerOptions markerOptions;

    /** The location object. */
    private Location lastLocation;

    /** The camera position. */
    private CameraPosition2 cameraPosition;

    private boolean mapReady = false;

    /**
     * The zoom arrives as an int, so a fractional starting zoom level cannot be set here.
     */
    public MapGoogleMapView(Context context, double latitude, double longitude, int zoom)
    {

        // Map view creation from latitude and longitude of the place and zoom
        // level
        super(context, new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL).camera(
                new CameraPosition.Builder().zoom(zoom).target(new LatLng(latitude, longitude)).build()));
    }

    @Override
    public MapView getView()
    {
        return this;
    }

    @Override
    public void setMapType(LEMapDescription.LEMapType mapType)
    {

        map = this.getMap();
        // Each LEMapType maps to the matching GoogleMap constant; a null or other value leaves the
        // type unchanged.
        if (mapType == LEMapDescription.LEMapType.STANDARD)
        {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else if (mapType == LEMapDescription.LEMapType.SATELLITE)
        {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        else if (mapType == LEMapDescription.LEMapType.HYBRID)
        {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        else if (mapType == LEMapDescription.LEMapType.TERRAIN)
        {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
    }

    @Override
    public void addPin(double latitude, double longitude, String title, String snippet, MapAnnotationDescription.MapPinColor pinColor)
    {

        map = this.getMap();
        // Each known color gives a default marker with the matching hue. The title and snippet
        // become the marker's info window text.
        if (pinColor == MapAnnotationDescription.MapPinColor.RED)
        {
            markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        }
        else if (pinColor == MapAnnotationDescription.MapPinColor.VIOLET)
        {
            markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
        }
        else if (pinColor == MapAnnotationDescription.MapPinColor.GREEN)
        {
            markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).title(title).snippet(snippet)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }

        map.addMarker(markerOptions);

        // The adapter is set again on every addPin and applies to every marker. Returning null
        // from getInfoWindow keeps the default window frame, and getInfoContents fills it with a
        // non-bubbled MapMarkerInfoWindow because the frame already draws the bubble.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                MapMarkerInfoWindow infoWindow = new MapMarkerInfoWindow(getContext());
                infoWindow.setContent(marker.getTitle(), marker.getSnippet(), false);

                return infoWindow;
            }
        });

    }

    @Override
    public void setGeolocalisation(boolean geolocalised, boolean locationButton)
    {
        map = this.getMap();
        // The button flag writes the same UI setting as the mylocation flag of
        // setMapControlsSettings, so whichever call runs last wins.
        map.setMyLocationEnabled(geolocalised);
        map.getUiSettings().setMyLocationButtonEnabled(locationButton);
    }

    @Override
    public void moveToMyLocation()
    {

        // getMyLocation can switch on the my-location layer as a side effect. Without any location
        // only a debug line is logged; otherwise the camera animates to the location at zoom 13.
        map = this.getMap();
        lastLocation = getMyLocation();

        if (lastLocation != null)
        {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), 13);
            map.animateCamera(cameraUpdate);
        }
        else
        {
            Log.d("Location", "Location value is null!!!");
        }
    }

    public Location getMyLocation()
    {
        map = this.getMap();
        // If the my-location layer was off, this enables it with its button hidden and leaves it
        // enabled afterwards.
        if (!isMyLocationEnabled())
        {
            setGeolocalisation(true, false);
        }

        if ((lastLocation = map.getMyLocation()) != null)
        {
            return lastLocation;
        }
        else
        {
            // When the layer has no location yet, this falls back to the last known location of
            // the best provider, disabled providers included. That result can itself be null.
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = locationManager.getBestProvider(new Criteria(), false);
            lastLocation = locationManager.getLastKnownLocation(locationProvider);
            return lastLocation;
        }
    }

    @Override
    public boolean isMyLocationEnabled()
    {
        map = this.getMap();
        return map.isMyLocationEnabled();
    }

    @Override
    public void animateTo(double latitude, double longitude, float zoom)
    {

        // Compares the current target and the requested point after flooring both to four
        // decimals. For example, 48.85837 and 48.858399 both floor to 48.8583, so if the
        // longitudes also agree nothing happens, even when the zoom differs.
        map = this.getMap();
        CameraPosition mapPosition = map.getCameraPosition();
        double mapLatitude = mapPosition.target.latitude;
        double mapLongitude = mapPosition.target.longitude;

        // Animate to a new position only if it's different
        if ((Math.floor(mapLatitude * 10000) / 10000 != Math.floor(latitude * 10000) / 10000)
                || (Math.floor(mapLongitude * 10000) / 10000 != Math.floor(longitude * 10000) / 10000))
        {
            // Scrolling is off during the animation. onFinish turns only scrolling back on, while
            // onCancel turns on every gesture type, including ones disabled through
            // setMapGesturesSettings.
            map.getUiSettings().setScrollGesturesEnabled(false);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
            map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    map.getUiSettings().setScrollGesturesEnabled(true);

                }

                @Override
                public void onCancel()
                {
                    map.getUiSettings().setAllGesturesEnabled(true);
                }
            });
        }
    }

    @Override
    public void jumpTo(double latitude, double longitude, float zoom)
    {
        // Moves the camera at once, with no animation and no check against the current position.
        map = this.getMap();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        this.map.moveCamera(cameraUpdate);
    }

    @Override
    public void setMapGesturesSettings(boolean gesturesZoom, boolean gesturesRotate, boolean gesturesScroll,
            boolean gesturesTilt)
    {
        // Each flag switches one gesture type on the current map; animateTo changes the scroll
        // setting while it runs.
        map = this.getMap();
        map.getUiSettings().setZoomGesturesEnabled(gesturesZoom);
        map.getUiSettings().setRotateGesturesEnabled(gesturesRotate);
        map.getUiSettings().setScrollGesturesEnabled(gesturesScroll);
        map.getUiSettings().setTiltGesturesEnabled(gesturesTilt);
    }

    @Override
    public void setMapControlsSettings(boolean zoomcontrols, boolean compass, boolean mylocation)
    {
        map = this.getMap();
        map.getUiSettings().setZoomControlsEnabled(zoomcontrols);
        map.getUiSettings().setCompassEnabled(compass);
        map.getUiSettings().setMyLocationButtonEnabled(mylocation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralvavan.dp.reader.layoutelements.map.MapDelegate#getCameraPosition
     * ()
     */
    @Override
    public CameraPosition2 getCameraPosition()
    {
        map = this.getMap();
        // A map type outside the four handled constants leaves mapType null in the result.
        LEMapDescription.LEMapType mapType = null;
        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
        {
            mapType = LEMapDescription.LEMapType.STANDARD;
        }
        else if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE)
        {
            mapType = LEMapDescription.LEMapType.SATELLITE;
        }
        else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID)
        {
            mapType = LEMapDescription.LEMapType.HYBRID;
        }
        else if (map.getMapType() == GoogleMap.MAP_TYPE_TERRAIN)
        {
            mapType = LEMapDescription.LEMapType.TERRAIN;
        }

        // The result is also stored in cameraPosition, replacing the previous value.
        cameraPosition = new CameraPosition2(map.getCameraPosition().target.latitude,
                map.getCameraPosition().target.longitude, map.getCameraPosition().zoom, mapType);
        return cameraPosition;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralvavan.dp.reader.layoutelements.map.MapDelegate#setOnMyLocationChangeListener
     * (com.ralvavan.dp.reader.layoutelements.map.LocationListener2)
     */
    @Override
    public void setOnMyLocationChangeListener(final LocationListener2 listener)
    {
        map = this.getMap();

        // Each call replaces the map's previous my-location listener, so only the latest
        // LocationListener2 is notified.
        GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener = new GoogleMap.OnMyLocationChangeListener()
        {

            @Override
            public void onMyLocationChange(Location location)
            {
                listener.onLocationChanged(location);
            }
        };

        map.setOnMyLocationChangeListener(onMyLocationChangeListener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ralvavan.dp.reader.layoutelements.map.MapDelegate#setOnCameraChangeListener
     * (com.ralvavan.dp.reader.layoutelements.map.CameraChangeListener)
     */
    @Override
    public void setOnCameraChangeListener(final CameraChangeListener listener)
    {

        map = this.getMap();

        GoogleMap.OnCameraChangeListener onCameraChangeListener = new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition camera)
            {
                // The listener receives a CameraPosition2 rebuilt by getCameraPosition, which adds
                // the map type to the target and zoom.
                listener.onCameraChanged(getCameraPosition());
            }
        };

        map.setOnCameraChangeListener(onCameraChangeListener);
    }

    @Override
    public void initialize(Context context)
    {
        try
        {
            // Initializes the maps library, which CameraUpdateFactory and BitmapDescriptorFactory
            // need before use. Any exception is printed and not rethrown, so callers cannot tell
            // whether initialization succeeded.
            MapsInitializer.initialize(getContext());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
