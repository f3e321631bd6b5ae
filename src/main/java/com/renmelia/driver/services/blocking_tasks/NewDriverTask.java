/*
 * Registers a new driver by POSTing to /driver/new with the device id, a sensed timestamp in
 * server time and every entry of the supplied configuration map as its own parameter. The reply is
 * parsed into a NewDriverResponse, and both post-success hooks do nothing. toString, logged from
 * the constructor, hides the value under the key "password".
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.NewDriverResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NewDriverTask extends BlockingTask {

	/**
	 * Fixed at construction and read when the request is built.
	 */
	private String deviceId, city;
	private Map<String, String> driverConfiguration;

	public NewDriverTask(HailoDriverApplication app, String callback_uuid, Map<String, String> driverConfiguration, String city, String deviceId) {
		super(app, callback_uuid);
		this.driverConfiguration = driverConfiguration;
		this.deviceId = deviceId;
		this.city = city;
		Log.i(TAG, toString());
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	public Parcelable parseResponse(final JSONObject payload) throws Exception {
		return NewDriverResponse.create(payload);
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException, JSONException {
		// The sensed timestamp is taken when the request is built, not at construction. Current
		// millis are truncated to seconds, then shifted to server time by
		// MiscUtils.convertLocalToServerTime.
		HailoRequestBuilder builder = new HailoRequestBuilder(city, getHttpTimeout()).addParam("device", deviceId)
				.addSensedTimestampInSeconds(
						MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));

		// Each configuration entry becomes one parameter, with key and value unchanged, in the
		// map's iteration order.
		for (Map.Entry<String, String> profileEntry : driverConfiguration.entrySet()) {
			builder.addParam(profileEntry.getKey(), profileEntry.getValue());
		}
		return builder.buildPost(app, "/driver/new");
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceId:").append(deviceId);
		builder.append(" city:").append(city);
		if (driverConfiguration != null) {
			for (Map.Entry<String, String> profileEntry : driverConfiguration.entrySet()) {
				// Only the exact key "password" is masked. For example, {email=a, password=x} logs
				// as "email:a password:****** " in map order.
				if (!"password".equals(profileEntry.getKey())) {
					builder.append(profileEntry.getKey()).append(":").append(profileEntry.getValue()).append(" ");
				} else {
					builder.append(profileEntry.getKey()).append(":").append("******").append(" ");
				}
			}
		}
		return builder.toString();
	}
}
