/*
 * Base for tasks that fetch the configuration of a named flow; each subclass fixes the flow name.
 * The request is a GET to /driver/flows with the location, the flow name and, when a city code is
 * given, a regulatory_area parameter. The builder is keyed on the city code passed in, not on the
 * city from I18nManager. Only the reply's payload object is parsed, into a ConfigurationResponse.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class GetFlowConfigTask extends BlockingTask {

	private String latitude;
	private String longitude;
	private String accuracy;
	/**
	 * May be null. It is used both as the builder's city and as the regulatory_area value.
	 */
	private String cityCode;
	private String flowName;

	public GetFlowConfigTask(HailoDriverApplication app, String broadCastAction, String flowName, String latitude, String longitude, String accuracy, 
			String cityCode) {
		super(app, broadCastAction);
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		
		this.flowName = flowName;
		this.cityCode = cityCode;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city code is passed as is, null included. The null check below applies only to the
		// regulatory_area parameter.
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout());
		requestBuilder.addLocation(latitude, longitude, accuracy);
		
		requestBuilder.addParam("flow", flowName);
		
		if (cityCode != null) {
			requestBuilder.addParam("regulatory_area", cityCode);
		}

		HttpURLConnection conn = requestBuilder.buildGet(app, "/driver/flows");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		// When the reply is null, or has no payload key, or that key is not a JSON object,
		// optJSONObject yields null and ConfigurationResponse.create receives null.
		JSONObject payloadJson = jsonResponse != null ? jsonResponse.optJSONObject("payload") : null;
		return ConfigurationResponse.create(payloadJson);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}

	@Override
	public String toString() {
		// Always uses GetFlowConfigTask's name, so the on-shift and registration subclasses log
		// under the same name and differ only by the flow value.
		StringBuilder string = new StringBuilder("Task name " + GetFlowConfigTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("flow ").append(flowName).append(" ");
		
		// Longitude and accuracy are printed only when latitude is non-null, so their own nulls
		// are checked only through latitude.
		if (latitude != null) {
			string.append("lat ").append(latitude).append("lon ").append(longitude).append("accuracy ").append(accuracy).append(" ");
		}
		
		if (cityCode != null) {
			string.append("city ").append(cityCode);
		}
		return string.toString();
	}

}
