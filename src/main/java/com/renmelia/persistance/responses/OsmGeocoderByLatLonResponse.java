/*
 * Wraps one address from a reverse-geocoding reply and moves it through a Parcel. writeParcelable
 * and readParcelable handle the single field in the same order, and a null address is written and
 * read back as null.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;

public class OsmGeocoderByLatLonResponse implements GeocoderByLatLonResponse {

    private HailoGeocodeAddress address;

    private OsmGeocoderByLatLonResponse() {
    }

    private OsmGeocoderByLatLonResponse(Parcel in) {
        address = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(address, 0);
    }

    public static final Parcelable.Creator<OsmGeocoderByLatLonResponse> CREATOR = new Parcelable.Creator<OsmGeocoderByLatLonResponse>() {

        @Override
        public OsmGeocoderByLatLonResponse createFromParcel(Parcel in) {
            return new OsmGeocoderByLatLonResponse(in);
        }

        @Override
        public OsmGeocoderByLatLonResponse[] newArray(int size) {
            return new OsmGeocoderByLatLonResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
