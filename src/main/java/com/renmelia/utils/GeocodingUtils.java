package com.renmelia.utils;

import android.text.TextUtils;
import android.util.Pair;

import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.persistance.RenmeLiaPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeocodingUtils {

    /**
     * 5 minutes, i.e. 300000 ms.
     */
    private static final int GOOGLE_API_RETRY_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);

    private int googleApiRetryTimeoutMillis = GOOGLE_API_RETRY_TIMEOUT_MILLIS;

    private RenmeLiaPreferences prefs;

    public GeocodingUtils(RenmeLiaPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Checks if the Google geocoder has failed recently; by default this timeout is set to 5
     * mins. If Google Maps has failed recently, the flag returned from this method would be false.
     * 
     * @return True if Google API would be tried next, false otherwise
     */
    public boolean shouldTryToUseGoogleApi() {
        // True once the timeout has passed since the stored failure, e.g. a failure at t allows
        // Google again from t + 300000. A stored time at or after now, such as after the clock was
        // set back, also counts as expired, so the API is not held off.
        final long now = System.currentTimeMillis();
        final long timeOfLastFailure = prefs.getLastGoogleGeocoderFailureTiestamp();
        // if the geocoder has failed recently within the timeout, then don't bother trying
        return timeOfLastFailure >= now || now >= (timeOfLastFailure + googleApiRetryTimeoutMillis);
    }

    /**
     * Records the current time; shouldTryToUseGoogleApi then returns false for the next retry
     * timeout.
     */
    public void googleApiFailed() {
        prefs.saveLastGoogleGeocoderFailureTiestamp(System.currentTimeMillis());
    }

    /**
     * Retrieves Google geocoding endpoint
     *
     * @param region
     *        - region bias of the request
     * @param administrativeArea
     *        - administrative area might be needed in this country
     * @param country
     *        - country restriction of the request
     * @param startPlace
     *        - string to search by
     * @param language
     *        - desired response language
     * @param useCity
     *        - whether to include city
     * @return a HttpURLConnection object, which does not need further refinement unless a additional functions are desired on the
     * connection; consequently the response can be retrieved as InputStream for providing data for parser
     * @throws IOException 
     */
    public static HttpURLConnection getGoogleGeocodingEndpoint(String startPlace, final boolean sensor,
            final String region, String administrativeArea, String country, String city,
            String language, boolean useCity) throws IOException {
        // Parameters with a null value are dropped by HttpUtils.encodeParams, so a null region or
        // language is left out of the query. The components value joins filters with "|", e.g.
        // "country:<country>|administrative_area:<area>|locality:<city>". The area is added only
        // when non-empty, the city only when useCity is set.
        final List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();

        params.add(new Pair<String, String>("region", region));

        params.add(new Pair<String, String>("sensor", String.valueOf(sensor)));

        params.add(new Pair<String, String>("address", startPlace));

        params.add(new Pair<String, String>("language", language));

        final StringBuilder sb = new StringBuilder();
        sb.append("country").append(":").append(country);
        if (!TextUtils.isEmpty(administrativeArea)) {
            sb.append("|").append("administrative_area").append(":").append(administrativeArea);
        }
        if (useCity) {
            sb.append("|").append("locality").append(":").append(city);
        }
        params.add(new Pair<String, String>("components", sb.toString()));
        
        // 10000 ms applies to both the connect and the read timeout.
        return HttpUtils.get("https://maps.googleapis.com/maps/api/geocode/json", 10000, params, null);
    }

    /**
     * 
     * @param startPlace
     * @param country
     *        - country codes of the request
     * @param language
     * @param addressDetails
     * @param useCity 
     * @param city 
     * @param mapQuestKey 
     * @return
     * @throws IOException 
     */
    public static HttpURLConnection getMapQuestGeocodingEndpoint(final String startPlace,
            final String country, String city, String language, final boolean addressDetails, boolean useCity,
            String mapQuestKey) throws IOException {
        return getMapQuestGeocodingEndpoint(startPlace, country, city, language, addressDetails, useCity,
                mapQuestKey, null);
    }

    /**
     * Same as the overload above. A null responseLimit leaves out the "limit" parameter.
     */
    public static HttpURLConnection getMapQuestGeocodingEndpoint(final String startPlace,
            final String country, String city, String language, final boolean addressDetails, boolean useCity,
            String mapQuestKey, Integer responseLimit) throws IOException {
        final List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();

        params.add(new Pair<String, String>("key", mapQuestKey));

        params.add(new Pair<String, String>("format", "json"));

        params.add(new Pair<String, String>("street", startPlace));

        params.add(new Pair<String, String>("countrycodes", country));

        params.add(new Pair<String, String>("accept-language", language));

        params.add(new Pair<String, String>("addressdetails", addressDetails ? "1" : "0"));

        if (useCity) {
            params.add(new Pair<String, String>("city", city));
        }

        if (responseLimit != null) {
            params.add(new Pair<String, String>("limit", String.valueOf(responseLimit)));
        }

        return HttpUtils.get("https://pickpoint.io/api/v1/forward", 10000, params, null);
    }
    
    /**
     * Bounds are inclusive, and a null result is never inside. Longitude is compared as a plain
     * range, so a box with minLongitude above maxLongitude matches nothing.
     */
    public static boolean isAddressInsideArea(HailoGeocodeAddress geocodeResult, double minLatitude, double maxLatitude,
            double minLongitude, double maxLongitude) {
        if (geocodeResult == null) return false;
        return minLatitude <= geocodeResult.getLatitude() && geocodeResult.getLatitude() <= maxLatitude
                && minLongitude <= geocodeResult.getLongitude() && geocodeResult.getLongitude() <= maxLongitude;
    }

}
