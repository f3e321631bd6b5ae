/*
 * Asks the server to start an upload as a blocking POST to /upload/request. The request carries
 * the location, the services and type strings and a fixed origin of "app". parseResponse builds an
 * UploadRequestResponse from the reply JSON; neither success hook does anything, so the parsed
 * response is only returned.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.UploadRequestResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UploadRequestTask extends BlockingTask {

	private String latitude;
	private String longitude;
	private String accuracy;
	/**
	 * services and type go into the request exactly as given, with no checking or conversion.
	 */
	private String services;
	private String type;

	public UploadRequestTask(HailoDriverApplication app, String broadcastAction, String latitude, String longitude, String accuracy, String services, String type) {
		super(app, broadcastAction);

		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.services = services;
		this.type = type;

		Log.i(TAG, toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city short name is read from I18nManager at request time, not at construction.
		HailoRequestBuilder builder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		// The three location strings are passed to the builder unparsed.
		builder.addLocation(latitude, longitude, accuracy);
		builder.addParam("services", services);
		builder.addParam("type", type);
		builder.addParam("origin", "app");
		return builder.buildPost(app, "/upload/request");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		// Unlike the completion task, this one yields a parsed result; any exception from
		// UploadRequestResponse.create propagates, since the method declares Exception.
		return UploadRequestResponse.create(json);
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable result) {
		// not in use
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable result) {
		// not in use
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + UploadRequestTask.class.getSimpleName() + " ");
		string.append(super.toString());
		string.append(" lat ").append(latitude).append("lon ").append(longitude).append("accuracy ").append(accuracy);
		string.append(" services ").append(services);
		string.append(" type ").append(type);
		return string.toString();
	}
}
