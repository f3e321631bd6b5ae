/*
 * Queues a medium-priority POST to /system/event that reports a driver event with its type, job,
 * location, device time and any extra key/value pairs. The constructor converts the local
 * timestamp to server time once. createHttpRequest sends that adjusted value along with the OS and
 * app versions and the extra pairs. getTaskParams and create form a round trip through a flat
 * string map, spreading the extra pairs over indexed keys, and create then replaces the adjusted
 * time with one derived from that map. The reply is parsed as a driver profile response.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Build;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemEventTask extends NonBlockingTask {

	private static final String TAG = SystemEventTask.class.getSimpleName();

	private String eventType;
	private String driverId;
	private String jobId;
	private long timestampInSeconds;
	/**
	 * Server-time form of timestampInSeconds; this value, not the raw one, goes out as
	 * deviceTimestamp.
	 */
	private long adjustedTimestampInSeconds;
	private String latitude;
	private String longitude;
	private String accuracy;
	/**
	 * Extra event pairs; may be null, and getTaskParams and create keep null distinct from an
	 * empty map.
	 */
	private Map<String, String> params;
	private String cityCode;

	private static final String EVENT_TYPE_KEY = "event_type_key";
	private static final String DRIVER_ID_KEY = "driver_id_key";
	private static final String JOB_ID = "job_id";
	private static final String TIMESTAMP_KEY = "timestamp_key";
	private static final String LATITUDE_KEY = "latitude_key";
	private static final String LONGITUDE_KEY = "longitude_key";
	private static final String ACCURACY_KEY = "accuracy_key";
	private static final String CITY_CODE = "city_code_key";
	/**
	 * Prefixes for the indexed extra pairs: entry n is stored under params_key plus n and
	 * params_value plus n, e.g. params_key0 and params_value0.
	 */
	private static final String PARAMS_KEY = "params_key";
	private static final String PARAMS_VALUE = "params_value";
	private static final String PARAMS_COUNT = "params_count";

	public SystemEventTask(HailoDriverApplication app, String eventType, String driverId, String jobId,
			long timestampInSeconds, String latitude, String longitude, String accuracy, String cityCode,
			Map<String, String> params) {
		super(app, BroadcastActions.DRIVER_INTERACTION, PRIORITY_MEDIUM);
		this.eventType = eventType;
		this.driverId = driverId;
		this.jobId = jobId;
		this.timestampInSeconds = timestampInSeconds;
		this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, timestampInSeconds);
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.cityCode = cityCode;
		this.params = params;
		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + SystemEventTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("EventType: ").append(eventType);
		string.append(" DriverId: ").append(driverId);
		string.append(" JobId: ").append(jobId);
		string.append(" Time: ").append(timestampInSeconds);
		string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
		string.append(" Latitude: ").append(latitude);
		string.append(" Longitude: ").append(longitude);
		string.append(" Accuracy: ").append(accuracy);
		string.append(" City Code: ").append(cityCode);
		if (params != null && params.size() > 0) {
			for (String key : params.keySet())
				string.append(" ").append(key).append(": ").append(params.get(key));
		}
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder builder = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addLocation(latitude, longitude, accuracy).addParam("eventType", eventType)
				.addParam("driverId", driverId).addParam("jobId", jobId)
				.addParam("deviceTimestamp", String.valueOf(adjustedTimestampInSeconds))
				.addParam("osVersion", Build.VERSION.RELEASE).addParam("appVersion", MiscUtils.getVersion(app));
		// Extra pairs are added after the fixed parameters, in the map's iteration order.
		if (params != null && params.size() > 0) {
			for (String key : params.keySet())
				builder.addParam(key, params.get(key));
		}

		return builder.buildPost(app, "/system/event");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return GetDriverProfileResponse.create(json);
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(EVENT_TYPE_KEY, eventType);
		params.put(DRIVER_ID_KEY, driverId);
		params.put(JOB_ID, jobId);
		params.put(TIMESTAMP_KEY, String.valueOf(timestampInSeconds));
		params.put(LATITUDE_KEY, latitude);
		params.put(LONGITUDE_KEY, longitude);
		params.put(ACCURACY_KEY, accuracy);
		params.put(CITY_CODE, cityCode);
		// -1 marks a null map so create can restore null rather than an empty map; two pairs, for
		// example, give params_count 2 with indices 0 and 1.
		params.put(PARAMS_COUNT, this.params == null ? "-1" : String.valueOf(this.params.size()));
		if (this.params != null) {
			// i counts up from 0 without gaps, which the read loop in create relies on.
			int i = 0;
			for (String key : this.params.keySet()) {
				String value = this.params.get(key);
				params.put(PARAMS_KEY + i, key);
				params.put(PARAMS_VALUE + i, value);
				i++;
			}
		}
		// Stores the already adjusted time beside the raw one under a literal key; create later
		// hands the whole map to getAdjustedTimestampInSeconds.
		params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));

		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		// Get info and create a task
		String eventType = params.get(EVENT_TYPE_KEY);
		String driverId = params.get(DRIVER_ID_KEY);
		String jobId = params.get(JOB_ID);
		// Long.parseLong here and Integer.parseInt below throw NumberFormatException on a missing
		// or non-numeric value, and create does not catch it.
		long timestampInSeconds = Long.parseLong(params.get(TIMESTAMP_KEY));
		String latitude = params.get(LATITUDE_KEY);
		String longitude = params.get(LONGITUDE_KEY);
		String accuracy = params.get(ACCURACY_KEY);
		String cityCode = params.get(CITY_CODE);
		Map<String, String> eventParams = null;
		int paramsCount = Integer.parseInt(params.get(PARAMS_COUNT));
		// A count of 0 gives an empty map, while -1 leaves eventParams null.
		if (paramsCount >= 0) {
			eventParams = new HashMap<String, String>();
			for (int i = 0; i < paramsCount; i++) {
				eventParams.put(params.get(PARAMS_KEY + i), params.get(PARAMS_VALUE + i));
			}
		}
		SystemEventTask task = new SystemEventTask(app, eventType, driverId, jobId, timestampInSeconds, latitude,
				longitude, accuracy, cityCode, eventParams);
		// Overrides the value the constructor computed from timestampInSeconds; the constructor's
		// log line still shows the earlier value.
		task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(app, params, timestampInSeconds);
		return task;
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parcelable) {
		// Nothing to do.
	}

	@Override
	public void persistStateAfterFailedExecution(int errorCode) {
		// Nothing to do.
	}

	@Override
	public void modifyCacheBeforeQueuing() {
		// Nothing to do.
	}

	@Override
	public void updateDbAfterQueuing() {
		// Nothing to do.
	}
}
