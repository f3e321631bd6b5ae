/*
 * Common type for address-search results that can be parceled and expose geocoded addresses.
 */
package com.renmelia.persistance.responses;

import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;

import java.util.List;

public interface GeocoderByAddressResponse extends Parcelable {

    List<HailoGeocodeAddress> getAddresses();
}
