package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Polygon;

import java.util.List;

/** Lets tests read what the map stand-in shows: its my-location dot and its polygons. */
public final class MapProbe {

    private MapProbe() {
    }

    public static Location myLocation(GoogleMap map) {
        return map.myLocation();
    }

    public static List<Polygon> polygons(GoogleMap map) {
        return map.polygons();
    }
}
