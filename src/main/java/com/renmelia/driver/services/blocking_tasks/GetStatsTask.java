/*
 * Fetches the driver's statistics by posting the driver id to the stats endpoint and wrapping the
 * JSON reply in a GetStatsResponse. Both success hooks are empty, so this task changes no local
 * state.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.GetStatsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetStatsTask extends BlockingTask {

	/** The driver id. */
	private String driverId;

	/**
	 * Instantiates a new get stats task.
	 * 
	 * @param application
	 *            the application
	 * @param driverId
	 *            the driver id
	 * @param intentToBroadcast
	 *            the intent to broadcast
	 */
	public GetStatsTask(HailoDriverApplication application, String driverId,
			String intentToBroadcast) {
		super(application, intentToBroadcast);
		this.driverId = driverId;
		// Logs the task through toString, which reads driverId, so driverId has to be assigned
		// before this call or the log would show null.
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// Only the driver id and the timeout go into the builder; unlike the other tasks in this
		// package, no city code is passed.
		HailoRequestBuilder request = new HailoRequestBuilder(
				getHttpTimeout()).addDriver(driverId);
		return request.buildPost(app, "/driver/stats");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		// The whole JSON object is handed to GetStatsResponse.create, and any exception it throws
		// propagates through the declared throws clause.
		return GetStatsResponse.create(response);
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(
			Parcelable parsedResponse) {
	}
	
	@Override
	public String toString() {
		// One log line is built from the class name, the base task's description and driverId.
		StringBuilder string = new StringBuilder("Task name " + GetStatsTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("driverId=").append(driverId);
		return string.toString();
	}
}
