/*
 * Requests a code for a phone number by POSTing the number and location to /driver/sendcode, using
 * a builder with no city name. Nothing is parsed from the reply, and both post-success hooks do
 * nothing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SendSMSCodeTask extends BlockingTask {

	private final String mobile;
	private final Location location;

	public SendSMSCodeTask(HailoDriverApplication app, String callback_uuid,
			String mobile, Location location) {
		super(app, callback_uuid);
		this.mobile = mobile;
		this.location = location;
		Log.i(TAG, toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The same location is passed to both addSensedLocation and addLocation.
		return new HailoRequestBuilder(getHttpTimeout())
				.addParam("phone", mobile).addSensedLocation(location)
				.addLocation(location).buildPost(app, "/driver/sendcode");
	}

	@Override
	public Parcelable parseResponse(JSONObject payload) throws Exception {
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	public String toString() {
		// Only the mobile number is logged; the location is left out.
		return "mobile = " + mobile;
	}
}
