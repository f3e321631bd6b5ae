/*
 * Holds one geocoded place: a formatted address, coordinates, a map of named address fields,
 * Google place types and an accuracy class. It is filled either from one result of a Google
 * geocode response, where it only fills fields that are still unset, or from an OSM
 * reverse-geocode result. The address travels in two forms. The JSON form from toJson/fromJson
 * carries the fields, the formatted address and the coordinates, with the place types nested
 * inside "fields". The Parcel form also carries the location type. equals compares coordinates
 * with a tolerance, so hashCode leaves them out.
 */
package com.renmelia.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HailoGeocodeAddress implements Parcelable {

    private static final String TAG = HailoGeocodeAddress.class.getSimpleName();

    // @formatter:off
    private static final List<String> OSM_BUILDING_KEYS = Arrays.asList("building",
                                                                        "attraction",
                                                                        "bank",
                                                                        "bar",
                                                                        "cafe",
                                                                        "cinema",
                                                                        "clinic",
                                                                        "convenience",
                                                                        "dentist",
                                                                        "doctors",
                                                                        "embassy",
                                                                        "hospital",
                                                                        "house",
                                                                        "hotel",
                                                                        "library",
                                                                        "nightclub",
                                                                        "nursing_home",
                                                                        "pharmacy",
                                                                        "place_of_worship",
                                                                        "pub",
                                                                        "restaurant",
                                                                        "school",
                                                                        "theatre",
                                                                        "townhall",
                                                                        "university");
    // @formatter:on
    private static final List<String> OSM_STREET_NAME_KEYS    = Arrays.asList("road", "pedestrian", "footway");
    /**
     * Order matters here and in the other key lists: setFieldFromFirstFoundJsonKey takes the first
     * key with a non-empty value, so "neighbourhood" wins over "city_district".
     */
    private static final List<String> OSM_NEIGHBOURHOOD_KEYS  = Arrays.asList("neighbourhood", "city_district");
    /**
     * "city" is preferred over "town" when an OSM address has both.
     */
    private static final List<String> OSM_LOCALITY_KEYS       = Arrays.asList("city", "town");

    /**
     * Keys that hasAddress skips, so an address carrying only its source still counts as having no
     * address.
     */
    private static final Set<String>  NON_ADDRESS_FIELDS      = new HashSet<String>(Arrays.asList("source"));

    private String                    formattedAddress;
    /**
     * Double.MIN_VALUE, the smallest positive double, marks an unset coordinate; hasLocation tests
     * for it, and fromJson and the OSM fill fall back to it when a coordinate is missing.
     */
    private double                    latitude                = Double.MIN_VALUE;
    private double                    longitude               = Double.MIN_VALUE;
    /**
     * Keyed by the component names used in the fill methods, such as "street_name", "number" and
     * "postal_code". Because setField drops empty values, the fill methods can treat getField ==
     * null as "unset".
     */
    private HashMap<String, String>   fields                  = new HashMap<String, String>();
    /**
     * Null when there are none; the JSONArray setter never leaves an empty list behind.
     */
    private List<String>              googlePlaceTypes;
    private LocationType              locationType            = LocationType.UNKNOWN;

    /**
     * Maps camelCase names to the keys used in fields, for example "postCode" to "postal_code".
     * "refinement", "establishment", "neighborhood", "locality", "localitiesSeq" and "source" map
     * to themselves.
     */
    private static final Map<String, String> mapHailoJsonKeys = new HashMap<String, String>();
    static {
        mapHailoJsonKeys.put("refinement", "refinement");
        mapHailoJsonKeys.put("buildingName", "building_name");
        mapHailoJsonKeys.put("streetNumber", "number");
        mapHailoJsonKeys.put("establishment", "establishment");
        mapHailoJsonKeys.put("streetName", "street_name");
        mapHailoJsonKeys.put("streetNameShort", "street_name_short");
        mapHailoJsonKeys.put("neighborhood", "neighborhood");
        mapHailoJsonKeys.put("subLocality", "sublocality");
        mapHailoJsonKeys.put("subLocality1", "sublocality_level_1");
        mapHailoJsonKeys.put("subLocality2", "sublocality_level_2");
        mapHailoJsonKeys.put("subLocality3", "sublocality_level_3");
        mapHailoJsonKeys.put("subLocality4", "sublocality_level_4");
        mapHailoJsonKeys.put("locality", "locality");
        mapHailoJsonKeys.put("localitiesSeq", "localitiesSeq");
        mapHailoJsonKeys.put("administrativeArea1", "administrative_area_level_1");
        mapHailoJsonKeys.put("administrativeArea2", "administrative_area_level_2");
        mapHailoJsonKeys.put("administrativeArea3", "administrative_area_level_3");
        mapHailoJsonKeys.put("postCode", "postal_code");
        mapHailoJsonKeys.put("countryName", "country_name");
        mapHailoJsonKeys.put("countryCode", "country_code");
        mapHailoJsonKeys.put("placeName", "place_name");
        mapHailoJsonKeys.put("source", "source");
    }

    /**
     * Coordinates start at the unset marker, the fields map starts empty and the type is UNKNOWN.
     */
    public HailoGeocodeAddress() { }

    /**
     * Must read in exactly the order writeToParcel writes: formatted address, latitude, longitude,
     * the pair count, the key/value pairs, the location type name and then the place-type list.
     */
    public HailoGeocodeAddress(final Parcel in) {
        formattedAddress =  in.readString();
        latitude =          in.readDouble();
        longitude =         in.readDouble();
        int count =         in.readInt();
        for (int i = 0; i < count; i++) {
            fields.put(in.readString(), in.readString());
        }
        // An unrecognised or null name becomes UNKNOWN.
        locationType =      LocationType.fromString(in.readString());

        // A list written as null is read back as null, so "no place types" survives the trip.
        googlePlaceTypes = in.createStringArrayList();
    }

    public HailoGeocodeAddress(String formattedAddress, double latitude, double longitude) {
        this.formattedAddress = formattedAddress;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The "fields" key is omitted when getFieldsJson returns null, that is, when there are no
     * fields and no place types. The location type is not written, so fromJson on this output
     * gives UNKNOWN.
     */
    public String toJson() throws JSONException {
        JSONObject object = new JSONObject();
        JSONObject jsonFields = getFieldsJson();
        if (jsonFields != null) {
            object.put("fields", jsonFields);
        }
        object.put("formattedAddress", formattedAddress);
        object.put("latitude", latitude);
        object.put("longitude", longitude);
        return object.toString();
    }

    /**
     * Returns null for null input. Missing coordinates fall back to the unset marker, and a
     * missing "fields" object leaves the map empty.
     */
    public static HailoGeocodeAddress fromJson(JSONObject json) throws JSONException {
        HailoGeocodeAddress address = null;
        if (json != null) {
            address = new HailoGeocodeAddress();
            address.populateFromFieldsJson(json.optJSONObject("fields"));
            address.formattedAddress = json.optString("formattedAddress", null);
            address.setLatitude(json.optDouble("latitude", Double.MIN_VALUE));
            address.setLongitude(json.optDouble("longitude", Double.MIN_VALUE));
        }
        return address;
    }

    /**
     * Null or empty text gives null; malformed text makes the JSONObject constructor throw
     * JSONException.
     */
    public static HailoGeocodeAddress fromJson(String json) throws JSONException {
        return TextUtils.isEmpty(json) ? null : fromJson(new JSONObject(json));
    }

    /**
     * Replaces the whole map, even when jsonObject is null. googlePlaceTypes only changes when the
     * key is present, so otherwise a list set earlier is kept.
     */
    public void populateFromFieldsJson(final JSONObject jsonObject) {
        fields = new HashMap<String, String>();
        if (jsonObject != null) {
            try {
                final Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    // the Google place types are stored as a json array among the regular fields
                    if ("googlePlaceTypes".equals(key)) {
                        JSONArray placeTypes = jsonObject.optJSONArray("googlePlaceTypes");
                        setGooglePlaceTypes(placeTypes);
                    }
                    else {
                        // Values are read as strings; this throws for a key without a value, and
                        // that ends the loop.
                        fields.put(key, jsonObject.getString(key));
                    }
                }
            }
            catch (JSONException e) {
                // Keys read before the failure stay in the map; the rest are lost.
                Log.e(TAG, "Could not read fields as json map", e);
            }
        }
    }

    /**
     * Creates the object lazily, so the result is null when there is nothing to write. toJson
     * relies on that null to skip the "fields" key.
     */
    public JSONObject getFieldsJson() {
        JSONObject object = null;
        for (String key : fields.keySet()) {
            try {
                if (object == null) {
                    object = new JSONObject();
                }
                object.put(key, fields.get(key));
            }
            catch (JSONException e) {
                Log.e(TAG, "Could not add field:" + key + " to json map", e);
            }
        }

        if (googlePlaceTypes != null && !googlePlaceTypes.isEmpty()) {
            try {
                if (object == null) {
                    object = new JSONObject();
                }
                // The place types share the object with the fields under "googlePlaceTypes", which
                // populateFromFieldsJson pulls back out.
                JSONArray placeTypes = new JSONArray(googlePlaceTypes);
                object.put("googlePlaceTypes", placeTypes);
            }
            catch (JSONException e) {
                Log.e(TAG, "Could not add field:googlePlaceTypes to json map", e);
            }
        }

        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(formattedAddress);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The count goes first so the reader knows how many key/value pairs follow.
        dest.writeInt(fields.size());
        for (String key : fields.keySet()) {
            dest.writeString(key);
            dest.writeString(fields.get(key));
        }
        // Written by constant name and read back through the case-insensitive fromString.
        dest.writeString(locationType.name());

        dest.writeStringList(googlePlaceTypes);
    }

    public static final Parcelable.Creator<HailoGeocodeAddress> CREATOR = new Parcelable.Creator<HailoGeocodeAddress>() {
        @Override
        public HailoGeocodeAddress createFromParcel(Parcel in) {
            return new HailoGeocodeAddress(in);
        }

        @Override
        public HailoGeocodeAddress[] newArray(int size) {
            return new HailoGeocodeAddress[size];
        }
    };

    /**
     * Null or empty values remove the key rather than storing "". The fill methods depend on this:
     * an empty component leaves the field unset, so a later component can still fill it.
     */
    public void setField(String field, String value) {
        if (TextUtils.isEmpty(value)) fields.remove(field);
        else {
            fields.put(field, value);
        }
    }

    public String getField(String field) {
        return fields.get(field);
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Does not consult hasLocation, so an unset address yields a point built from the marker
     * values.
     */
    public LatLng getLocation() {
        return new LatLng(latitude, longitude);
    }

    /**
     * False if either coordinate is the unset marker or exactly zero. For example, latitude 51.5
     * with longitude 0 reports no location.
     */
    public boolean hasLocation() {
        return latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE && latitude != 0 && longitude != 0;
    }

    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }

    /**
     * Stored as an ordinary field under "source", which hasAddress ignores.
     */
    public void setSource(String source) {
        setField("source", source);
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public void setGooglePlaceTypes(List<String> googlePlaceTypes) {
        this.googlePlaceTypes = googlePlaceTypes;
    }

    /**
     * Starts from null, skips empty entries and creates the list only on the first kept entry. For
     * example, ["route", "", "political"] gives ["route", "political"], and an array of only empty
     * entries leaves null.
     */
    public void setGooglePlaceTypes(JSONArray placeTypes) {
        googlePlaceTypes = null;
        if (placeTypes != null) {
            int count = placeTypes.length();
            for (int i = 0; i < count; i++) {
                String type = placeTypes.optString(i);
                if (TextUtils.isEmpty(type)) {
                    continue;
                }
                if (this.googlePlaceTypes == null) {
                    this.googlePlaceTypes = new ArrayList<String>();
                }
                this.googlePlaceTypes.add(type);
            }
        }
    }

    /**
     * Lists the possible location types for a geolocation. These classify the reported location of a geolocation, as the
     * distance from the physical point represented by the place that was geolocated, to the latitude/longitude
     * coordinates.
     */
    public static enum LocationType {
        /**
         * Used when no known location type was given
         */
        UNKNOWN, /**
                  * Accuracy of the result is unknown
                  */
        APPROXIMATE, /**
                      * Geometric center of result
                      */
        GEOMETRIC_CENTER, /**
                           * An approximation (usually of a road) interpolated between two precise points
                           */
        RANGE_INTERPOLATED, /**
                             * Most precise geocoding available such as rooftop-accuracy
                             */
        ROOFTOP;

        /**
         * Matches constant names ignoring case, so "rooftop" gives ROOFTOP. Null, "" or an unknown
         * name falls through to UNKNOWN.
         */
        public static LocationType fromString(String locationType) {
            for (LocationType value : LocationType.values()) {
                if (value.name().equalsIgnoreCase(locationType)) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("formattedAddr: " + formattedAddress);
        str.append(" lat: " + latitude);
        str.append(" lon: " + longitude);
        str.append(" locationType: " + locationType);
        // HashMap iteration order is unspecified, so the field order in this text can vary.
        for (String key : fields.keySet()) {
            str.append(" " + key + ": " + fields.get(key));
        }
        str.append(" googlePlaceTypes: " + googlePlaceTypes);

        return str.toString();
    }

    /**
     * Same fill with no component types ignored.
     */
    public void fillEmptyFieldsFromJson(JSONObject resultJson) throws JSONException {
        fillEmptyFieldsFromJson(resultJson, null);
    }

    /**
     * Fills in empty fields of this HailoGeocodeAddress from the JSON returned by Google geocode API for an address or
     * location
     * 
     * @param resultJson the JSON object of one result from the Google geocode response. Must not be null
     * @param ignoreFieldTypes list of field types to ignore in the resultJson, may be null
     * @throws JSONException If improper JSON
     */
    public void fillEmptyFieldsFromJson(JSONObject resultJson, List<String> ignoreFieldTypes) throws JSONException {
        // Geometry is only taken when no valid location is set yet, and the location type is
        // updated only in that case, together with the coordinates.
        JSONObject geometryJson = resultJson.optJSONObject("geometry");
        if (geometryJson != null && !hasLocation()) {
            // Throws JSONException when the geometry has no "location" object.
            JSONObject locationJson = geometryJson.getJSONObject("location");
            if (locationJson != null) {
                setLatitude(locationJson.getDouble("lat"));
                setLongitude(locationJson.getDouble("lng"));
            }
            // A missing location_type gives "", which fromString maps to UNKNOWN.
            setLocationType(LocationType.fromString(geometryJson.optString("location_type").toUpperCase(Locale.US)));
        }

        // These flags mark values taken from a fallback component during this call, so that a
        // preferred component seen later can still replace them. With the components [premise
        // "Tower A", point_of_interest "Museum"], building_name becomes "Tower A", then "Museum".
        // In the reverse order, "Museum" is set first and premise is skipped.
        boolean buildingNameSetFromPremise = false;
        boolean postCodeSetFromPostalTown = false;
        // Collects the long_name of every locality component, prepending each new one with no
        // separator: "A" then "B" gives "BA".
        StringBuilder fullLocalities = null;
        JSONArray addressComponentsJson = resultJson.optJSONArray("address_components");
        // The null check in the loop condition makes a result without "address_components" a no-op
        // for the field rules.
        for (int i = 0; addressComponentsJson != null && i < addressComponentsJson.length(); i++) {
            JSONObject addressComponent = addressComponentsJson.optJSONObject(i);
            if (addressComponent != null) {
                JSONArray typesArray = addressComponent.optJSONArray("types");
                if (typesArray != null) {
                    for (int j = 0; j < typesArray.length(); j++) {
                        String type = typesArray.optString(j);

                        // Make sure this type isn't blacklisted
                        if (ignoreFieldTypes != null && ignoreFieldTypes.indexOf(type) >= 0) {
                            continue;
                        }

                        // Each rule fires only while its field is unset. The first matching
                        // component therefore wins, and values present before the call are never
                        // overwritten, except through the two fallback flags.
                        if (getField("street_name") == null && "route".equals(type)) {
                            setField("street_name", addressComponent.optString("long_name"));
                        }
                        // Streetname short
                        if (getField("street_name_short") == null && "route".equals(type)) {
                            setField("street_name_short", addressComponent.optString("short_name"));
                        }
                        // Buildingname option 1 from google
                        if ((getField("building_name") == null || buildingNameSetFromPremise)
                                && "point_of_interest".equals(type)) {
                            // We will prefer this value always
                            setField("building_name", addressComponent.optString("long_name"));
                            buildingNameSetFromPremise = false;
                        }
                        // Buildingname option 2 from google if option 1 not available
                        if (getField("building_name") == null && "premise".equals(type)) {
                            setField("building_name", addressComponent.optString("long_name"));
                            buildingNameSetFromPremise = true;
                        }

                        // Streetnumber
                        if (getField("number") == null && "street_number".equals(type)) {
                            setField("number", addressComponent.optString("long_name"));
                        }
                        // Establishment
                        if (getField("establishment") == null && "establishment".equals(type)) {
                            setField("establishment", addressComponent.optString("long_name"));
                        }

                        // administrative_area_level_1
                        if (getField("administrative_area_level_1") == null && "administrative_area_level_1".equals(type)) {
                            setField("administrative_area_level_1",
                                    addressComponent.optString("long_name"));
                        }
                        // administrative_area_level_2
                        if (getField("administrative_area_level_2") == null && "administrative_area_level_2".equals(type)) {
                            setField("administrative_area_level_2",
                                    addressComponent.optString("long_name"));
                        }
                        // administrative_area_level_3
                        if (getField("administrative_area_level_3") == null && "administrative_area_level_3".equals(type)) {
                            setField("administrative_area_level_3",
                                    addressComponent.optString("long_name"));
                        }

                        // postcode option 1
                        if ((getField("postal_code") == null || postCodeSetFromPostalTown) && "postal_code".equals(type)) {
                            // We will prefer this value always
                            setField("postal_code", addressComponent.optString("long_name"));
                            postCodeSetFromPostalTown = false;
                        }
                        // postcode option 2 from postal town if option 1 not available
                        if (getField("postal_code") == null && "postal_town".equals(type)) {
                            setField("postal_code", addressComponent.optString("long_name"));
                            postCodeSetFromPostalTown = true;
                        }

                        // A single "country" component fills both the long country name and the
                        // short code.
                        if (getField("country_name") == null && "country".equals(type)) {
                            setField("country_name", addressComponent.optString("long_name"));
                        }
                        if (getField("country_code") == null && "country".equals(type)) {
                            setField("country_code", addressComponent.optString("short_name"));
                        }
                        if (getField("locality") == null && "locality".equals(type)) {
                            setField("locality", addressComponent.optString("long_name"));
                        }

                        // Unlike the locality field, the sequence collects every locality
                        // component, whether or not the locality field is already set.
                        if ("locality".equals(type)) {
                            if (fullLocalities == null) {
                                fullLocalities = new StringBuilder(addressComponent.optString("long_name"));
                            }
                            else {
                                fullLocalities.insert(0, addressComponent.optString("long_name"));
                            }
                        }

                        if (getField("sublocality") == null && "sublocality".equals(type)) {
                            setField("sublocality", addressComponent.optString("long_name"));
                        }
                        if (getField("neighborhood") == null && "neighborhood".equals(type)) {
                            setField("neighborhood", addressComponent.optString("long_name"));
                        }
                        if (getField("sublocality_level_1") == null && "sublocality_level_1".equals(type)) {
                            setField("sublocality_level_1", addressComponent.optString("long_name"));
                        }
                        if (getField("sublocality_level_2") == null && "sublocality_level_2".equals(type)) {
                            setField("sublocality_level_2", addressComponent.optString("long_name"));
                        }
                        if (getField("sublocality_level_3") == null && "sublocality_level_3".equals(type)) {
                            setField("sublocality_level_3", addressComponent.optString("long_name"));
                        }
                        if (getField("sublocality_level_4") == null && "sublocality_level_4".equals(type)) {
                            setField("sublocality_level_4", addressComponent.optString("long_name"));
                        }
                    }
                }
            }
        }
        // An existing localitiesSeq is kept; otherwise the concatenation is stored, and an empty
        // concatenation is dropped by setField.
        if (getField("localitiesSeq") == null && fullLocalities != null) {
            setField("localitiesSeq", fullLocalities.toString());
        }
        // optString gives "" when formatted_address is absent, and the address then stays empty.
        if (getFormattedAddress() == null || getFormattedAddress().length() == 0) {
            setFormattedAddress(resultJson.optString("formatted_address"));
        }
    }

    /**
     * Tries the keys in list order and stores and returns the first non-empty value. When none
     * matches it returns null and leaves the field as it was, instead of clearing it.
     */
    private String setFieldFromFirstFoundJsonKey(String field, JSONObject json, List<String> jsonKeys) {
        for (String jsonKey : jsonKeys) {
            String value = json.optString(jsonKey, null);
            if (!TextUtils.isEmpty(value)) {
                setField(field, value);
                return value;
            }
        }

        return null;
    }

    /**
     * Fills this address from the JSON of an OSM (MapQuest) reverse geocode result.
     * 
     * @param json the OSM result, may be null
     */
    public void fillEmptyFieldsFromMapQuestJson(JSONObject json) {
        // A null result changes nothing.
        if (json != null) {
            // The formatted address and coordinates are replaced outright, not only when empty; a
            // missing lat or lon resets that coordinate to the unset marker.
            formattedAddress = json.optString("display_name", null);
            setLatitude(json.optDouble("lat", Double.MIN_VALUE));
            setLongitude(json.optDouble("lon", Double.MIN_VALUE));

            JSONObject addressJson = json.optJSONObject("address");
            if (addressJson != null) {
                // Values found through setFieldFromFirstFoundJsonKey keep any previous value when
                // no key matches. The direct setField calls below pass null for a missing key, and
                // that removes the previous value.
                setFieldFromFirstFoundJsonKey("building_name", addressJson, OSM_BUILDING_KEYS);
                setField("number", addressJson.optString("house_number", null));

                String streetName = setFieldFromFirstFoundJsonKey("street_name",
                        addressJson,
                        OSM_STREET_NAME_KEYS);
                // street_name_short gets the same text as street_name; when no street key matched,
                // null removes it.
                setField("street_name_short", streetName);

                setFieldFromFirstFoundJsonKey("neighborhood",
                        addressJson,
                        OSM_NEIGHBOURHOOD_KEYS);
                setField("sublocality", addressJson.optString("suburb", null));

                setFieldFromFirstFoundJsonKey("locality", addressJson, OSM_LOCALITY_KEYS);
                setField("administrative_area_level_3", addressJson.optString("county", null));

                setField("postal_code", addressJson.optString("postcode", null));
                setField("country_name", addressJson.optString("country", null));
                // "gb" becomes "GB". A missing code becomes "", which setField removes.
                setField("country_code", addressJson.optString("country_code").toUpperCase(Locale.US));
            }
        }
    }

    /**
     * Returns true if the address contains a formatted address or is filled with address fields known to relate to an
     * address, so excludes other bits such as the source
     * 
     * @return is this location an address
     */
    public boolean hasAddress() {
        // A non-empty formatted address is enough. Otherwise any non-empty field outside
        // NON_ADDRESS_FIELDS counts, so an address with only a source gives false.
        if (formattedAddress == null || formattedAddress.length() <= 0) {
            for (String key : fields.keySet()) {
                if (!NON_ADDRESS_FIELDS.contains(key)) {
                    String value = fields.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public Object clone() {
        // Builds the copy through the constructor, putting the map entries into the copy's own map
        // and copying the place-type list, so editing either instance's fields or place types does
        // not change the other.
        HailoGeocodeAddress locationClone = new HailoGeocodeAddress(formattedAddress, latitude, longitude);
        for (String key : fields.keySet()) {
            locationClone.fields.put(key, fields.get(key));
        }
        locationClone.setLocationType(locationType);
        locationClone.setGooglePlaceTypes(googlePlaceTypes == null ? null : new ArrayList<String>(googlePlaceTypes));
        return locationClone;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        if (!(o instanceof HailoGeocodeAddress)) {
            return false;
        }

        HailoGeocodeAddress other = (HailoGeocodeAddress) o;

        // Formatted address
        String otherFormattedAddress = other.getFormattedAddress();
        if (formattedAddress != null || otherFormattedAddress != null) {
            if ((formattedAddress == null) || (otherFormattedAddress == null)) {
                return false;
            }

            if (!formattedAddress.equals(otherFormattedAddress)) {
                return false;
            }
        }

        // Location
        double latDelta = Math.abs(this.latitude - other.getLatitude());
        // For example, latitudes 51.500001 and 51.500009 differ by 0.000008 and still count as
        // equal.
        if (latDelta > 0.00001d) {
            return false;
        }

        double lonDelta = Math.abs(this.longitude - other.getLongitude());
        if (lonDelta > 0.00001d) {
            return false;
        }

        // Location type
        if (this.locationType != other.locationType) {
            return false;
        }

        // Google place types
        if ((this.googlePlaceTypes == null) ^ (other.googlePlaceTypes == null)) {
            return false;
        }

        if (this.googlePlaceTypes != null && !this.googlePlaceTypes.equals(other.googlePlaceTypes)) {
            return false;
        }

        // Fields
        Map<String, String> otherFields = other.fields;
        if ((fields == null) ^ (otherFields == null)) {
            return false;
        }

        if (fields == null) {
            return true; // Both must be null
        }

        // Equal sizes plus every key of this map matching in the other means both maps hold the
        // same entries.
        if (fields.size() != otherFields.size()) return false;

        for (String key : fields.keySet()) {
            String value = fields.get(key);
            String otherValue = otherFields.get(key);

            if (value == null ^ otherValue == null) {
                return false;
            }
            else if (value != null && !value.equals(otherValue)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Coordinates are left out because equals compares them with a tolerance.
     */
    @Override
    public int hashCode() {
        // Uses only the parts equals compares exactly, combined with the usual 31 multiplier, so
        // addresses that are equal always hash alike.
        int result = formattedAddress == null ? 0 : formattedAddress.hashCode();
        result = 31 * result + (locationType == null ? 0 : locationType.hashCode());
        result = 31 * result + (googlePlaceTypes == null ? 0 : googlePlaceTypes.hashCode());
        result = 31 * result + (fields == null ? 0 : fields.hashCode());
        return result;
    }
}
