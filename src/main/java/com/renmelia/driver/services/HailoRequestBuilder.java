/*
 * Collects request parameters as an ordered list of name/value pairs, then turns them into an HTTP
 * POST, PUT or GET connection against the current city's API endpoint. Callers chain the add
 * methods, each returning the same builder, and finish with one build call. That call appends
 * city, token, version and app-type parameters, then hands the list, timeout and debug headers to
 * HttpUtils. The params list is shared mutable state, so calling build twice on one builder
 * appends the defaults twice.
 */
package com.renmelia.driver.services;

import android.location.Location;
import android.util.Pair;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

public class HailoRequestBuilder {

    /**
     * A null or empty city code means no city or hob parameters are sent.
     */
    private String cityCode; 
    /**
     * Pairs keep insertion order, and the same name may appear more than once.
     */
    private List<Pair<String, String>> params;
    private int timeoutMillis;

    public HailoRequestBuilder(int timeoutMillis) {
        this(null, timeoutMillis);
    }
    
    public HailoRequestBuilder(String cityCode, int timeoutMillis) {
        this(cityCode, new LinkedList<Pair<String, String>>(), timeoutMillis);
    }
    
    /**
     * The given list is stored as is, so every later add and default parameter goes into the
     * caller's own list.
     */
    public HailoRequestBuilder(String cityCode, List<Pair<String, String>> params, int timeoutMillis) {
        this.cityCode = cityCode;
        this.params = params;
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * Each value is checked on its own, so latitude "51.5", longitude "" and accuracy null add
     * only sensed_latitude.
     */
    public HailoRequestBuilder addSensedLocation(String latitude, String longitude, String accuracy) {
        if (latitude != null && !latitude.equals("")) {
            params.add(new Pair<String, String>("sensed_latitude", latitude));
        }
        if (longitude != null && !longitude.equals("")) {
            params.add(new Pair<String, String>("sensed_longitude", longitude));
        }
        if (accuracy != null && !accuracy.equals("")) {
            params.add(new Pair<String, String>("sensed_accuracy", accuracy));
        }
        return this;
    }
    
    /**
     * A coordinate of exactly 0.0 is treated as absent, so lat 0.0 and lon -0.12 add only the
     * lonKey pair.
     */
    public HailoRequestBuilder addLocation(double lat, double lon, String latkey, String lonKey) {
        if (lat != 0.0) {
            params.add(new Pair<String, String>(latkey, String.valueOf(lat)));
        }
        if (lon != 0.0) {
            params.add(new Pair<String, String>(lonKey, String.valueOf(lon)));
        }
        return this;
    }
    
    /**
     * A null location adds nothing; otherwise the coordinates and accuracy are formatted with
     * String.valueOf and filtered by the string overload.
     */
    public HailoRequestBuilder addSensedLocation(Location location) {
        if (location != null) {
            return addSensedLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                    String.valueOf(location.getAccuracy()));
        }
        return this;
    }
    
    /**
     * Goes through the string overload, so the keys are latitude, longitude and accuracy rather
     * than sensed ones.
     */
    public HailoRequestBuilder addLocation(Location location) {
        if (location != null) {
            return addLocation(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                    String.valueOf(location.getAccuracy()));
        }
        return this;
    }
    
    public HailoRequestBuilder addLocation(String latitude, String longitude, String accuracy) {
        if (latitude != null && !latitude.equals("")) {
            params.add(new Pair<String, String>("latitude", latitude));
        }
        if (longitude != null && !longitude.equals("")) {
            params.add(new Pair<String, String>("longitude", longitude));
        }
        if (accuracy != null && !accuracy.equals("")) {
            params.add(new Pair<String, String>("accuracy", accuracy));
        }
        return this;
    }

    /**
     * Added without any check, so a timestamp of 0 is still sent.
     */
    public HailoRequestBuilder addSensedTimestampInSeconds(long timestampInSeconds) {
        params.add(new Pair<String, String>("sensed_timestamp", String.valueOf(timestampInSeconds)));
        return this;
    }
    
