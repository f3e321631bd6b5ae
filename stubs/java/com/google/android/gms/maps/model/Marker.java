// Stand-in for Google Play services maps' Marker: a pin that the stand-in GoogleMap keeps and draws.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> owner;
    private final Runnable onChange;
    private final BitmapDescriptor icon;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;

    /**
     * Made by the stand-in GoogleMap: owner is the map's marker list and onChange redraws the map.
     */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.owner = owner;
        this.onChange = onChange;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        onChange.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * A window opens only for a marker with a title, and one window at a time is open on a map.
     */
    public void showInfoWindow() {
        if (title == null) {
            return;
        }
        for (Marker other : owner) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
        onChange.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        onChange.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && visible && owner.contains(this);
    }
}
