/*
 * Fetches a page of the cached driver's job history with a GET to /job/history in the current
 * city. The time window and paging values are each optional and are sent only when in range, so a
 * caller omits one by passing a negative value (or 0 for the page size). The times are converted
 * from local milliseconds to seconds through MiscUtils.convertLocalToServerTime when the request
 * is built. The reply is parsed into a JobsHistoryResponse, and both success hooks are empty.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.JobsHistoryResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GetJobHistoryTask extends BlockingTask {
	
	/**
	 * Local time in milliseconds. A negative value leaves the bound out of the request.
	 */
	private long startTimestampMilis;
	private long endTimestampMilis;
	/**
	 * Sent only when greater than 0. pageIndex is sent when 0 or more, so page 0 goes out but a
	 * page size of 0 does not.
	 */
	private int jobsPerPage;
	private int pageIndex;

	public GetJobHistoryTask(HailoDriverApplication app, String broadCastAction, long startTimestampMilis, long endTimestampMilis, int jobsPerPage, int pageIndex) {
		super(app, broadCastAction);
		this.startTimestampMilis = startTimestampMilis;
		this.endTimestampMilis = endTimestampMilis;
		this.jobsPerPage = jobsPerPage;
		this.pageIndex = pageIndex;
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		// The driver id comes from the cache when the request is built, not from a constructor
		// argument.
		requestBuilder.addDriver(app.getCache().getDriver().getDriverId());
		// A start of 0 is still sent; only negative values drop it. For example, 1,700,000,000,500
		// ms becomes 1,700,000,000 s before the server-time conversion.
		if (startTimestampMilis >= 0) {
			requestBuilder.addParam("start", String.valueOf(MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(startTimestampMilis))));
		}
		if (endTimestampMilis >= 0) {
			requestBuilder.addParam("end", String.valueOf(MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(endTimestampMilis))));
		}
		if (jobsPerPage > 0) {
			requestBuilder.addParam("num", String.valueOf(jobsPerPage));
		}
		if (pageIndex >= 0) {
			requestBuilder.addParam("page", String.valueOf(pageIndex));
		}

		HttpURLConnection conn = requestBuilder.buildGet(app, "/job/history");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return JobsHistoryResponse.create(jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}

	@Override
	public String toString() {
		// The label pages is printed for jobsPerPage, and page index for pageIndex.
		StringBuilder string = new StringBuilder("Task name " + GetJobHistoryTask.class.getSimpleName() + " ");
		string.append(super.toString());
		string.append(" Start time ").append(startTimestampMilis);
		string.append(" End time ").append(endTimestampMilis);
		string.append(" pages ").append(jobsPerPage);
		string.append(" page index ").append(pageIndex);
		return string.toString();
	}

}
