/*
 * Posts a job's new destination coordinates, address and fare to the job destination endpoint for
 * the given city code. The raw reply is wrapped as a JsonResponse. Both success hooks are empty,
 * so nothing is changed locally.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.JsonResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class JobDestinationTask extends BlockingTask {
	
	private final String jobId;
	private final double destLat;
	private final double destLon;
	private final String address;
	private final String fare;
	private final String cityCode;
	
	public JobDestinationTask(HailoDriverApplication app, String intentToBroadcast, String jobId,
			double destLat, double destLon, String address, String fare, String cityCode) {
		super(app, intentToBroadcast);
		this.jobId = jobId;
		this.destLat = destLat;
		this.destLon = destLon;
		this.address = address;
		this.fare = fare;
		this.cityCode = cityCode;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// Coordinates go out through String.valueOf. For example, 51.5 is sent as "51.5", while
		// very small values use exponent form, so 0.0001 is sent as "1.0E-4".
		HailoRequestBuilder request = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addParam("latitude", String.valueOf(destLat))
				.addParam("longitude", String.valueOf(destLon))
				.addParam("job", jobId)
				.addParam("location_address", address)
				.addParam("fare", fare);
		return request.buildPost(app, "/job/destination");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		// A null reply is replaced by the empty object "{}", so JsonResponse.create always
		// receives a string.
		return JsonResponse.create(response != null ? response.toString() : "{}");
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}
	
	@Override
	public String toString() {
		// The log line combines the class name, the base description and every field of the task.
		StringBuilder string = new StringBuilder("Task name " + JobDestinationTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("jobID=").append(jobId);
		string.append("destLat=").append(destLat);
		string.append("destLon=").append(destLon);
		string.append("address=").append(address);
		string.append("fare=").append(fare);
		string.append("City Code: ").append(cityCode);
		return string.toString();
	}
}
