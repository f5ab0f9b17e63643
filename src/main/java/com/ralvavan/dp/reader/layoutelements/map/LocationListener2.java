package com.ralvavan.dp.reader.layoutelements.map;

import android.location.Location;

/**
 * Told each new location of the device that a map shows, whatever the map provider.
 */
public interface LocationListener2
{
    /**
     * Called with each new device location the map reports.
     */
    void onLocationChanged(Location location);
}
