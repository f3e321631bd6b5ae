/*
 * Builds a geocoding result from a Google-style JSON reply to an address query. It keeps only
 * results whose formatted address the regex does not exclude and whose location falls inside an
 * optional bounding box. create is the single entry point. Failures are recorded in callFailed
 * rather than thrown, and the list plus the flag travel through a Parcel in a fixed order.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.GeocodingUtils;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleGeocoderByAddressResponse implements GeocoderByAddressResponse {

    private static final String TAG = GoogleGeocoderByAddressResponse.class.getSimpleName();

    private List<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>();
    private boolean callFailed = false;

    private GoogleGeocoderByAddressResponse() {
    }

    private GoogleGeocoderByAddressResponse(Parcel in) {
        // Reads in the same order that writeToParcel writes: the address list, then the failure
        // flag as 1 or 0.
        in.readList(addresses, HailoGeocodeAddress.class.getClassLoader());
        callFailed = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(addresses);
        dest.writeInt(callFailed ? 1 : 0);
    }

    public static final Parcelable.Creator<GoogleGeocoderByAddressResponse> CREATOR = new Parcelable.Creator<GoogleGeocoderByAddressResponse>() {

        @Override
        public GoogleGeocoderByAddressResponse createFromParcel(Parcel in) {
            return new GoogleGeocoderByAddressResponse(in);
        }

        @Override
        public GoogleGeocoderByAddressResponse[] newArray(int size) {
            return new GoogleGeocoderByAddressResponse[size];
        }
    };

    /**
     * Never returns null. A null root, a missing "results" array or a missing field in any result
     * is caught and sets callFailed, and any addresses added before the error are kept.
     */
    public static GoogleGeocoderByAddressResponse create(JSONObject root,
            String addressExclusionRegex, double minLat, double maxLat, double minLon, double maxLon) {

        GoogleGeocoderByAddressResponse response = new GoogleGeocoderByAddressResponse();

        try {
            // An "OVER_QUERY_LIMIT" status marks the call failed without reading results, so the
            // list stays empty.
            if (response.isOverQueryLimit(root)) {
                response.callFailed = true;

            } else {
                // If bounding box not set correctly, disable checking it.
                boolean isBoundingBoxEnabled = !(minLat == 0 && maxLat == 0 && minLon == 0 && maxLon == 0);

                JSONArray results = root.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {

                    JSONObject object = results.getJSONObject(i);
                    String formattedAddress = object.getString("formatted_address");
                    // Pattern.matches needs the whole address to match. With the regex "Airport",
                    // only an address that is exactly "Airport" is excluded, while "City Airport"
                    // is kept. A null regex makes Pattern throw, which lands in the catch and
                    // fails the call.
                    if (GoogleGeocoderByAddressResponse.validateAddress(formattedAddress,
                            addressExclusionRegex)) {
                        JSONObject geometry = object.getJSONObject("geometry");
                        JSONObject coordinates = geometry.getJSONObject("location");
                        double lat = coordinates.getDouble("lat");
                        double lon = coordinates.getDouble("lng");
                        HailoGeocodeAddress hailoAddress = new HailoGeocodeAddress(formattedAddress,
                                lat, lon);

                        // With a box of minLat 51, maxLat 52, minLon -1 and maxLon 0, the check is
                        // on, because not all four values are zero. Only an all-zero box turns it
                        // off.
                        if (!isBoundingBoxEnabled
                                || GeocodingUtils.isAddressInsideArea(hailoAddress, minLat,
                                        maxLat, minLon, maxLon)) {
                            // Only addresses that passed both filters are filled from the rest of
                            // the result object and tagged "google".
                            hailoAddress.fillEmptyFieldsFromJson(object);
                            hailoAddress.setSource("google");
                            response.addresses.add(hailoAddress);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while resolving address with Google...", e);
            response.callFailed = true;
        }
        return response;
    }

    private boolean isOverQueryLimit(JSONObject root) {
        String status = root.optString("status", "");
        if (status != null && status.equals("OVER_QUERY_LIMIT")) {
            return true;
        }
        return false;
    }

    private static boolean validateAddress(String formattedAddress, String addressExclusionRegex) {
        return !Pattern.matches(addressExclusionRegex, formattedAddress);
    }

    @Override
    public List<HailoGeocodeAddress> getAddresses() {
        return addresses;
    }

    public boolean isCallFailed() {
        return callFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return addresses.toString();
    }
}
