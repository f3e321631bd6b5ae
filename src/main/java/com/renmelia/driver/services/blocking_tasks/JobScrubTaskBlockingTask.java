/*
 * Reports that a job is scrubbed. The job id, numeric reason code, feedback text, driver id and
 * the driver's sensed location are posted to the job scrubbed endpoint for the current city. The
 * reply is parsed into a JobScrubResponse, which is tagged with this task's job id. When the task
 * was built for a prebooked job, the background success hook removes that job from the prebooked
 * jobs store.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.JobScrubResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * The JobScrub task sends JobId, scrubCode and the Drivers location to the
 * server and gets the success or failure in response.
 *
 */
public class JobScrubTaskBlockingTask extends BlockingTask {
	/**
	 * This constant shadows the inherited tag, so this class's logs carry its own name.
	 */
	private static final String TAG = JobScrubTaskBlockingTask.class
			.getSimpleName();
	
	/** The job id. */
	private final String jobId;
	
	/** The scrub code. */
	private final int scrubCode;
	
	/** The Scrub Feedback. */
	private final String feedback;
	
	/** The driver id. */
	private final String driverId;
	
	/** The location. */
	private final Location location;
	
	/** The prebooking flag **/
	private final boolean prebooking;

	public JobScrubTaskBlockingTask(HailoDriverApplication app, String intentToBroadcast,
			String driverId, String jobId, int scrubCode,
			String feedback, Location location, boolean prebooking) {
		super(app, intentToBroadcast);
		this.driverId = driverId;
		this.jobId = jobId;
		this.scrubCode = scrubCode;
		this.feedback = feedback;
		this.location = location;
		this.prebooking = prebooking;
		Log.i(TAG, this.toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + JobScrubTaskBlockingTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Job id: ").append(jobId).append(" ");
		string.append("Driver id: ").append(driverId).append(" ");
		string.append("Scrub code: ").append(scrubCode).append(" ");
		// The location is appended through its own toString and prints null when no location was
		// given.
		string.append("Location: ").append(location).append(" ");
		string.append("Reason: ").append(feedback).append(" ");
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// A null location makes all three values null rather than "0", and they are passed to
		// addSensedLocation as they are.
		String latitude =
				location == null ? null : String.valueOf(location
						.getLatitude());
		String longitude =
				location == null ? null : String.valueOf(location
						.getLongitude());
		String accuracy =
				location == null ? null : String.valueOf(location
						.getAccuracy());

		// The city is read from I18nManager, not from the constructor. The scrub code is sent as
		// text, so 3 becomes "3", and String.valueOf turns a null jobId into the text "null".
		HailoRequestBuilder request =
				new HailoRequestBuilder(
						I18nManager.getCity().getCityNameShort(), getHttpTimeout()).addDriver(driverId)
						.addSensedLocation(latitude, longitude, accuracy)
						.addParam("job", String.valueOf(jobId))
						.addParam("reason",
								String.valueOf(scrubCode))
						.addParam("feedback", feedback);

		return request.buildPost(app, "/job/scrubbed");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		JobScrubResponse jsonResponse = JobScrubResponse.create(app, response);
		// The job id is set from this task rather than read from the reply, so the response names
		// the job that was sent.
		jsonResponse.setJobId(jobId);
		return jsonResponse; 
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
		// Removal runs on the background thread and only for prebooked jobs; scrubs of other jobs
		// touch no local store here.
		if (prebooking) app.getPreBookedJobsDBHelper().remove(jobId);		
	}
}
