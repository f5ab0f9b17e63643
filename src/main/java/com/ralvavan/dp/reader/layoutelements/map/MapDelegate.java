/*
 * Declares the operations the map layout element uses to drive either map implementation. This
 * lets both the Amazon and the Google map views stand behind the same calls, including the hosting
 * component's lifecycle callbacks.
 */
package com.ralvavan.dp.reader.layoutelements.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.MapAnnotationDescription;

public interface MapDelegate
{
    /**
     * Returns the view to place in the layout; both implementations return themselves.
     */
    public View getView();

    public void setMapType(LEMapDescription.LEMapType mapType);

    public void setGeolocalisation(boolean geolocalised, boolean locationButton);

    /**
     * Set the map controls settings (show or not zoom controls, Compass and MyLocation Buttons)
     */
    public void setMapControlsSettings(boolean zoomcontrols, boolean compass, boolean mylocation);

    /**
     * Set the map gesture behavior (zoom, rotate, scroll and tilt gestures)
     */
    public void setMapGesturesSettings(boolean gesturesZoom, boolean gesturesRotate, boolean gesturesScroll,
            boolean gesturesTilt);

    public void addPin(double latitude, double longitude, String title, String subtitle, MapAnnotationDescription.MapPinColor color);

    public void moveToMyLocation();

    public boolean isMyLocationEnabled();

    public void animateTo(double latitude, double longitude, float zoom);

    public void jumpTo(double latitude, double longitude, float zoom);

    /**
     * May return null, because the Amazon implementation has no camera support.
     */
    public CameraPosition2 getCameraPosition();

    public void setOnMyLocationChangeListener(LocationListener2 listener);

    public void setOnCameraChangeListener(CameraChangeListener listener);

    /**
     * The Google implementation initializes the maps library here; the Amazon one does nothing.
     */
    public void initialize(Context context);

    // MapView SDK lifeCycle methods
    public void onCreate(Bundle savedInstanceState);

    public void onResume();

    public void onPause();

    public void onDestroy();

}
