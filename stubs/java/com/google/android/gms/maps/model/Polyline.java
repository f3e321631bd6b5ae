// Stand-in for Google Play services maps' Polyline: a line that the stand-in GoogleMap keeps and draws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> owner;
    private final Runnable onChange;
    private final List<LatLng> points;
    private final float width;
    private int color = 0xff000000;
    private float zIndex;

    /**
     * Made by the stand-in GoogleMap: owner is the map's line list and onChange redraws the map.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable onChange) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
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

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        onChange.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.run();
    }
}
