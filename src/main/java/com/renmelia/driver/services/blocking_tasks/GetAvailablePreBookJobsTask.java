/*
 * Lists the pre-booked jobs available to the driver with a GET to /job/pblist. The request sends
 * the driver's position (as both the location and the sensed location), newformat=1, and a
 * separate filter point and filter type. parseResponse keeps the parsed jobs in a field and
 * returns null. The UI-thread hook then copies the jobs and the airport-jobs flag into the cached
 * driver, but only once a parse has set the field.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.PreBookedJobsResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetAvailablePreBookJobsTask extends BlockingTask {

	/**
	 * The driver's position is kept as strings and sent unchanged, once as the location and once
	 * as the sensed location.
	 */
	private String lat;
	private String lon;
	private String accuracy;

	/**
	 * The filter point is separate from the driver's position. It is sent under the explicit names
	 * filterLat and filterLon instead of the default location names.
	 */
	private double filterLat;
	private double filterLon;
	private String filterType;

	private PreBookedJobsResponse preBookedJobsResponse;

	public GetAvailablePreBookJobsTask(HailoDriverApplication app, String broadCastAction, 
			String lat, String lon, String accuracy, 
			double filterLat, double filterLon, String filterType) {
		super(app, broadCastAction);
		this.lat = lat;
		this.lon = lon;
		this.accuracy = accuracy;

		this.filterLat = filterLat;
		this.filterLon = filterLon;
		this.filterType = filterType;
		
		Log.i(TAG, this.toString());
	}

	@Override
	public HttpURLConnection createHttpRequest() throws IOException {
		HailoRequestBuilder requestBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
		// The same lat/lon/accuracy triple goes to both addLocation and addSensedLocation. The
		// four-argument addLocation call then adds the filter point under its own parameter names.
		requestBuilder.addLocation(lat, lon, accuracy)
		.addSensedLocation(lat, lon, accuracy)
		.addParam("newformat", "1")
		.addLocation(filterLat, filterLon, "filterLat", "filterLon")
		.addParam("filterType", filterType);

		HttpURLConnection conn = requestBuilder.buildGet(app, "/job/pblist");

		// return the connection
		return conn;
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		preBookedJobsResponse = PreBookedJobsResponse.create(app, jsonResponse, false);
		// The parsed jobs are kept in a field and applied on the UI thread
		return null;
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
		// Not used.
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
		// While the field is still null, the cache update is skipped and the cached available jobs
		// stay as they were.
		if (preBookedJobsResponse != null) {
			app.getCache().getDriver().setAvailablePrebookedJobs(preBookedJobsResponse.getJobs(), preBookedJobsResponse.isShowAirportJobs());
		}
	}
	
	@Override
	public String toString() {
		// The filter coordinates are doubles and print in Java's default form, so 51.5 shows as
		// filterLat=51.5.
		StringBuilder str = new StringBuilder(TAG);
		str.append(" lat=").append(lat);
		str.append(" lon=").append(lon);
		str.append(" acc=").append(accuracy);
		str.append(" filterLat=").append(filterLat);
		str.append(" filterLon=").append(filterLon);
		str.append(" filterType=").append(filterType);
		return str.toString();
	}

}
