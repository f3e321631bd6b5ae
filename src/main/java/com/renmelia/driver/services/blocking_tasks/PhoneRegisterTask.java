/*
 * Registers a driver's phone number by POSTing the driver id and phone to /driver/registerphone
 * for the given city. Nothing is parsed from the reply, and both post-success hooks do nothing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class PhoneRegisterTask extends BlockingTask {

	private final String phoneNumber;
	private final String city;
	private final String driverId;

	public PhoneRegisterTask(HailoDriverApplication app, String callback_uuid, String phoneNumber, String city, String driverId) {
		super(app, callback_uuid);
		this.phoneNumber = phoneNumber;
		this.city = city;
		this.driverId = driverId;
		Log.i(TAG, toString());
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city comes from the constructor rather than from I18nManager, so the caller decides
		// which city the request is for.
		return new HailoRequestBuilder(city, getHttpTimeout()).addDriver(driverId)
				.addParam("phone", phoneNumber)
				.buildPost(app, "/driver/registerphone");
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		// Returns null, so no parsed reply reaches the post-success hooks.
		return null;
	}
	
	@Override
	public String toString() {
		// The constructor logs this string, so the full phone number appears in the log.
		return "phoneNumber=" + phoneNumber + " city=" + city + " driverId=" + driverId;
	}

}
