/*
 * Builds address-search results from a JSON array of places with "display_name", "lat" and "lon"
 * fields. It filters them by an optional exclusion regex and an optional bounding box. create is
 * the only entry point. Errors set callFailed instead of propagating, and the list and the flag
 * are parceled in a fixed order.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.GeocodingUtils;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapQuestGeocoderByAddressResponse implements GeocoderByAddressResponse {

    private static final String TAG = MapQuestGeocoderByAddressResponse.class.getSimpleName();
    
    private List<HailoGeocodeAddress> addresses = new ArrayList<HailoGeocodeAddress>();
    private boolean callFailed = false;

    private MapQuestGeocoderByAddressResponse() {
    }

    private MapQuestGeocoderByAddressResponse(Parcel in) {
        // Same order as writeToParcel: the list, then the flag as 1 or 0.
        in.readList(addresses, HailoGeocodeAddress.class.getClassLoader());
        callFailed = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(addresses);
        dest.writeInt(callFailed ? 1 : 0);
    }

    public static final Parcelable.Creator<MapQuestGeocoderByAddressResponse> CREATOR = new Parcelable.Creator<MapQuestGeocoderByAddressResponse>() {

        @Override
        public MapQuestGeocoderByAddressResponse createFromParcel(Parcel in) {
            return new MapQuestGeocoderByAddressResponse(in);
        }

        @Override
        public MapQuestGeocoderByAddressResponse[] newArray(int size) {
            return new MapQuestGeocoderByAddressResponse[size];
        }
    };

    /**
     * Never returns null. An error partway through keeps the addresses already added and sets
     * callFailed.
     */
    public static MapQuestGeocoderByAddressResponse create(JSONArray root, String addressExclusionRegex,
            double minLat, double maxLat, double minLon, double maxLon) {

        MapQuestGeocoderByAddressResponse response = new MapQuestGeocoderByAddressResponse();

        try {
            // If bounding box not set correctly, disable checking it.
            boolean isBoundingBoxEnabled = !(minLat == 0 && maxLat == 0 && minLon == 0 && maxLon == 0);

            for (int i = 0; i < root.length(); i++) {
                JSONObject place = (JSONObject) root.get(i);
                // A place without "display_name" is skipped rather than failing the call.
                String formattedAddress = place.optString("display_name", null);
                // A null or empty regex turns exclusion off. Otherwise Pattern.matches needs the
                // whole name to match, so "Station" excludes only an address equal to "Station".
                if (formattedAddress != null
                        && (TextUtils.isEmpty(addressExclusionRegex) || validateAddress(formattedAddress,
                                addressExclusionRegex))) {

                    // Missing or unparseable coordinates fall back to 0. Such a place is then kept
                    // only if the box is off or if (0, 0) passes the area check.
                    double latitude = place.optDouble("lat", 0);
                    double longitude = place.optDouble("lon", 0);
                    HailoGeocodeAddress hailoAddress = new HailoGeocodeAddress(formattedAddress, latitude,
                            longitude);

                    if (!isBoundingBoxEnabled
                            || GeocodingUtils.isAddressInsideArea(hailoAddress, minLat, maxLat, minLon,
                                    maxLon)) {
                        // Only places kept by both filters get their remaining fields from the
                        // place object and the "osm" source tag.
                        hailoAddress.fillEmptyFieldsFromMapQuestJson(place);
                        hailoAddress.setSource("osm");
                        response.addresses.add(hailoAddress);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error occurred while resolving address with MapQuest...", e);
            response.callFailed = true;
        }
        return response;
    }

    private static boolean validateAddress(String formattedAddress, String addressExclusionRegex) {
        return !Pattern.matches(addressExclusionRegex, formattedAddress);
    }

    @Override
    public List<HailoGeocodeAddress> getAddresses() {
        return addresses;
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
