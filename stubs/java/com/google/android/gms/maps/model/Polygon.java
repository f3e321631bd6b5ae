// Stand-in for Google Play services maps' Polygon: a filled shape that the stand-in GoogleMap keeps and draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final List<Polygon> owner;
    private final Runnable onChange;
    private final List<LatLng> points;
    private final int fillColor;
    private final float strokeWidth;

    /**
     * Made by the stand-in GoogleMap: owner is the map's shape list and onChange redraws the map.
     */
    public Polygon(PolygonOptions options, List<Polygon> owner, Runnable onChange) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.owner = owner;
        this.onChange = onChange;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
