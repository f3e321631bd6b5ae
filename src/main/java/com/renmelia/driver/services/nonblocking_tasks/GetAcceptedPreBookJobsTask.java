/*
 * Fetches the driver's accepted pre-booked jobs with a medium-priority GET to /job/pbaccepted and
 * stores them. parseResponse keeps the parsed PreBookedJobsResponse in a field and returns null.
 * persistStateAfterSuccessfulExecution later reads that field, so both must run on the same
 * instance, in that order. The jobs then replace the cached driver's list and are written to the
 * database, and a reminder is scheduled when at least one job exists.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.persistence.responses.PreBookedJobsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetAcceptedPreBookJobsTask extends NonBlockingTask {

	private static final String TAG = GetAcceptedPreBookJobsTask.class.getSimpleName();

	private static final String CITY_CODE = "city_code_key";

	/**
	 * Kept only for the task params and the log; the request uses the city from I18nManager.
	 */
	private final String cityCode;
	/**
	 * Null until parseResponse runs; it is not part of the task params.
	 */
	private PreBookedJobsResponse preBookedJobsResponse;

	public GetAcceptedPreBookJobsTask(HailoDriverApplication app, String cityCode) {
		super(app, BroadcastActions.ACCEPTED_JOBS, PRIORITY_MEDIUM);

		this.cityCode = cityCode;

		Log.i(TAG, toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		String cityName = I18nManager.getCity().getCityNameShort();

		// The newformat parameter is always sent with the value 1.
		return new HailoRequestBuilder(cityName, getHttpTimeout())
				.addParam("newformat", "1")
				.buildGet(app, "/job/pbaccepted");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		preBookedJobsResponse = PreBookedJobsResponse.create(app, json, true);
		return null;
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(CITY_CODE, cityCode);
		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		GetAcceptedPreBookJobsTask task = null;

		try {
			String cityCode = params.get(CITY_CODE);
			// Only the city code is restored; any earlier parsed response is not carried over.
			task = new GetAcceptedPreBookJobsTask(app, cityCode);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to create a task from params", ex);
		}

		return task;
	}

	@Override
	public String toString() {

		StringBuilder string = new StringBuilder("Task name " + this.getClass().getSimpleName() + " ");
		string.append(super.toString());
		string.append(" ");
		string.append("City Code: ").append(this.cityCode);

		return string.toString();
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
		// Throws NullPointerException if parseResponse has not set the field on this instance; the
		// next line throws it too when no driver is cached.
		List<PreBookedJob> jobs = preBookedJobsResponse.getJobs();

		app.getCache().getDriver().setAcceptedPrebookedJobs(jobs);

		// update to db
		app.getPreBookedJobsDBHelper().populate(jobs);

		// An empty list is still passed to the cache and the database, but no reminder is
		// scheduled.
		if (!jobs.isEmpty()) {
			app.scheduleNextJobReminder();
		}
	}

	@Override
	public void persistStateAfterFailedExecution(int responseCode) {
		// not in use
	}
}
