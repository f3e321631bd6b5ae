// Stand-in for Google Play services maps' GoogleMapOptions: options a map fragment is made with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean liteMode;

    /** A lite map is a still picture: it takes no gestures. */
    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public boolean getLiteMode() {
        return liteMode;
    }
}
