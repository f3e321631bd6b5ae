package com.renmelia.driver.services.aux_tasks;

import android.os.Parcelable;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A task that creates its own HTTP request and parses the JSON response.
 */
public interface RunnableTask {
	/**
	 * Return a {@link HttpURLConnection} that makes the network call for the task to run
	 */
	public HttpURLConnection createHttpRequest() throws Exception;
	
	/**
	 * Parse the response
	 */
	public Parcelable parseResponse(JSONObject response) throws Exception;
}
