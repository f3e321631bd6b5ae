// Stand-in for Google Play services maps' BitmapDescriptor: the image of a marker, here a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource that the stand-in map draws for a marker. */
    public int getResourceId() {
        return resourceId;
    }
}
