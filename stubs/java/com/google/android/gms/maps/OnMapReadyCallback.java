// Stand-in for Google Play services maps' OnMapReadyCallback: hands over the map once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
