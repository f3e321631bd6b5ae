/*
 * Converts an Android Location to the Maps LatLng type, keeping only latitude and longitude and
 * dropping altitude, accuracy and time.
 */
package com.renmelia.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {

    /**
     * Null for a null location.
     */
    public static LatLng locationToLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }
}
