/*
 * Reads experiment variants with a GET to /experiment/readallvariants in the current city. The
 * driver id is sent as the participant, with participant type 0, app type android and the given
 * app version. It also sends one custom property, service_type, set to the cached driver's service
 * type. The reply is parsed into a GetExperimentsDataResponse, and both success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.GetExperimentsDataResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetExperimentsTask extends BlockingTask {
	/**
	 * Hides the TAG that the other tasks use unqualified, so this class's log lines carry its own
	 * simple name.
	 */
	private final static String TAG = GetExperimentsTask.class.getSimpleName();
	private final String driverId;
	private final String appVersion;

	public GetExperimentsTask(HailoDriverApplication app,
			String broadCastAction, String driverId, String appVersion) {
		super(app, broadCastAction);
		this.driverId = driverId;
		this.appVersion = appVersion;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {

		// The service type is read from the driver cache when the request is built, not when the
		// task is constructed.
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addParam("participantId", driverId)
				.addParam("appType", "android")
				.addParam("appVersion", appVersion)
				.addParam("participantType", "0")
				.addParam("customPropertyKeys", "service_type")
				.addParam("customPropertyValues", app.getCache().getDriver().getServiceType());

		HttpURLConnection conn = requestBuilder.buildGet(app,
				"/experiment/readallvariants");

		// return the connection
		return conn;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return GetExperimentsDataResponse.create(jsonResponse);
	}
	
	@Override
	public String toString() {
		// The labels follow the values directly, so a driver id 42 and version 3.1 print as
		// driverid: 42appVersion: 3.1.
		StringBuilder string = new StringBuilder("Task name " + GetExperimentsTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("driverid: ").append(driverId);
		string.append("appVersion: ").append(appVersion);
		return string.toString();
	}
	
}
