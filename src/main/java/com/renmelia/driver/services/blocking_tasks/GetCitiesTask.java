/*
 * POSTs type=taxi to /city/list and parses the reply into a GetCitiesResponse. Unlike most of the
 * tasks here, the request is built without any city code. Both success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.responses.GetCitiesResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetCitiesTask extends BlockingTask {

	public GetCitiesTask(HailoDriverApplication app, String broadCastAction) {
		super(app, broadCastAction);
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The builder gets only the timeout and no city short code. The request therefore does not
		// depend on the city currently set in I18nManager.
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(getHttpTimeout());
		requestBuilder.addParam("type", "taxi");
		
		HttpURLConnection conn = requestBuilder.buildPost(app, "/city/list");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return GetCitiesResponse.create(jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}

	@Override
	public String toString() {
		// Prefixes the base class's toString with this class's simple name.
		StringBuilder string = new StringBuilder("Task name " + GetCitiesTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		return string.toString();
	}

}
