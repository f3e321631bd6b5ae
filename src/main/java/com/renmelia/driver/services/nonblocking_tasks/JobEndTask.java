/*
 * Reports the end of a job's journey with a POST to /job/end and marks that job "driver-clear"
 * locally. The request sends the adjusted timestamp as both timestamp and sensed timestamp. It
 * sends the end coordinates as a location without accuracy and the device coordinates with
 * accuracy as the sensed location. It also sends the location address and the server job id,
 * looked up from the local job database id. modifyCacheBeforeQueuing updates the matching job
 * either in the cached driver or, on a background thread, in the database. updateDbAfterQueuing
 * writes the job by its db id. getTaskParams and create round-trip every field under the constant
 * keys.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.JobsDBHelper;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Called when the driver has arrived at the end of the journey
 */
public class JobEndTask extends NonBlockingTask {

    private static final String TAG = JobEndTask.class.getSimpleName();

    private static final String JOB_DB_ID_KEY = "job_db_id_key";

    private static final String END_LAT_KEY = "lat_key";

    private static final String END_LON_KEY = "lon_key";

    private static final String LATITUDE_KEY = "latitude_key";

    private static final String LONGITUDE_KEY = "longitude_key";

    private static final String ACCURACY_KEY = "accuracy_key";

    private static final String TIMESTAMP_KEY = "timestamp_key";

    private static final String LOCATION_ADD_KEY = "location_add_key";

    /**
     * The other tasks write the same key as a literal, so the adjusted seconds sit under one map
     * key across all these task types.
     */
    private static final String ADJUSTED_TIMESTAMP_SECONDS_KEY = "adjusted_timestamp_seconds_key";

    private static final String CITY_CODE = "city_code_key";

    /**
     * Local database id of the job, not the server job id; createHttpRequest resolves the server
     * id from it through getJobId.
     */
    private final String jobDbId;

    private final String endLatitude;

    private final String endLongitude;

    private final long timestampInMillis;

    private final String cityCode;

    private final String locationAddress;

	private final String latitude;

	private final String longitude;

	private final String accuracy;

	private long adjustedTimestampInSeconds;

    public JobEndTask(final HailoDriverApplication app, final String endLatitude, final String endLongitude, final String latitude,
            final String longitude, final String accuracy, final long timestampInMillis, final String jobDbId, final String locationAddress, final String cityCode) {
        super(app, BroadcastActions.JOB_END, PRIORITY_HIGH);
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestampInMillis = timestampInMillis;
		// The millisecond timestamp is cut to whole seconds before the server-time adjustment; for
		// example, 90,500 ms becomes 90 s.
		this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(
				app, TimeUnit.MILLISECONDS.toSeconds(timestampInMillis));
        this.jobDbId = jobDbId;
        this.locationAddress = locationAddress;
        this.cityCode = cityCode;
        Log.i(TAG, toString());
    }
    
