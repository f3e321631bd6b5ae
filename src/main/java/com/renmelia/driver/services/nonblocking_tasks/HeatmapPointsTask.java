/*
 * Requests heatmap data for a city. createHttpRequest sends a GET to /heatmap/data built only from
 * the city code and the HTTP timeout, and parseResponse wraps the JSON reply in a
 * HeatmapPointsResponse. The city code is the task's only state: getTaskParams saves it under
 * "city_key" and create reads it back. The queuing and persist hooks it overrides are empty.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.persistence.responses.HeatmapPointsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Heatmap Task
 */
public class HeatmapPointsTask extends NonBlockingTask {

	private static final String TAG = HeatmapPointsTask.class.getSimpleName();
	
	private static final String CITY_KEY = "city_key";
	
	private String cityCode;
	
	public HeatmapPointsTask(HailoDriverApplication app, String cityCode) {
		super(app, BroadcastActions.HEATMAP_POINTS, PRIORITY_MEDIUM);
		this.cityCode = cityCode;
	}
	
	@Override
	public String toString() {
		// Prints only the city code, without the task name or base-class text that the other tasks
		// include.
		StringBuilder string = new StringBuilder("cityCode=").append(cityCode);
		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws Exception {
		HailoRequestBuilder hailoRequestBuilder = new HailoRequestBuilder(cityCode,
				getHttpTimeout());
		return hailoRequestBuilder.buildGet(app, "/heatmap/data");
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonObject) throws Exception {
		return HeatmapPointsResponse.create(jsonObject);
	}

	@Override
	public void modifyCacheBeforeQueuing() {
	}

	@Override
	public void updateDbAfterQueuing() {
	}

	@Override
	public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(CITY_KEY, cityCode);
		return params;
	}

	@Override
	public void persistStateAfterFailedExecution(int taskResponse) {
	}
	
	/**
	 * A missing "city_key" entry gives a task with a null city code; the catch returns null only
	 * if construction itself throws.
	 */
	public static NonBlockingTask create(HailoDriverApplication application,
			Map<String, String> params) {
		HeatmapPointsTask task = null;
		try {
			String cityCode = params.get(CITY_KEY);
			task = new HeatmapPointsTask(application, cityCode);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create HeatmapPointsTask from params", e);
			task = null;
		}
		return task;
	}
}
