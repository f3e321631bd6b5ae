/*
 * Holds the single best address chosen from a reverse-geocoding reply, plus a failure flag, and
 * carries both through a Parcel.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GoogleGeocoderByLatLonResponse implements GeocoderByLatLonResponse {

    private static final String TAG = GoogleGeocoderByLatLonResponse.class.getSimpleName();

    private static final List<String> IGNORE_TYPES = Arrays.asList("route", "point_of_interest",
            "premise", "street_number", "establishment");

    /**
     * The four location-precision names weigh 100 to 400 and the four type names weigh 1, 2, 4 and
     * 8. The type weights sum to 15, which is below the smallest precision weight.
     */
    private static final HashMap<String, Integer> WEIGHTS_MAP = new HashMap<String, Integer>();
    static {
        WEIGHTS_MAP.put("ROOFTOP", 400);
        WEIGHTS_MAP.put("RANGE_INTERPOLATED", 300);
        WEIGHTS_MAP.put("GEOMETRIC_CENTER", 200);
        WEIGHTS_MAP.put("APPROXIMATE", 100);
        WEIGHTS_MAP.put("route", 8);
        WEIGHTS_MAP.put("administrative_area_level_3", 4);
        WEIGHTS_MAP.put("street_address", 2);
        WEIGHTS_MAP.put("postal_code", 1);
    }

    private HailoGeocodeAddress bestAddress;
    private boolean callFailed = false;

    private GoogleGeocoderByLatLonResponse() {
    }

    private GoogleGeocoderByLatLonResponse(Parcel in) {
        // Reads in the order writeToParcel uses: the address first, then the flag as 1 or 0. A
        // bestAddress written as null is read back as null.
        bestAddress = in.readParcelable(HailoGeocodeAddress.class.getClassLoader());
        callFailed = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bestAddress, 0);
        dest.writeInt(callFailed ? 1 : 0);
    }

    public static final Parcelable.Creator<GoogleGeocoderByLatLonResponse> CREATOR = new Parcelable.Creator<GoogleGeocoderByLatLonResponse>() {

        @Override
        public GoogleGeocoderByLatLonResponse createFromParcel(Parcel in) {
            return new GoogleGeocoderByLatLonResponse(in);
        }

        @Override
        public GoogleGeocoderByLatLonResponse[] newArray(int size) {
            return new GoogleGeocoderByLatLonResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
