// Stand-in for Google Play services maps' MapsInitializer: maps are ready when Play services are.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns the Play services availability code, ConnectionResult.SUCCESS when maps can be used. */
    public static synchronized int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
