/*
 * Requests a route between a start and an end coordinate through
 * GoogleAPIsUtils.getGoogleDirections. In the constructor it swaps in a GoogleApiResponseHandler
 * for the replies. The reply is parsed into a DirectionsResponse tagged with the job id. Both
 * success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.network.reponsehandlers.GoogleApiResponseHandler;
import com.renmelia.driver.persistence.responses.DirectionsResponse;
import com.renmelia.driver.utils.GoogleAPIsUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetDirectionsTask extends BlockingTask {

	/**
	 * Not sent with the request; it is only attached to the parsed DirectionsResponse.
	 */
	private String jobId;

	private double startLatitude;
	private double startLongitude;

	private double endLatitude;
	private double endLongitude;

	public GetDirectionsTask(HailoDriverApplication app,
			String broadCastAction,
			String jobId,
			double startLatitude,
			double startLongitude,
			double endLatitude,
			double endLongitude) {

		super(app, broadCastAction);

		this.jobId = jobId;

		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;

		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;

		// Set handler for Google API responses 
		setApiResponseHandler(new GoogleApiResponseHandler(TAG));
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// No city, app or timeout is passed here. The connection is built by GoogleAPIsUtils from
		// the four coordinates alone.
		HttpURLConnection conn = GoogleAPIsUtils.getGoogleDirections(startLatitude,
				startLongitude,
				endLatitude,
				endLongitude);
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return DirectionsResponse.create(jobId, jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {

	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {

	}

	@Override
	public String toString() {
		// Prints the two latitudes before the two longitudes, not each point's pair together.
		return "jobId = " + jobId + " startLat=" + startLatitude + " endLat=" + endLatitude + " startLon=" + startLongitude + " endLon=" + endLongitude;
	}
}
