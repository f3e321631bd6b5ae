/*
 * Queues a low-priority background POST to /survey/response that submits a driver's answer to a
 * survey for one job. The constructor captures six strings. getTaskParams flattens them into a
 * string map under fixed keys, and create rebuilds an equal task from such a map, so a queued task
 * can be stored and restored. createHttpRequest turns the fields into the request, the reply body
 * is discarded, and none of the lifecycle hooks change any state.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SurveyResponseTask extends NonBlockingTask {

	private static final String TAG = SurveyResponseTask.class.getSimpleName();

	private final String driverId;
	private final String jobId;
	private final String cityCode;
	private final String surveyId;
	private final String surveyAnswerId;
	private final String surveyAnswer;

	/**
	 * Keys of the persisted map; getTaskParams and create must use the same ones, or create finds
	 * nothing for maps written under an older key.
	 */
	private static final String DRIVER_ID_KEY = "driver_id_key";
	private static final String JOB_ID = "job_id";
	private static final String CITY_CODE = "city_code_key";
	private static final String SURVEY_ID = "survey_id_key";
	private static final String SURVEY_ANSWER_ID = "survey_answer_id_key";
	private static final String SURVEY_ANSWER = "survey_answer_key";

	public SurveyResponseTask(HailoDriverApplication app, String driverId, String jobId, String cityCode,
			String surveyId, String surveyAnswerId, String surveyAnswer) {
		super(app, BroadcastActions.LOGOUT, PRIORITY_LOW);
		this.driverId = driverId;
		this.jobId = jobId;
		this.cityCode = cityCode;
		this.surveyId = surveyId;
		this.surveyAnswerId = surveyAnswerId;
		this.surveyAnswer = surveyAnswer;
		Log.i(TAG, toString());
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + SurveyResponseTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Driver id: ").append(driverId);
		string.append(" Job id: ").append(jobId);
		string.append(" City Code: ").append(cityCode);
		string.append(" SurveyId: ").append(surveyId);
		string.append(" AnswerId: ").append(surveyAnswerId);
		string.append(" Answer: ").append(surveyAnswer);
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The answer is sent with surveyAnswerId as the parameter name and surveyAnswer as its
		// value, e.g. id 42 and answer yes give the pair 42=yes next to job_id and survey_id.
		HailoRequestBuilder builder = new HailoRequestBuilder(cityCode, getHttpTimeout())
				.addDriver(driverId).addParam("job_id", jobId).addParam("survey_id", surveyId)
				.addParam(surveyAnswerId, surveyAnswer);
		return builder.buildPost(app, "/survey/response");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		// No result object is built, and persistStateAfterSuccessfulExecution ignores its
		// argument.
		return null;
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(DRIVER_ID_KEY, driverId);
		params.put(JOB_ID, jobId);
		params.put(CITY_CODE, cityCode);
		params.put(SURVEY_ID, surveyId);
		params.put(SURVEY_ANSWER_ID, surveyAnswerId);
		params.put(SURVEY_ANSWER, surveyAnswer);
		return params;
	}

	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		// Missing keys only yield null fields; an exception such as a null params map is logged
		// and makes this return null instead of a task.
		SurveyResponseTask task = null;
		try {
			String driverId = params.get(DRIVER_ID_KEY);
			String jobId = params.get(JOB_ID);
			String cityCode = params.get(CITY_CODE);
			String surveyId = params.get(SURVEY_ID);
			String surveyAnswerId = params.get(SURVEY_ANSWER_ID);
			String surveyAnswer = params.get(SURVEY_ANSWER);

			task = new SurveyResponseTask(app, driverId, jobId, cityCode, surveyId, surveyAnswerId, surveyAnswer);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create a task from params", e);
		}
		return task;
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
		// Nothing to do.
	}

	@Override
	public void persistStateAfterFailedExecution(int errorCode) {
		// Nothing to do.
	}

	@Override
	public void modifyCacheBeforeQueuing() {
		// Nothing to do.
	}

	@Override
	public void updateDbAfterQueuing() {
		// Nothing to do.
	}
}
