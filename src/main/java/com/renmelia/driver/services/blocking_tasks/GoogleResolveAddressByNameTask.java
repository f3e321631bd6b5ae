/*
 * Looks up an address string with the Google geocoder, scoped by the current city's country codes,
 * name and language. The reply is parsed into a GoogleGeocoderByAddressResponse together with the
 * city's latitude and longitude bounds. The caller's request timestamp is put unchanged into the
 * broadcast intent under REQUEST_TIMESTAMP_KEY. A debug preference can force the reply status to
 * OVER_QUERY_LIMIT before parsing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.content.Intent;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.network.reponsehandlers.GoogleApiResponseHandler;
import com.renmelia.persistance.responses.GoogleGeocoderByAddressResponse;
import com.renmelia.utils.GeocodingUtils;
import com.renmelia.utils.Log;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Resolves an address by name using the Google geocoder.
 */
public class GoogleResolveAddressByNameTask extends BlockingTask {
	private static final String TAG = GoogleResolveAddressByNameTask.class.getSimpleName();
	public static String REQUEST_TIMESTAMP_KEY = "request_timestamp_key";

	private final String address;
	/** Timestamp of request, sent back with the broadcast. */
	private final long requestTimestamp;

	public GoogleResolveAddressByNameTask(HailoDriverApplication app, String intentToBroadcast,
			String address, long requestTimestamp) {
		super(app, intentToBroadcast);
		this.address = address;
		this.requestTimestamp = requestTimestamp;
		// The Google-specific handler is set in the constructor, so it is in place before any
		// other method of the task is called.
		setApiResponseHandler(new GoogleApiResponseHandler(TAG));

		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws Exception {
		// City settings are read when the request is built, so a city change after construction
		// affects the query.
		City city = I18nManager.getCity();
		return GeocodingUtils.getGoogleGeocodingEndpoint(address, true, city.getCountryCodeCCTLD(), "",
				city.getCountryCodeISO3166(), city.getCityName(), city.getCityLanguage(),
				true);
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		// When the debug preference is on, the real status is overwritten before parsing, which
		// lets the over-limit path run with any reply.
		if (app.getPreferences().isDebugGoogleGeocoderOverLimit()) {
			response.put("status", "OVER_QUERY_LIMIT");
		}
		City city = I18nManager.getCity();
		// The current city's minimum and maximum latitude and longitude are passed to the parser
		// along with the reply.
		return GoogleGeocoderByAddressResponse.create(response, "", city.getMinLat(),
				city.getMaxLat(), city.getMinLon(), city.getMaxLon());
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}
	
	@Override
	protected void addBroadcastParams(Intent intent) {
		// The timestamp extra is added first, and the base class then adds its own extras.
		intent.putExtra(REQUEST_TIMESTAMP_KEY, requestTimestamp);
		super.addBroadcastParams(intent);
	}
	
	@Override
	public String toString() {
		// Unlike the sibling tasks, this leaves out the class name and the base description and
		// logs only the address and timestamp.
		return "address=" + address + " timestamp=" + requestTimestamp;
	}
}
