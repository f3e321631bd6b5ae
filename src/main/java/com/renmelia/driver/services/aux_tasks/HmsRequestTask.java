/*
 * Sends a JSON message to the current city's messaging endpoint as a text/plain PUT with a Basic
 * Authorization header. The URL is built from the device id, driver id, server time delta, app
 * version and stored API token. createHttpRequest sets the headers and writes the body;
 * doInBackground connects and reads the response code. The code is only logged, and any exception
 * is logged and swallowed.
 */
package com.renmelia.driver.services.aux_tasks;

import android.util.Base64;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class HmsRequestTask extends HailoAsyncTask<Void, Void, Void> {

	private final static String TAG = HmsRequestTask.class.getSimpleName();
	private final HailoDriverApplication app;

	private final String deviceId;
	private final String jsonMessage;
	private final String driverId;
	/**
	 * Passed into the messaging URL together with the device and driver ids.
	 */
	private final long timeDelta;

	public HmsRequestTask(final HailoDriverApplication app, final String deviceId,
			final String driverId, final String jsonMessage, final long timeDelta) {
		this.app = app;
		this.deviceId = deviceId;
		this.driverId = driverId;
		this.jsonMessage = jsonMessage;
		this.timeDelta = timeDelta;
		Log.i(TAG, toString());
	}

	private HttpURLConnection createHttpRequest() throws IOException {
		String url = NetworkManager.buildMessagingUrl(I18nManager.getCity().getHmsEndpointUrl(),
				this.deviceId, this.driverId, this.timeDelta,
				MiscUtils.getVersion(this.app), app.getPreferences().getApiToken());
		HttpURLConnection conn = HttpUtils.put(url,
		                                       15000,
		                                       null,
		                                       MiscUtils.getDebugHeaders());
		try {
		String credentials = "<HMS_USERNAME>:<HMS_PASSWORD>";
		// Builds the Basic scheme as "Basic " followed by the Base64 of "user:password"; NO_WRAP
		// keeps the encoding free of line breaks, which would corrupt the header.
		credentials = "Basic " + new String( Base64.encode(credentials.getBytes(), Base64.NO_WRAP));
		conn.setRequestProperty("Authorization", credentials);
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Accept", "*/*");
		
		// Writing the body opens the connection, since getOutputStream connects, so the later
		// connect() call has no further effect.
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(conn.getOutputStream(), 8192);
		bufferedOutputStream.write(jsonMessage.getBytes("UTF-8"));
		bufferedOutputStream.flush();
		bufferedOutputStream.close();
		} catch (IOException e) {
			// The caller never receives the connection on this path, so it is closed here before
			// the exception is rethrown.
			conn.disconnect();
			throw e;
		}
		return conn;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setName("HailoAsyncTask: HmsRequestTask");
		HttpURLConnection conn = null;
		try {
			conn = createHttpRequest();
			conn.connect();
			// Reading the status completes the exchange; the code is logged but not checked, so
			// error statuses are logged the same way.
			int response = conn.getResponseCode();
			Log.d(TAG, "Successfully sent message: [" + jsonMessage + "] + response code " + response);
		} catch (Exception e) {
			Log.e(TAG, "Failed to send the message", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + HmsRequestTask.class.getSimpleName() + " ");
		string.append("deviceId=").append(deviceId);
		// Includes the full message body; the constructor logs this string.
		string.append(" jsonMessage=").append(jsonMessage);
		string.append(" timeDelta=").append(timeDelta);
		return string.toString();
		
	}
}
