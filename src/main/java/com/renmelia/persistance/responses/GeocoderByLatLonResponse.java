package com.renmelia.persistance.responses;

import android.os.Parcelable;

/**
 * Common parcelable type for reverse-geocoding results from different providers.
 */
public interface GeocoderByLatLonResponse extends Parcelable {
}
