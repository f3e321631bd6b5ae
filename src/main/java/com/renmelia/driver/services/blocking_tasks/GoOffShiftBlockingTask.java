/*
 * Ends a driver's shift on the server. The constructor converts the local end time to server time
 * once, and createHttpRequest posts that timestamp and the shift id to the shift end endpoint
 * under the current city's short name. The reply body is ignored because parseResponse returns
 * null. On success, the UI-thread hook switches the cached driver off shift and turns going home
 * off.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Ends the driver's shift on the server.
 */
public class GoOffShiftBlockingTask extends BlockingTask {
	private static final String TAG = GoOffShiftBlockingTask.class
			.getSimpleName();

	private final String shiftId;
	private final long timestampInSeconds;

	/**
	 * Instantiates a new go off shift task.
	 * 
	 * @param app
	 *            the application
	 * @param intentToBroadcast
	 *            the intent to broadcast
	 * @param shiftId
	 *            the shiftId
	 * @param endTimeInSeconds
	 *            the local end time in seconds
	 */
	public GoOffShiftBlockingTask(HailoDriverApplication app,
			String intentToBroadcast, String shiftId, long endTimeInSeconds) {
		super(app, intentToBroadcast);
		this.shiftId = shiftId;
		// The timestamp is converted once here and stored in a final field, so every request built
		// from this task sends the same server-side value.
		this.timestampInSeconds = MiscUtils.convertLocalToServerTime(app,
				endTimeInSeconds);
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city comes from I18nManager when the request is built, not from a constructor
		// argument.
		HailoRequestBuilder request = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout())
				.addTimestampInSeconds(timestampInSeconds).addParam("shift",
						shiftId);

		return request.buildPost(app, "/shift/end");
	}

	@Override
	public Parcelable parseResponse(JSONObject response) throws Exception {
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
		Driver driver = app.getCache().getDriver();
		// With no cached driver, nothing changes locally even though the server call succeeded.
		if (driver != null) {
			// Going home is disabled only inside the same null check, together with the off-shift
			// change.
			DriverUtils.goOffShiftSoft(app, driver, true);
			ProfileUtils.setGoingHomeEnabled(app, false);
		}
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(
			Parcelable parsedResponse) {
	}

	@Override
	public String toString() {
		StringBuilder string = new StringBuilder("Task name " + GoOffShiftBlockingTask.class.getSimpleName() + " ");
		string.append(super.toString()).append(" ");
		string.append("Shift id: ").append(shiftId).append(" ");
		string.append("Timestamp in seconds: ").append(timestampInSeconds);
		return string.toString();
	}
}
