/*
 * Geocodes a free-text address for the current city and returns only matches inside that city's
 * latitude and longitude box. createHttpRequest and the JSONArray form of parseResponse each read
 * the city from I18nManager when they run. The object form of parseResponse returns nothing. The
 * request timestamp given at construction is copied into the broadcast intent, so a listener can
 * tell which request a reply belongs to.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.content.Intent;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.network.reponsehandlers.NoStatusApiResponseHandler;
import com.renmelia.persistance.responses.MapQuestGeocoderByAddressResponse;
import com.renmelia.utils.GeocodingUtils;
import com.renmelia.utils.Log;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapQuestResolveAddressByNameTask extends BlockingTask {

	private static final String TAG = MapQuestResolveAddressByNameTask.class.getSimpleName();
	/**
	 * Intent extra key under which addBroadcastParams stores requestTimestamp. Receivers read the
	 * value back with this same public key.
	 */
	public static String REQUEST_TIMESTAMP_KEY = "request_timestamp_key";

	private final String address;
	private final long requestTimestamp;

	public MapQuestResolveAddressByNameTask(HailoDriverApplication app, String mCallback, String address, long requestTimestamp) {
		super(app, mCallback);
		this.address = address;
		this.requestTimestamp = requestTimestamp;
		// Replies are handled by a NoStatusApiResponseHandler tagged with this class's simple
		// name.
		setApiResponseHandler(new NoStatusApiResponseHandler(TAG));
		Log.i(TAG, toString());
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	public HttpURLConnection createHttpRequest() throws Exception {
		City theCity = I18nManager.getCity();
		// Sends the address with the city's ISO 3166 country code, name and language, two boolean
		// flags and the API key from string resources. The meaning of the flags lies in
		// GeocodingUtils.
		return GeocodingUtils.getMapQuestGeocodingEndpoint(address, theCity.getCountryCodeISO3166(), theCity.getCityName(), theCity.getCityLanguage(), false, true, app.getString(R.string.pick_point_api_key));
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		// Returns null; results come only through the JSONArray overload below.
		return null;
	}

	@Override
	protected Parcelable parseResponse(JSONArray payloadAsArray) throws Exception {
		City theCity = I18nManager.getCity();
		// Convert the JSON payload into a response limited to the city bounds
		return MapQuestGeocoderByAddressResponse.create(payloadAsArray, "", theCity.getMinLat(), theCity.getMaxLat(), theCity.getMinLon(), theCity.getMaxLon());
	}

	@Override
	protected void addBroadcastParams(Intent intent) {
		// The timestamp is put before the superclass adds its extras. If the superclass writes the
		// same key, its value replaces this one.
		intent.putExtra(REQUEST_TIMESTAMP_KEY, requestTimestamp);
		super.addBroadcastParams(intent);
	}

	@Override
	public String toString() {
		// The constructor logs this string, so only the address appears in the log.
		return "address=" + address;
	}
}
