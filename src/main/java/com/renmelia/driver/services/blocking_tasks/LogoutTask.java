/*
 * Tells the server that the driver is logging out by posting the driver id under the current
 * city's short name. The reply body is ignored. On success, the app's notification is removed on
 * the UI thread.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class LogoutTask extends BlockingTask {
	private final String driverId;

	public LogoutTask(HailoDriverApplication app, String intentToBroadcast,
			String driverId) {
		super(app, intentToBroadcast);
		this.driverId = driverId;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city is read from I18nManager when the request is built.
		HailoRequestBuilder request = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout()).addDriver(driverId);

		return request.buildPost(app, "/driver/logout");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		// Null is returned because nothing from the reply is used.
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
		app.getNotificationManager().removeNotification();
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
	}
	
	@Override
	public String toString() {
		// Only the driver id is logged, without the class name or the base description.
		return "driverId = " + driverId;
	}
}