    @Override
    public String toString() {
    	StringBuilder string = new StringBuilder("Task name " + JobEndTask.class.getSimpleName() + " ");
    	string.append(super.toString()).append(" ");
    	string.append("Job db id: ").append(jobDbId).append(" ");
    	string.append("End Latitude: ").append(endLatitude).append(" ");
    	string.append("End Longitude: ").append(endLongitude).append(" ");
    	string.append("Latitude: ").append(latitude).append(" ");
    	string.append("Longitude: ").append(longitude).append(" ");
    	string.append("Accuracy: ").append(accuracy).append(" ");
		string.append("Timestamp: ").append(timestampInMillis).append(" ");
		string.append("AdjustedTimestampInSec: ")
				.append(adjustedTimestampInSeconds).append(" ");
    	string.append("Location address : ").append(locationAddress);
    	string.append("City Code: ").append(cityCode);
    	return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
    	// getJobId runs while the request is built and blocks on a database future, so request
    	// creation waits for that lookup to finish.
    	HailoRequestBuilder hailoRequestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout())
    		.addTimestampInSeconds(adjustedTimestampInSeconds)
    		.addSensedTimestampInSeconds(adjustedTimestampInSeconds)
    		.addLocation(endLatitude, endLongitude, null)
    		.addSensedLocation(latitude, longitude, accuracy)
    		.addParam("location_address", locationAddress)
    		.addParam("job", getJobId(app, jobDbId));
        return hailoRequestBuilder.buildPost(app, "/job/end");
    }

	/**
	 * Returns the server job id for a local db id. If the future yields no job or get() throws, it
	 * returns the fixed string "no_job_id" instead, so a missing job or a failed lookup still
	 * produces a request rather than an exception.
	 */
	private String getJobId(final HailoDriverApplication app,
			final String jobDbId) {
		Future<HailoJob> future = app.getJobsDbHelper().getJobByDbId(jobDbId);
		HailoJob hailoJob = null;
		try {
			hailoJob = future.get();
			if (hailoJob == null) {
				return "no_job_id";
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to get the job", e);
			return "no_job_id";
		}
		Log.d(JobEndTask.TAG, "getJobId = " + hailoJob.getJobId());
		return hailoJob.getJobId();
	}

    @Override
    public Parcelable parseResponse(final JSONObject jsonObject) throws Exception {
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        final Map<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns a null id into the text "null"; create reads
        // that back as a four-letter string, not as null.
        params.put(JobEndTask.JOB_DB_ID_KEY, jobDbId + "");
        params.put(JobEndTask.END_LAT_KEY, endLatitude);
        params.put(JobEndTask.END_LON_KEY, endLongitude);
        params.put(JobEndTask.LATITUDE_KEY, latitude);
        params.put(JobEndTask.LONGITUDE_KEY, longitude);
        params.put(JobEndTask.ACCURACY_KEY, accuracy);
        params.put(JobEndTask.TIMESTAMP_KEY, timestampInMillis + "");
        params.put(JobEndTask.LOCATION_ADD_KEY, locationAddress);
        params.put(JobEndTask.CITY_CODE, cityCode);
		params.put(ADJUSTED_TIMESTAMP_SECONDS_KEY, adjustedTimestampInSeconds
				+ "");
        return params;
    }

    public static NonBlockingTask create(final HailoDriverApplication app, final Map<String, String> params) {
        JobEndTask task = null;
        try {
            final String jobDbId = params.get(JobEndTask.JOB_DB_ID_KEY);
            final String endLatitude = params.get(JobEndTask.END_LAT_KEY);
            final String endLongitude = params.get(JobEndTask.END_LON_KEY);
            final String latitude = params.get(JobEndTask.LATITUDE_KEY);
            final String longitude = params.get(JobEndTask.LONGITUDE_KEY);
            final String accuracy = params.get(JobEndTask.ACCURACY_KEY);
            // Long.parseLong fails on a missing or non-numeric timestamp; the catch logs it and
            // create returns null.
            final long timestamp = Long.parseLong(params.get(JobEndTask.TIMESTAMP_KEY));
            final String jobLocationAdd = params.get(JobEndTask.LOCATION_ADD_KEY);
            final String cityCode = params.get(JobEndTask.CITY_CODE);
            task = new JobEndTask(app, endLatitude, endLongitude, latitude, longitude, accuracy, timestamp, jobDbId, jobLocationAdd, cityCode);
			task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(
					app, params, timestamp);
        } catch (Exception e) {
            Log.e(JobEndTask.TAG, "Failed to create JobEndTask from params", e);
            task = null;
        }
        return task;
    }

    @Override
    public void modifyCacheBeforeQueuing() {
        // Expects a cached driver; the current job is matched against this task by local db id
        // using string equality.
        Driver driver = app.getCache().getDriver();

        final HailoJob job = driver.getCurrentJob();
        if (job == null || !job.getJobDbId().equals(jobDbId)) {
            // we have a problem: the job in the cache is null or does not match with the job id of the task
            // get job from db and update it
            updateJobFromDb();
        } else {
            // set state for the current job from cache
            updateJobState(job);
        }

        // The driver is saved at once in both branches. In the database branch, the job change
        // happens later on its own thread, so this save does not include it.
        driver.save(app);
    }

    private void updateJobState(final HailoJob job) {
        if (job != null) {
            // "driver-clear" is the state written both to the cached job and to the database copy;
            // a null job is ignored.
            job.setState("driver-clear");
        }
    }

    /**
     * Looks for a particular job in the database - by job db id - and updates it
     */
    private void updateJobFromDb() {
        // Runs on a new thread because future.get() blocks; modifyCacheBeforeQueuing returns
        // without waiting for the lookup or the write.
        new Thread(new Runnable() {

            @Override
            public void run() {
                final JobsDBHelper jobsDbHelper = app.getJobsDbHelper();
                final Future<HailoJob> future = jobsDbHelper.getJobByDbId(jobDbId);
                HailoJob job = null;
                try {
                    // A failed lookup is only logged; job stays null, and no state change or
                    // database write follows.
                    job = future.get();
                } catch (Exception e) {
                    Log.e(JobEndTask.TAG, "Failed to get the job", e);
                }
                if (job != null) {
                    updateJobState(job);
                    jobsDbHelper.updateByJobDbId(job);
                }
            }
        }).start();
    }

    @Override
    public void updateDbAfterQueuing() {
    	// Runs after either branch of modifyCacheBeforeQueuing, and possibly before the background
    	// update thread has finished.
    	updateJobInDbByJobDbId(jobDbId);
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
        
    }

    @Override
    public void persistStateAfterFailedExecution(int taskResponse) {
        
    }

}
