/*
 * Acknowledges to the server which experiment variant the driver was given, as a queued
 * non-blocking POST to /experiment/ack. The public constructor flattens the experiment-to-variant
 * map into one string. getTaskParams stores the four values under fixed keys, and create rebuilds
 * an equal task from that map through the private constructor, so a task can be stored and
 * restored without the original map. The request names the driver as participant of type "0" on
 * android and produces no parsed result.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AckExperimentsTask extends NonBlockingTask {

	private static final String TAG = AckExperimentsTask.class.getSimpleName();

	/**
	 * These keys tie getTaskParams to create; renaming one without the other loses that value when
	 * the task is restored.
	 */
	private static final String DRIVER_ID_KEY = "driver_id_key";
	private static final String CITY_KEY = "city_key";
	private static final String APP_VERSION_KEY = "app_version_key";
	private static final String VARIANTS_KEY = "exp_variants_key";

	private final String driverId;
	private final String city;
	private final String appVersion;
	/**
	 * Holds expId:varId pairs, each followed by a comma.
	 */
	private final String expIdVarIdConcatinated;

	public AckExperimentsTask(HailoDriverApplication app, String driverId, String city, String appVersion, Map<String, String> expIdToVarIdMap) {

		this.app = app;
		this.driverId = driverId;
		this.city = city;
		this.appVersion = appVersion;

		StringBuilder builder = new StringBuilder();
		// Pairs follow the map's key iteration order, so a map with e1=v2 and e3=v4 gives
		// "e1:v2,e3:v4," in that order. An empty map gives "", and a null variant gives
		// "e1:null,".
		for (String expId : expIdToVarIdMap.keySet()) {
			builder.append(expId).append(":").append(expIdToVarIdMap.get(expId)).append(",");
		}

		this.expIdVarIdConcatinated = builder.toString();
		Log.i(TAG, toString());
	}

	/**
	 * Takes the already-joined string, so a restored task is not joined a second time; unlike the
	 * public constructor, it does not log.
	 */
	private AckExperimentsTask(HailoDriverApplication app, String driverId, String city, String appVersion, String expIdVarIdConcatinated) {
		this.app = app;
		this.driverId = driverId;
		this.city = city;
		this.appVersion = appVersion;
		this.expIdVarIdConcatinated = expIdVarIdConcatinated;
	}

	@Override
	public String toString() {

		StringBuilder string = new StringBuilder("Task name " + AckExperimentsTask.class.getSimpleName() + " ");
		string.append(super.toString());
		string.append(" ");

		string.append("Driver Id: ").append(driverId);
		string.append("City: ").append(city);
		string.append("App version: ").append(appVersion);
		string.append("App type: android");
		string.append("Experiemnts variants json: ").append(expIdVarIdConcatinated);

		return string.toString();
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// Uses the stored city, not the current I18nManager city, so a restored task keeps its
		// original target.
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(city, getHttpTimeout());

		requestBuilder.addParam("participantId", driverId);
		requestBuilder.addParam("participantType", "0");
		requestBuilder.addParam("appType", "android");
		// appVersion is not sent; it only appears in the task params and the log.
		requestBuilder.addParam("variants", expIdVarIdConcatinated);

		return requestBuilder.buildPost(app, "/experiment/ack");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		return null;
	}

	@Override
	public Map<String, String> getTaskParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(DRIVER_ID_KEY, driverId);
		params.put(CITY_KEY, city);
		params.put(APP_VERSION_KEY, appVersion);
		params.put(VARIANTS_KEY, expIdVarIdConcatinated);
		return params;
	}

	/**
	 * Missing keys just give null fields. If building fails, for example when params itself is
	 * null, the error is logged and null is returned.
	 */
	public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
		AckExperimentsTask task = null;

		try {
			String driverId = params.get(DRIVER_ID_KEY);
			String city = params.get(CITY_KEY);
			String appVersion = params.get(APP_VERSION_KEY);
			String expIdVarIdConcatinated = params.get(VARIANTS_KEY);
			task = new AckExperimentsTask(app, driverId, city, appVersion, expIdVarIdConcatinated);

		} catch (Exception ex) {
			Log.e(TAG, "Failed to create a task from params", ex);
		}

		return task;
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
