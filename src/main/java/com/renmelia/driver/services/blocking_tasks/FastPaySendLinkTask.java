/*
 * POSTs a phone number, country code and driver id, together with a sensed location and timestamp,
 * to /fastpay/sms in the current city. The timestamp is converted once in the constructor, from
 * local milliseconds to seconds passed through MiscUtils.convertLocalToServerTime. The reply body
 * is not parsed (parseResponse returns null) and both success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FastPaySendLinkTask extends BlockingTask {

	private final String driverId;
	private final String countryCode;
	private final String phoneNumber;
	private final Location location;
	/**
	 * Fixed at construction, so a request built later still carries the time given to the
	 * constructor, not the time of sending.
	 */
	private final long adjustedTimestampInSeconds;

	public FastPaySendLinkTask(HailoDriverApplication app,
	                           String broadcastAction,
	                           String countryCode,
	                           String phoneNumber,
	                           String driverId,
	                           Location location,
	                           long timestampInMillis) {
		super(app, broadcastAction);
		this.countryCode = countryCode;
		this.phoneNumber = phoneNumber;
		this.driverId = driverId;
		this.location = location;
		// Milliseconds are truncated to whole seconds before the conversion. For example,
		// 1,500,123,456,789 ms becomes 1,500,123,456 s, and the 789 ms are dropped.
		adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(timestampInMillis));
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addParam("driverId", driverId)
				.addParam("phone", phoneNumber)
				.addParam("countryCode", countryCode)
				.addSensedLocation(location)
				.addSensedTimestampInSeconds(adjustedTimestampInSeconds)
				.buildPost(app, "/fastpay/sms");
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		// Nothing from the reply is kept; the parsed result handed to the hooks is always null.
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
		// Nothing to execute after the request
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
		// Nothing to execute after the request
	}

	@Override
	public String toString() {
		// Leaves out the location and the timestamp that the request also sends.
		return "country code=" + countryCode + " phoneNumber=" + phoneNumber + " driverId=" + driverId;
	}
}
