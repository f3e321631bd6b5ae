package com.renmelia.driver.services.aux_tasks;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.utils.AlarmUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

/**
 * This task fetches the current server time.
 * 
 *
 */
public class GetTimeTask extends HailoAsyncTask<Void, Void, Long> {
	private static final String TAG = GetTimeTask.class.getSimpleName();

	private final HailoDriverApplication app;
	private final Listener listener;

	/**
	 * Create a new GetTimeTask.
	 * 
	 * @param app The application context
	 * @param listener A listener to get called when the task has completed.
	 */
	public GetTimeTask(HailoDriverApplication app, Listener listener) {
		this.app = app;
		this.listener = listener;
	}

	@Override
	protected Long doInBackground(Void... params) {
		Thread.currentThread().setName("HailoAsyncTask: GetTimeTask");
		HttpURLConnection connection = null;
		Long delta = null;
		try {
			long startTime = System.currentTimeMillis();

			connection = HttpUtils.get(I18nManager.getCity().getHmsEndpointUrl() + "/messaging/bridge-token?status=time", 
			                           15000, 
			                           null,
			                           MiscUtils.getDebugHeaders());

			connection.connect();
			long endTime = System.currentTimeMillis();
			// A non-numeric body throws, so delta stays null and the failure path runs.
			long currentTime = Long.parseLong(NetworkManager.readString(connection));
			// Local clock minus server clock, corrected by half the round trip, in seconds. For
			// example: start 1000, end 1400 gives half of 400, which is 200. Server time 5000 and
			// now 1450 give 1450−5000−200 = −3750 ms, and toSeconds truncates that to −3.
			delta = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - currentTime - (endTime-startTime)/2);
		} catch (Exception e) {
			Log.e(TAG, "Exception while reading the time from the server", e);
		} finally {
			try {
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				// Ignore
			}
		}
		return delta;
	}
	
	@Override
	protected void onPostExecute(final Long delta) {
		Log.i(TAG, "Finished GetTimeTask, delta=" + delta);
		
		// A failed fetch leaves the previously stored delta untouched.
		if (delta != null) {
			app.getPreferences().setServerTimeDeltaSeconds(delta);
			// Alarms depend on the stored server delta, so they are rescheduled only after it
			// changes.
			AlarmUtils.setNextAlarmIfNeeded(app);
		}
		
		if (listener != null) {
			// A null delta means any failure: network, parse or timeout.
			if (delta == null) {
				listener.onLoadFailed();
			} else {
				listener.onLoadSucceeded(delta);
			}
		}
	}
	
	public interface Listener {
		/**
		 * Callback to get called if the server time cannot be fetched.
		 */
		public void onLoadFailed();
		
		/**
		 * Callback to get called when the server time has been fetched.
		 * @param delta the difference between the local time and the server time.
		 */
		public void onLoadSucceeded(long delta);
	}
}
