/*
 * Declines a job offer, manually or automatically, as a high-priority queued POST to /job/decline
 * that carries the location and time the decline was sensed. The sensed time is converted once
 * from local milliseconds to server seconds and kept beside the raw value. getTaskParams writes
 * every field under fixed keys and create reads them back into a new task, so a queued decline can
 * be stored and rebuilt. After queuing, updateDbAfterQueuing writes the driver to the database. No
 * parsed result is produced.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeclineJobTask extends NonBlockingTask {

	private static final String TAG = DeclineJobTask.class.getSimpleName();

	private static final String ORDER_ID_KEY = "order_id_key";
	private static final String AUTO_DECLINE_KEY = "auto_decline_key";
	private static final String LATITUDE_KEY = "latitude_key";
	private static final String LONGITUDE_KEY = "longitude_key";
	private static final String ACCURACY_KEY = "accuracy_key";
	private static final String TIMESTAMP_KEY = "timestamp_key";
	private static final String CITY_CODE = "city_code_key";
	private static final String REASON_KEY = "reason_key";

	private final String orderId;
	private final boolean autoDecline;
	private final String latitude;
	private final String longitude;
	private final String accuracy;
	/**
	 * Raw local time as given, kept so a restored task can be rebuilt from it and logged.
	 */
	private final long timestampInMillis;
	private final String autoDeclineReason;

	/**
	 * Not final because create overwrites it after construction.
	 */
	private long adjustedTimestampInSeconds;

	/**
	 * Selects the city the request is built for.
	 */
	private String cityCode;

	public DeclineJobTask(HailoDriverApplication app, String orderId, boolean autoDecline, String latitude, String longitude, String accuracy, long timestampInMillis, String cityCode, String autoDeclineReason) {
		super(app, BroadcastActions.DECLINE_JOB, PRIORITY_HIGH);

		this.orderId = orderId;
		this.autoDecline = autoDecline;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		// The toSeconds call below truncates, so 12,345 ms becomes 12 s before the server-time
		// conversion.
		this.timestampInMillis = timestampInMillis;
		// Calculate the new timestamp whilst taking into account the time difference and mutual understanding of time between the client and the server
		this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(timestampInMillis));
		this.cityCode = cityCode;
		this.autoDeclineReason = autoDeclineReason;

		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + DeclineJobTask.class.getSimpleName() + " ");
		string.append(super.toString());
		string.append(" ");

		string.append("Order id: ").append(orderId).append(" ");
		string.append("Auto decline: ").append(autoDecline);
		string.append("Latitude: ").append(latitude).append(" ");
		string.append("Longitude: ").append(longitude).append(" ");
		string.append("Accuracy: ").append(accuracy).append(" ");
		string.append("AutoDeclineReason: ").append(autoDeclineReason).append(" ");
		string.append("Timestamp: ").append(timestampInMillis);
		string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
		string.append("City Code: ").append(this.cityCode);

		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout());
		requestBuilder.addSensedLocation(latitude, longitude, accuracy);
		// The server-adjusted seconds are sent, not timestampInMillis.
		requestBuilder.addSensedTimestampInSeconds(adjustedTimestampInSeconds);
		// Sent as the string "true" or "false".
		requestBuilder.addParam("auto_decline", String.valueOf(autoDecline));
		requestBuilder.addParam("order", orderId);
		requestBuilder.addParam("auto_decline_reason", autoDeclineReason);
		requestBuilder.addParam("device_type", "android");
		return requestBuilder.buildPost(app, "/job/decline");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return null;
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ORDER_ID_KEY, orderId);
		params.put(AUTO_DECLINE_KEY, String.valueOf(autoDecline));
		params.put(LATITUDE_KEY, latitude);
		params.put(LONGITUDE_KEY, longitude);
		params.put(ACCURACY_KEY, accuracy);
		// The raw millis are stored so create can pass them to the constructor again.
		params.put(TIMESTAMP_KEY, String.valueOf(timestampInMillis));
		params.put(CITY_CODE, cityCode);
		params.put(REASON_KEY, autoDeclineReason);
		// This key is written as a literal rather than a constant like the others.
		params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));
		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		DeclineJobTask task = null;

		try {
			String orderId = params.get(ORDER_ID_KEY);
			// parseBoolean gives false for a missing or unrecognised value instead of failing.
			boolean autoDecline = Boolean.parseBoolean(params.get(AUTO_DECLINE_KEY));
			String latitude = params.get(LATITUDE_KEY);
			String longitude = params.get(LONGITUDE_KEY);
			String accuracy = params.get(ACCURACY_KEY);
			// A missing or malformed timestamp throws here; the catch logs it and create returns
			// null.
			long timestampInMillis = Long.valueOf(params.get(TIMESTAMP_KEY));
			String cityCode = params.get(CITY_CODE);
			String autoDeclineReason = params.get(REASON_KEY);
			task = new DeclineJobTask(app, orderId, autoDecline, latitude, longitude, accuracy, timestampInMillis, cityCode, autoDeclineReason);
			// The constructor has already computed an adjusted time; this replaces it with one
			// obtained from the stored params and the original millis.
			task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(app, params, timestampInMillis);

		} catch (Exception ex) {
			Log.e(TAG, "Failed to create a task from params", ex);
		}

		return task;
	}

	@Override
	public void modifyCacheBeforeQueuing() {
		// not in use
	}

	@Override
	public void updateDbAfterQueuing() {
		// Runs after queuing and, unlike the other hooks in this task, has an effect.
		updateDriverInDb();
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
		// not in use
	}

	@Override
	public void persistStateAfterFailedExecution(int responseCode) {
		// not in use
	}

}
