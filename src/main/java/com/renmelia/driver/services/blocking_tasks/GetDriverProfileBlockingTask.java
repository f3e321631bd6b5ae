/*
 * Fetches a driver's profile with a GET to /driver/profile in the current city and parses it into
 * a GetDriverProfileResponse. On the UI thread, it passes that response to
 * ProfileUtils.updateProfile with the flag set to true.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetDriverProfileBlockingTask extends BlockingTask {

	private final String driverId;
	
	public GetDriverProfileBlockingTask(HailoDriverApplication app, String broadcastAction, String driverId) {
		super(app, broadcastAction);
		this.driverId = driverId;
		Log.i(TAG, this.toString());
	}


	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		return new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
			.addDriver(driverId)
			.buildGet(app, "/driver/profile");
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return GetDriverProfileResponse.create(jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
		// Unused
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
		// The cast relies on parseResponse returning a GetDriverProfileResponse. Any other type
		// here would throw ClassCastException.
		ProfileUtils.updateProfile((GetDriverProfileResponse) serverResponse, app, true);
	}

	@Override
	public String toString() {
		// Reads the current city on every call. A log line made after a city change can name a
		// different city from the one the request used.
		return "driverId= " + driverId + " city=" + I18nManager.getCity().getCityNameShort();
	}
}
