// Stand-in for Google Play services maps' LocationSource: where the map's my-location dot gets fixes.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
