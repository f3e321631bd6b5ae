/*
 * Tells the server the driver has arrived at a job's pick-up point by POSTing to /job/arrived. The
 * request carries the driver id and the job id. It sends the same latitude, longitude and accuracy
 * as both location and sensed location, plus a sensed timestamp in server seconds. The constructor
 * turns the caller's millisecond timestamp into seconds and adjusts it to server time.
 * getTaskParams saves every field, including that adjusted value; create rebuilds the task from
 * those entries and then replaces the adjusted timestamp through getAdjustedTimestampInSeconds.
 * parseResponse returns null, and the queuing and persist hooks are empty.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Called when the driver has arrived at the pick up point.
 */
public class JobArrivedTask extends NonBlockingTask {

    private static final String TAG = JobArrivedTask.class.getSimpleName();

    /**
     * Keys pair getTaskParams with create: a value written under one string must be read under the
     * same one, so renaming a key orphans entries for tasks saved earlier.
     */
    private static final String DRIVER_ID_KEY = "driver_id_key";

    private static final String JOB_ID_KEY = "job_id_key";

    private static final String JOB_ID_LAT = "job_lat";

    private static final String JOB_ID_LON = "job_id_lon";

    private static final String JOB_ID_ACCURACY = "job_id_accuracy";

    private static final String JOB_ID_TIMESTAMP = "job_timestamp";

    private static final String CITY_CODE = "city_code_key";

    private final String driverId;

    private final String jobId;

    private final long timestampInMillis;

    private final String cityCode;

	/**
	 * Coordinates and accuracy stay strings and pass through unparsed, both to the request and to
	 * the saved params.
	 */
	private final String latitude;

	private final String longitude;

	private final String accuracy;

	/**
	 * Mutable only so that create can overwrite the constructor's value after building the task.
	 */
	private long adjustedTimestampInSeconds;

    public JobArrivedTask(final HailoDriverApplication app, final String driverId, final String jobId,
            final String latitude, final String longitude, final String accuracy, final long timestampInMillis, final String cityCode) {
        super(app, BroadcastActions.JOB_ARRIVED, PRIORITY_HIGH);
        this.driverId = driverId;
        this.jobId = jobId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestampInMillis = timestampInMillis;
		// TimeUnit truncates, so 1,700,000,000,999 ms becomes 1,700,000,000 s before the
		// server-time conversion, and sub-second precision is lost.
		this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(
				app, TimeUnit.MILLISECONDS.toSeconds(timestampInMillis));
        this.cityCode = cityCode;
        Log.i(TAG, toString());
    }
    
    @Override
    public String toString() {
    	StringBuilder string = new StringBuilder("Task name " + JobArrivedTask.class.getSimpleName() + " ");
    	string.append(super.toString()).append(" ");
    	string.append("Driver id: ").append(driverId).append(" ");
    	string.append("Job id: ").append(jobId).append(" ");
    	string.append("Latitude: ").append(latitude).append(" ");
    	string.append("Longitude: ").append(longitude).append(" ");
    	string.append("Accuracy: ").append(accuracy).append(" ");
    	string.append("Timestamp: ").append(timestampInMillis);
		string.append("Adjusted timestamp seconds: ")
				.append(adjustedTimestampInSeconds).append(" ");
    	string.append("City Code: ").append(cityCode);
    	return string.toString();
    }
    

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
    	// The same fix is sent twice, as location and as sensed location, and only a sensed
    	// timestamp is added, with no plain timestamp as in JobEndTask. String.valueOf returns a
    	// non-null String id unchanged and turns a null one into "null".
    	HailoRequestBuilder hailoRequestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout())
    		.addDriver(String.valueOf(driverId))
    		.addLocation(latitude, longitude, accuracy)
    		.addSensedLocation(latitude, longitude, accuracy)
    		.addSensedTimestampInSeconds(adjustedTimestampInSeconds)
            .addParam("job", String.valueOf(jobId));
        return hailoRequestBuilder.buildPost(app, "/job/arrived");
    }

    @Override
    public Parcelable parseResponse(final JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put(JobArrivedTask.DRIVER_ID_KEY, driverId);
        params.put(JobArrivedTask.JOB_ID_KEY, jobId);
        params.put(JobArrivedTask.JOB_ID_LAT, latitude);
        params.put(JobArrivedTask.JOB_ID_LON, longitude);
        params.put(JobArrivedTask.JOB_ID_ACCURACY, accuracy);
        // The raw millisecond value is saved, not seconds, because create passes it back through
        // the constructor, which expects milliseconds.
        params.put(JobArrivedTask.JOB_ID_TIMESTAMP, String.valueOf(timestampInMillis));
        params.put(JobArrivedTask.CITY_CODE, cityCode);
		params.put("adjusted_timestamp_seconds_key",
				String.valueOf(adjustedTimestampInSeconds));
        return params;
    }

    @Override
    public void modifyCacheBeforeQueuing() {

    }

    @Override
    public void updateDbAfterQueuing() {

    }

    public static NonBlockingTask create(final HailoDriverApplication app, final Map<String, String> params) {
        JobArrivedTask task = null;
        try {
            final String driverId = params.get(JobArrivedTask.DRIVER_ID_KEY);
            final String jobId = params.get(JobArrivedTask.JOB_ID_KEY);
            final String lat = params.get(JobArrivedTask.JOB_ID_LAT);
            final String lon = params.get(JobArrivedTask.JOB_ID_LON);
            final String accuracy = params.get(JobArrivedTask.JOB_ID_ACCURACY);
            // Long.valueOf throws NumberFormatException when the entry is missing or not numeric;
            // the catch logs it and create returns null.
            final long timestamp = Long.valueOf(params.get(JobArrivedTask.JOB_ID_TIMESTAMP));
            final String cityCode = params.get(JobArrivedTask.CITY_CODE);
            task = new JobArrivedTask(app, driverId, jobId, lat, lon, accuracy, timestamp, cityCode);
			task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(
					app, params, timestamp);
        } catch (Exception e) {
            Log.e(JobArrivedTask.TAG, "Failed to create " + JobArrivedTask.TAG + " from params", e);
            task = null;
        }
        return task;
    }

    @Override
    public void persistStateAfterFailedExecution(int taskResponse) {
        
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
        
    }

}
