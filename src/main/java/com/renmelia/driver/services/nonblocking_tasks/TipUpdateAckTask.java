/*
 * Queues a medium-priority POST to /system/event acknowledging that the driver got an automatic
 * tip on a job. It sends the tip amount, the location and the server-adjusted device time. The
 * constructor converts the local timestamp to server time. createHttpRequest builds the fixed
 * driverReceivedAutoTip event and passes the tip with superUnitMultiplier to the builder's
 * monetary helper. getTaskParams and create store and rebuild the task through a flat string map,
 * and the reply is parsed as a driver profile response.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TipUpdateAckTask extends NonBlockingTask {

	private static final String TAG = TipUpdateAckTask.class.getSimpleName();

	private final String jobId;
	/**
	 * Raw device time kept for persistence; requests send adjustedTimestampInSeconds instead.
	 */
	private long timestampInSeconds;
	private long adjustedTimestampInSeconds;
	private String latitude;
	private String longitude;
	private String accuracy;
	/**
	 * Sent under the name autotip together with superUnitMultiplier through addMonetarySuperUnit.
	 */
	private int autoTip;
	private final double superUnitMultiplier;
	private final String cityCode;

	/**
	 * The eventType sent by every request this task builds.
	 */
	private static final String TIP_RECEIVED = "driverReceivedAutoTip";
	private static final String JOB_ID_KEY = "job_id_key";
	private static final String TIP_RECEIVED_TIMESTAMP_KEY = "tip_received_timestamp_key";
	private static final String LATITUDE_KEY = "latitude_key";
	private static final String LONGITUDE_KEY = "longitude_key";
	private static final String ACCURACY_KEY = "accuracy_key";
	private static final String AUTOTIP_KEY = "autotip_key";
	private static final String MULTIPLIER_KEY = "multiplier_key";
	private static final String CITY_CODE = "city_code_key";

	public TipUpdateAckTask(HailoDriverApplication app, String jobId, long timestampInSeconds, String latitude,
			String longitude, String accuracy, int autoTip, double superUnitMultiplier, String cityCode) {
		super(app, BroadcastActions.LOAD_PROFILE, PRIORITY_MEDIUM);
		this.jobId = jobId;
		this.timestampInSeconds = timestampInSeconds;
		this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, timestampInSeconds);
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.autoTip = autoTip;
		this.superUnitMultiplier = superUnitMultiplier;
		this.cityCode = cityCode;
		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + TipUpdateAckTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Job id: ").append(jobId);
		string.append("Timestamp: ").append(timestampInSeconds);
		string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
		string.append("Latitude: ").append(latitude);
		string.append("Longitude: ").append(longitude);
		string.append("Accuracy: ").append(accuracy);
		string.append("Autotip: ").append(autoTip);
		string.append("SuperUnitMuliplier: ").append(superUnitMultiplier);
		string.append("City Code: ").append(cityCode);
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The job id is prefixed with the short name of the city I18nManager reports when the
		// request is built; the prefix is not stored, so a restored task uses whatever city is
		// current when it runs.
		HailoRequestBuilder builder = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addLocation(latitude, longitude, accuracy).addParam("eventType", TIP_RECEIVED)
				.addParam("deviceTimestamp", String.valueOf(adjustedTimestampInSeconds))
				.addParam("jobId", I18nManager.getCity().getCityNameShort() + jobId)
				.addMonetarySuperUnit("autotip", autoTip, superUnitMultiplier);
		return builder.buildPost(app, "/system/event");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return GetDriverProfileResponse.create(json);
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(JOB_ID_KEY, jobId);
		params.put(TIP_RECEIVED_TIMESTAMP_KEY, String.valueOf(timestampInSeconds));
		params.put(LATITUDE_KEY, latitude);
		params.put(LONGITUDE_KEY, longitude);
		params.put(ACCURACY_KEY, accuracy);
		params.put(AUTOTIP_KEY, String.valueOf(autoTip));
		params.put(MULTIPLIER_KEY, String.valueOf(superUnitMultiplier));
		params.put(CITY_CODE, cityCode);
		// Adjusted time saved under a literal key beside the raw one; create hands the whole map
		// to getAdjustedTimestampInSeconds.
		params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));
		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		// Get info and create a task
		String jobId = params.get(JOB_ID_KEY);
		String timestampInSeconds = params.get(TIP_RECEIVED_TIMESTAMP_KEY);
		String latitude = params.get(LATITUDE_KEY);
		String longitude = params.get(LONGITUDE_KEY);
		String accuracy = params.get(ACCURACY_KEY);
		// parseInt throws NumberFormatException when the tip is missing, while a missing or empty
		// multiplier falls back to 1.0 on the next lines.
		int autoTip = Integer.parseInt(params.get(AUTOTIP_KEY));
		String multiplier = params.get(MULTIPLIER_KEY);
		double superUnitMultiplier = (multiplier == null || multiplier.equals("")) ? 1.0 : Double.valueOf(multiplier);
		String cityCode = params.get(CITY_CODE);
		// Long.valueOf of a missing timestamp also throws NumberFormatException.
		TipUpdateAckTask task = new TipUpdateAckTask(app, jobId, Long.valueOf(timestampInSeconds), latitude, longitude,
				accuracy, autoTip, superUnitMultiplier, cityCode);
		// Passes the stored time converted to milliseconds, e.g. 1500 seconds as 1500000, and the
		// result replaces the adjusted value the constructor computed.
		task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(app, params,
				TimeUnit.SECONDS.toMillis(task.timestampInSeconds));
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
