package com.ralvavan.dp.reader.layoutelements.map;

/**
 * Told where a map looks each time its camera moves, whatever the map provider.
 */
public interface CameraChangeListener
{
    /**
     * Called on each camera move with the map's new centre, zoom and type.
     */
    void onCameraChanged(CameraPosition2 cameraPosition);
}
