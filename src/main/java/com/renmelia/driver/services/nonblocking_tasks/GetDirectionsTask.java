/*
 * Requests a route between two coordinates from the Google Directions API as a medium-priority
 * queued task, broadcast under the pickup-routes action. The connection comes from GoogleAPIsUtils
 * instead of HailoRequestBuilder, and getResponseHandler supplies a Google-specific handler for
 * the reply. parseResponse turns the reply into a DirectionsResponse tagged with the job id.
 * getTaskParams and create carry the coordinates as decimal strings so the task can be stored and
 * rebuilt.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.network.reponsehandlers.ApiResponseHandler;
import com.renmelia.driver.network.reponsehandlers.GoogleApiResponseHandler;
import com.renmelia.driver.persistence.responses.DirectionsResponse;
import com.renmelia.driver.utils.GoogleAPIsUtils;
import com.renmelia.utils.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * NonBlocking Task to get directions from a start location to end location
 * 
 * Google Directions API
 */
public class GetDirectionsTask extends NonBlockingTask {

	private static final String TAG = GetDirectionsTask.class.getSimpleName();

	private static final String JOB_ID_KEY = "job_id";
	private static final String START_LAT = "start_latitude";
	private static final String START_LNG = "start_longitude";
	private static final String END_LAT = "end_latitude";
	private static final String END_LNG = "end_longitude";

	/**
	 * Not sent in the request; it is only attached to the parsed response so the route can be
	 * matched to its job.
	 */
	private String jobId;

	private final double startLatitude;
	private final double startLongitude;
	private final double endLatitude;
	private final double endLongitude;

	public GetDirectionsTask(HailoDriverApplication app, String jobId, double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		super(app, BroadcastActions.PICKUP_ROUTES, PRIORITY_MEDIUM);

		this.jobId = jobId;
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
		this.endLatitude = endLatitude;
		this.endLongitude = endLongitude;

		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		// The job id is left out of this log text.
		return "startLatitude=" + startLatitude + ", startLongitude=" + startLongitude + ", endLatitude=" + endLatitude + ", endLongitude="
				+ endLongitude;
	}

	@Override
	public ApiResponseHandler getResponseHandler() {
		// A new handler is made on each call, labelled with this task's tag.
		return new GoogleApiResponseHandler(TAG);
	}

	@Override
	public HttpURLConnection createHttpRequest() throws Exception {
		return GoogleAPIsUtils.getGoogleDirections(startLatitude, startLongitude, endLatitude, endLongitude);
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return DirectionsResponse.create(jobId, json);
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		// String.valueOf on a double gives text that Double.parseDouble reads back to the same
		// value, so coordinates survive the round trip exactly.
		params.put(START_LAT, String.valueOf(startLatitude));
		params.put(START_LNG, String.valueOf(startLongitude));
		params.put(END_LAT, String.valueOf(endLatitude));
		params.put(END_LNG, String.valueOf(endLongitude));
		params.put(JOB_ID_KEY, jobId);
		return params;
	}

	/**
	 * There is no try/catch here, unlike the other tasks' create methods. A missing coordinate
	 * makes parseDouble throw NullPointerException and a malformed one throws
	 * NumberFormatException, so the error leaves create instead of producing a null result.
	 */
	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {

		// A missing job id is allowed and simply stays null.
		String jobId = params.get(JOB_ID_KEY);
		double startLatitude = Double.parseDouble(params.get(START_LAT));
		double startLongitude = Double.parseDouble(params.get(START_LNG));
		double endLatitude = Double.parseDouble(params.get(END_LAT));
		double endLongitude = Double.parseDouble(params.get(END_LNG));

		return new GetDirectionsTask(app, jobId, startLatitude, startLongitude, endLatitude, endLongitude);
	}

	@Override
	public void modifyCacheBeforeQueuing() {
		// not in use
	}

	@Override
	public void updateDbAfterQueuing() {
		// not in use
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
		// not in use
	}

	@Override
	public void persistStateAfterFailedExecution(int responseCode) {
		// not in use
	}
}
