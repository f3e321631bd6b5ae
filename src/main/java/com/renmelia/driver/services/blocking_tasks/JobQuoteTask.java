/*
 * Asks the server for a quote on a job with a proposed destination. The destination coordinates
 * and job id are posted for the given city code, and the reply is parsed into a JobQuoteResponse.
 * Nothing is stored locally, since both success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.JobQuoteResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Requests a fare quote for a job to the given destination.
 */
public class JobQuoteTask extends BlockingTask {

	private final String jobId;
	private final double destLat;
	private final double destLon;
	private final String cityCode;
	
	public JobQuoteTask(HailoDriverApplication app, String intentToBroadcast, String jobId,
			double destLat, double destLon, String cityCode) {
		super(app, intentToBroadcast);
		this.jobId = jobId;
		this.destLat = destLat;
		this.destLon = destLon;
		this.cityCode = cityCode;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// Coordinates are sent through String.valueOf, so -0.1278 is sent as "-0.1278". Unlike the
		// destination task, no location address or fare is sent.
		HailoRequestBuilder request = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addParam("latitude", String.valueOf(destLat))
				.addParam("longitude", String.valueOf(destLon))
				.addParam("job", jobId);
		return request.buildPost(app, "/job/quote");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		// Building the response, and any failure while doing so, is left to
		// JobQuoteResponse.create.
		return JobQuoteResponse.create(response);
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	public String toString() {
		// The log line holds the class name, the base description, the job id, the destination and
		// the city code.
		StringBuilder string = new StringBuilder("Task name " + JobQuoteTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("jobID=").append(jobId);
		string.append("destLat=").append(destLat);
		string.append("destLon=").append(destLon);
		string.append("City Code: ").append(cityCode);
		return string.toString();
	}
}
