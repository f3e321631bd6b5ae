/*
 * Makes a last-call job info request for one job. It sends the job id, the driver's last known
 * location and the driver id as a GET, then parses the reply into a JobInfoResponse. On the UI
 * thread, the result is merged into the cached driver's job data through JobInfoTask's static
 * helpers, and a database update is scheduled for the current job. JobInfoTask then decides
 * whether the job must be scrubbed.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.JobInfoResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.services.nonblocking_tasks.JobInfoTask;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Last call synchronous task to the job info.
 */
public class JobInfoBlockingLastCallTask extends BlockingTask {

	private final String driverId;
	private final String jobId;
	private final String cityCode;

	public JobInfoBlockingLastCallTask(HailoDriverApplication app, String intentToBroadcast, String driverId, String jobId, String cityCode) {
		super(app, intentToBroadcast);
		this.driverId = driverId;
		this.jobId = jobId;
		this.cityCode = cityCode;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {

		// Get the last location
		Location latestLocation = app.getHailoLocationClient().getLastLocation();
		// With no known location, all three values stay "0", so the request still carries latitude
		// 0, longitude 0 and accuracy 0.
		String driverLatitude = "0";
		String driverLongitude = "0";
		String driverAccuracy = "0";
		if (latestLocation != null) {
			driverLatitude = String.valueOf(latestLocation.getLatitude());
			driverLongitude = String.valueOf(latestLocation.getLongitude());
			driverAccuracy = String.valueOf(latestLocation.getAccuracy());
		}
		// Setup request
		HailoRequestBuilder request =
				new HailoRequestBuilder(cityCode, getHttpTimeout())
						.addParam("job", jobId)
						.addParam("points", "false")
						.addLocation(driverLatitude, driverLongitude, driverAccuracy)
						.addParam("estimate", "1")
						.addDriver(driverId);
		
		// This task uses a GET, unlike most tasks here, and sends points disabled and estimate set
		// to 1.
		return request.buildGet(app, "/job/info");
	}

	@Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
	    return JobInfoResponse.create(response);
    }

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
		// Job data is updated only when a driver is cached, but the scrub check at the end runs in
		// either case.
		Driver driver = app.getCache().getDriver();
		if (driver != null) {
			JobInfoTask.updateJobData(app, driver, parsedResponse, cityCode, jobId);
			if (driver.getCurrentJob() != null) driver.getCurrentJob().scheduleDbUpdate(app);
		}
		// The cast relies on parseResponse in this class producing a JobInfoResponse.
		JobInfoTask.scrubJobIfNeeded(app, (JobInfoResponse)parsedResponse, jobId);
	}
	
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + JobInfoTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Driver id: ").append(driverId).append(" ");
		string.append("Job id: ").append(jobId).append(" ");
		string.append("City Code: ").append(cityCode);
		return string.toString();
	}

}
