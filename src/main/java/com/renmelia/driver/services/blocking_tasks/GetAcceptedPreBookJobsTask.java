/*
 * Fetches the driver's accepted pre-booked jobs with a GET to /job/pbaccepted, with newformat=1.
 * parseResponse stores the parsed jobs in a field and returns null. The UI-thread hook then writes
 * that job list to the pre-booked jobs database helper and to the cached driver. The UI hook reads
 * only the field, so it needs parseResponse to have run first on the same instance.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.PreBookedJobsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetAcceptedPreBookJobsTask extends BlockingTask {
	
	/**
	 * Shared between parseResponse, which sets it, and the UI-thread hook, which reads it. It is
	 * null until a reply has been parsed.
	 */
	private PreBookedJobsResponse preBookedJobsResponse;

	public GetAcceptedPreBookJobsTask(HailoDriverApplication app, String broadCastAction) {
		super(app, broadCastAction);		
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		requestBuilder.addParam("newformat", "1");

		HttpURLConnection conn = requestBuilder.buildGet(app, "/job/pbaccepted");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		// Passes true where GetAvailablePreBookJobsTask passes false for the same response type.
		preBookedJobsResponse = PreBookedJobsResponse.create(app, jsonResponse, true);
		// The parsed jobs are kept in a field and applied on the UI thread
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
		// Unused
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
		// The database helper is filled first, then the driver cache, and both get the same job
		// list.
		app.getPreBookedJobsDBHelper().populate(preBookedJobsResponse.getJobs());
		app.getCache().getDriver().setAcceptedPrebookedJobs(preBookedJobsResponse.getJobs());
	}

	@Override
	public String toString() {
		// Prints the fully qualified class name, package included.
		return getClass().getName();
	}
}