    public HailoRequestBuilder addTimestampInSeconds(long timestampInSeconds) {
        params.add(new Pair<String, String>("timestamp", String.valueOf(timestampInSeconds)));
        return this;
    }
    
    public HailoRequestBuilder addDriver(String driverId) {
        if (driverId != null && driverId.length() > 0) {
            params.add(new Pair<String, String>("driver", driverId));
        }
        return this;
    }
    
    /**
     * Only the value is checked; an empty value drops the pair, while the name is used as given.
     */
    public HailoRequestBuilder addParam(String param, String value) {
        if (value != null && !value.equals("")) {
            params.add(new Pair<String, String>(param, value));
        }
        return this;
    }
    
    /**
     * The value is turned into an integer by the current city's getMoneyInCents with the given
     * multiplier and is always added, even when zero.
     */
    public HailoRequestBuilder addMonetarySuperUnit(String param, double value, double superUnitMultiplier) {
        params.add(new Pair<String, String>(param, Integer.toString(I18nManager.getCity().getMoneyInCents(value, superUnitMultiplier))));
        return this;
    }

    /**
     * Runs at build time, so these pairs come after everything the caller added; the city code is
     * sent under both city and hob.
     */
    private void addDefaultParams(HailoDriverApplication app) {
        if (cityCode != null && !cityCode.equals("")) {
            params.add(new Pair<String, String>("city", cityCode));
            params.add(new Pair<String, String>("hob", cityCode));
        }
        DriverPreferences preferences = app.getPreferences();
        String apiToken = preferences.getApiToken();
        if (apiToken != null && !apiToken.equals("")) {
            params.add(new Pair<String, String>("api_token", preferences.getApiToken()));
        }
        params.add(new Pair<String, String>("version", MiscUtils.getVersion(app)));
        params.add(new Pair<String, String>("appType", "android"));
    }

    public HttpURLConnection buildPost(HailoDriverApplication app, String endpoint) throws IOException {
        return buildPost(app, endpoint, null);
    }
    
    /**
     * The endpoint is appended to the city's base URL by plain string concatenation; userPassword
     * is passed through, and the two-argument overload sends null.
     */
    public HttpURLConnection buildPost(HailoDriverApplication app, String endpoint, String userPassword) throws IOException {
        addDefaultParams(app);
        return HttpUtils.post(
                getApiEndpoint() + endpoint,
                timeoutMillis, params,
                MiscUtils.getDebugHeaders(),
                userPassword);
    }
    
    /**
     * Read from the current city on each build, so a city change between builds changes the target
     * host.
     */
    private String getApiEndpoint() {
        return I18nManager.getCity().getApiEndpoint();
    }
    
    public HttpURLConnection buildPut(HailoDriverApplication app, String endpoint) throws IOException {
        return buildPut(app, endpoint, null);
    }
    
    /**
     * Same flow as buildPost, with HttpUtils.put doing the request.
     */
    public HttpURLConnection buildPut(HailoDriverApplication app, String endpoint, String userPassword) throws IOException {
        addDefaultParams(app);
        return HttpUtils.put(
                getApiEndpoint() + endpoint,
                timeoutMillis, params,
                MiscUtils.getDebugHeaders(),
                userPassword);        
    }
    
    public HttpURLConnection buildGet(HailoDriverApplication app, String endpoint) throws IOException {
        return buildGet(app, endpoint, null);
    }
    
    /**
     * Same flow as buildPost; HttpUtils.get receives the same parameter list.
     */
    public HttpURLConnection buildGet(HailoDriverApplication app, String endpoint, String userPassword) throws IOException {
        addDefaultParams(app);
        return HttpUtils.get(
                getApiEndpoint() + endpoint,
                timeoutMillis, params,
                MiscUtils.getDebugHeaders(),
                userPassword);
    }
}
