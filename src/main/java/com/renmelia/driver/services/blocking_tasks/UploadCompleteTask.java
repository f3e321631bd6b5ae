/*
 * Reports a finished upload as a blocking request. The constructor stores the location, the file
 * list, an id and the comments, then logs them. createHttpRequest sends them as a POST to
 * /upload/complete for the current city. parseResponse returns null, so the task yields no parsed
 * result, and both success hooks do nothing.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class UploadCompleteTask extends BlockingTask {

	private String latitude;
	private String longitude;
	private String accuracy;
	/**
	 * File entries, sent as one JSON array string and listed comma-separated in the log; toString
	 * tolerates a null array.
	 */
	private String[] files;
	private String id;
	private String comments;

	public UploadCompleteTask(HailoDriverApplication app, String broadcastAction, String latitude, String longitude, String accuracy, String[] files, String id, String comments) {
		super(app, broadcastAction);

		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.files = files;
		this.id = id;
		this.comments = comments;

		Log.i(TAG, toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		// The city short name is read from I18nManager when the request is built, not when the
		// task is created.
		HailoRequestBuilder builder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		builder.addLocation(latitude, longitude, accuracy);
		builder.addParam("files", TextUtils.getJsonArray(files).toString());
		builder.addParam("id", id);
		builder.addParam("comments", comments);
		// origin and success are fixed values, so every request from this task reports a success
		// from the app.
		builder.addParam("origin", "app");
		builder.addParam("success", "true");
		return builder.buildPost(app, "/upload/complete");
	}

	@Override
	public Parcelable parseResponse(JSONObject json) throws Exception {
		// The server reply is not read; null is the result handed on.
		return null;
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
		StringBuilder string = new StringBuilder("Task name " + UploadCompleteTask.class.getSimpleName() + " ");
		string.append(super.toString());
		string.append(" lat ").append(this.latitude).append("lon ").append(this.longitude).append("accuracy ").append(this.accuracy);
		string.append(" files ");
		// A null array logs nothing after " files "; each entry, the last included, is followed by
		// a comma, so {"a","b"} logs "a,b,".
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				string.append(files[i]).append(",");
			}
		}
		string.append(" comments ").append(this.comments);
		string.append(" id ").append(this.id);
		return string.toString();
	}
}
