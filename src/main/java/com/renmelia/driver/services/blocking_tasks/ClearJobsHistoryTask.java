/*
 * Asks the server to clear the cached driver's job history with a POST and ignores the response
 * body. Because parseResponse returns null, the base task never calls the background success hook.
 * The UI success path still runs and broadcasts code 0 with a null object.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ClearJobsHistoryTask extends BlockingTask {

	public ClearJobsHistoryTask(HailoDriverApplication application, String broadcastAction) {
		super(application, broadcastAction);
		Log.i(TAG, toString());
	}

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // Unlike the other tasks, this builder is created without a city name.
        HailoRequestBuilder builder = new HailoRequestBuilder(getHttpTimeout());
        Driver driver = app.getCache().getDriver();
        return builder.addDriver(driver.getDriverId()).buildPost(app, "/driver/clearhistory");
    }

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		// Returning null makes a successful call go through the base task's failure hook on the
		// background thread, which is empty by default.
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable response) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable response) {
	}

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("Task name " + ClearJobsHistoryTask.class.getSimpleName() + " ");
        // Appends the inherited toString after the class name.
        string.append(super.toString()).append(" ");
        return string.toString();
    }
}
