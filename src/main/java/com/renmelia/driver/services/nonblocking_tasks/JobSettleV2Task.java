/*
 * Settles a finished job with the server like JobSettleTask, but takes extras as a map from names
 * to decimal strings instead of one tolls value, and has no verification or provider fields. The
 * constructor converts the map once into a JSON string of scaled integers, and that string is what
 * gets logged, persisted and sent. getTaskParams and create round-trip the task through string
 * pairs, carrying the ready-made JSON across rather than rebuilding it. The cache and database
 * hooks match JobSettleTask, with extra logging around clearing the current job.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.JobSettleResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.DebugUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class JobSettleV2Task extends NonBlockingTask {

    private static final String TAG = JobSettleV2Task.class.getSimpleName();

    private final String jobId;
    private final String fare;
    private final String originalFare;
    private final String tip;
    private final String originalTip;
    private final String paymentType;
    private final String latitude;
    private final String longitude;
    private final String accuracy;
    private final long timestampInMillis;
    /**
     * This is not final because create replaces it after construction.
     */
    private long adjustedTimestampInSeconds;

    private final String cityCode;
    private final String orderId;
    private final double superUnitMultiplier;

    /**
     * This holds the already scaled JSON text; it is not final because create swaps in the stored
     * string.
     */
    private String extrasJson;

    private static final String JOB_ID_KEY = "job_id_key";
    private static final String FARE_KEY = "fare_key";
    private static final String ORIGINAL_FARE_KEY = "original_fare_key";
    private static final String TIP_KEY = "tip_key";
    private static final String ORIGINAL_TIP_KEY = "original_tip_key";
    private static final String PAYMENT_KEY = "payment_key";
    private static final String LATITUDE_KEY = "latitude_key";
    private static final String LONGITUDE_KEY = "longitude_key";
    private static final String ACCURACY_KEY = "accuracy_key";
    private static final String TIMESTAMP_KEY = "timestamp_key";

    private static final String MULTIPLIER_KEY = "multiplier_key";
    private static final String CITY_CODE = "city_code_key";
    private static final String ORDER_ID_KEY = "order_id_key";
    private static final String EXTRAS_JSON_KEY = "extras_json_key";

    public JobSettleV2Task(
            HailoDriverApplication app,
            String jobId,
            String fare,
            String originalFare,
            String tip,
            String originalTip,
            Map<String, String> extras,
            String paymentType,
            String latitude,
            String longitude,
            String accuracy,
            long dateTaken,
            double superUnitMultiplier,
            String cityCode,
            String orderId) {

        // Uses the same broadcast action and priority as JobSettleTask, so both settle variants
        // report the same way.
        super(app, BroadcastActions.JOB_SETTLE, PRIORITY_HIGH);

        this.jobId = jobId;
        this.fare = fare;
        this.originalFare = originalFare;
        this.tip = tip;
        this.originalTip = originalTip;
        // This must be assigned before getExtrasJson runs on the next line. If the order were
        // swapped, the multiplier would still be its default 0.0 and every extra would become 0.
        this.superUnitMultiplier = superUnitMultiplier;
        this.extrasJson = getExtrasJson(extras).toString();
        this.paymentType = paymentType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestampInMillis = dateTaken;
        // Milliseconds are truncated to seconds before conversion, e.g. 2999 ms gives 2 s; create
        // overwrites the result.
        this.adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(dateTaken));
        this.cityCode = cityCode;
        this.orderId = orderId;

        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("Task name ").append(JobSettleV2Task.class.getSimpleName()).append(" ");
        string.append(super.toString()).append(" ");
        string.append("Job id: ").append(jobId).append(" ");
        string.append("Fare: ").append(fare).append(" ");
        string.append("Original fare: ").append(originalFare).append(" ");
        string.append("Tip: ").append(tip).append(" ");
        string.append("Original Tip: ").append(originalTip).append(" ");
        string.append("Extras: ").append(extrasJson).append(" ");
        string.append("Payment type: ").append(paymentType).append(" ");
        string.append("Latitude: ").append(latitude).append(" ");
        string.append("Longitude: ").append(longitude).append(" ");
        string.append("Accuracy: ").append(accuracy).append(" ");
        string.append("Timestamp: ").append(timestampInMillis).append(" ");
        string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
        string.append("SuperUnitMuliplier: ").append(superUnitMultiplier).append(" ");
        string.append("City Code: ").append(cityCode).append(" ");
        string.append("OrderId: ").append(orderId).append(" ");

        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // fare and tip must parse as doubles or this method throws; jobId passes through
        // String.valueOf, which yields "null" for a null id.
        HailoRequestBuilder builder =
                new HailoRequestBuilder(cityCode, getHttpTimeout())
                        .addSensedLocation(latitude, longitude, accuracy)
                        .addSensedTimestampInSeconds(adjustedTimestampInSeconds)
                        .addMonetarySuperUnit("fare",
                                Double.parseDouble(fare), superUnitMultiplier)
                        .addMonetarySuperUnit("tip",
                                Double.parseDouble(tip), superUnitMultiplier)
                        .addParam("job", String.valueOf(jobId))
                        .addParam("payment_type", paymentType);
        if (originalFare != null) {
            builder.addMonetarySuperUnit("original_fare",
                    Double.parseDouble(originalFare), superUnitMultiplier);
        }

        if (originalTip != null) {
            builder.addMonetarySuperUnit("original_tip",
                    Double.parseDouble(originalTip), superUnitMultiplier);
        }

        // The extras are sent exactly as stored: they were scaled once when the task was
        // constructed and are not scaled again here.
        builder.addParam("extras", extrasJson);

        if (orderId != null) {
            builder.addParam("orderId", orderId);
        }
        return builder.buildPost(app, "/job/settle");
    }

    /**
     * Each value is parsed as a double, multiplied and rounded to int. For example, {"toll":
     * "3.2"} with a multiplier of 100 becomes {"toll": 320}, and an empty map gives "{}". A null
     * or non-numeric value throws out of the constructor, because only JSONException is caught
     * here.
     */
    private JSONObject getExtrasJson(Map<String, String> extras) {
        JSONObject j = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                // Math.round returns a long, which is narrowed to int; "0.5" with a multiplier of
                // 1 gives 1.
                j.put(key, (int) Math.round(Double.parseDouble(extras.get(key)) * superUnitMultiplier));
            }
        } catch (JSONException e) {
            // Keep whatever entries were added before the failure
        }
        return j;
    }

    @Override
    public Parcelable parseResponse(JSONObject jsonObject) throws Exception {
        return JobSettleResponse.create(jsonObject, app.getPreferences().getServerTimeDeltaSeconds());
    }

    /**
     * Persist the task params into a map, from which {@link #create} can rebuild the task.
     */
    @Override
    public Map<String, String> getTaskParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(JOB_ID_KEY, jobId);
        params.put(FARE_KEY, fare);
        params.put(ORIGINAL_FARE_KEY, originalFare);
        params.put(TIP_KEY, tip);
        params.put(ORIGINAL_TIP_KEY, originalTip);
        params.put(PAYMENT_KEY, paymentType);
        // The scaled JSON is stored rather than the original map, so create cannot and need not
        // scale the values again.
        params.put(EXTRAS_JSON_KEY, extrasJson);
        params.put(LATITUDE_KEY, latitude);
        params.put(LONGITUDE_KEY, longitude);
        params.put(ACCURACY_KEY, accuracy);
        params.put(TIMESTAMP_KEY, String.valueOf(timestampInMillis));
        params.put(MULTIPLIER_KEY, String.valueOf(superUnitMultiplier));
        params.put(CITY_CODE, cityCode);
        params.put(ORDER_ID_KEY, orderId);
        params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));
        return params;
    }

    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
        try {
            String jobId = params.get(JOB_ID_KEY);
            String fare = params.get(FARE_KEY);
            String originalFare = params.get(ORIGINAL_FARE_KEY);
            String tip = params.get(TIP_KEY);
            String originalTip = params.get(ORIGINAL_TIP_KEY);
            String extras = params.get(EXTRAS_JSON_KEY);
            String paymentType = params.get(PAYMENT_KEY);
            String latitude = params.get(LATITUDE_KEY);
            String longitude = params.get(LONGITUDE_KEY);
            String accuracy = params.get(ACCURACY_KEY);
            // A missing or non-numeric timestamp throws here, and the catch then returns null.
            long timestamp = Long.valueOf(params.get(TIMESTAMP_KEY));
            String multiplierStr = params.get(MULTIPLIER_KEY);
            double superUnitMultiplier =
                    (multiplierStr != null && !multiplierStr.equals("")) ? Double
                            .valueOf(multiplierStr) : 1.0;
            String cityCode = params.get(CITY_CODE);
            String orderId = params.get(ORDER_ID_KEY);

            // An empty map makes the constructor build "{}". Feeding the stored values through
            // getExtrasJson again would scale them twice, e.g. 320 with a multiplier of 100 would
            // become 32000.
            JobSettleV2Task task = new JobSettleV2Task(
                    app,
                    jobId,
                    fare,
                    originalFare,
                    tip,
                    originalTip,
                    new HashMap<String, String>(), /* extras */
                    paymentType,
                    latitude,
                    longitude,
                    accuracy,
                    timestamp,
                    superUnitMultiplier,
                    cityCode,
                    orderId);

            // Restores the persisted JSON text; if the key was absent this becomes null.
            task.extrasJson = extras;
            task.adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(app, params, timestamp);

            return task;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create " + TAG + " from params", e);
            return null;
        }
    }

    @Override
    protected int getHttpTimeout() {
        // Used as the timeout argument when createHttpRequest creates the request builder.
        return 60000;
    }

    @Override
    public void modifyCacheBeforeQueuing() {
        // The log lines before and after updateJob show how far this hook got.
        Log.i(TAG, "modifyCacheBeforeQueuing");
        updateJob();
        Log.i(TAG, "updatedJob");
        // Re-reads the cached driver after updateJob; with no driver, the count is not changed.
        Driver driver = app.getCache().getDriver();
        if (driver != null) {
            driver.incrementAcceptedJobs(app);
        }
        Log.i(TAG, "End of modifyCacheBeforeQueuing");
    }

    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
        JobSettleResponse response = (JobSettleResponse) parsedResponse;
        // The cast relies on parseResponse returning a JobSettleResponse; payment info is written
        // before customer info is removed.
        app.getJobsDbHelper().updatePaymentInfo(jobId, response.getPaymentId(), response.getStatus());
        app.getJobsDbHelper().removeCustomerInfo(jobId);
    }

    @Override
    public void persistStateAfterFailedExecution(int resultCode) {
    }

    @Override
    public void modifyCacheAfterSuccessfulExecution(Parcelable parsedResponse) {
    	Driver driver = app.getCache().getDriver();
    	if(driver != null) {
    		JobSettleResponse response = (JobSettleResponse) parsedResponse;
    		// A debug preference substitutes generated priority settings for the server's.
    		if (app.getPreferences().isFakePriorityData()) {
                driver.setPriorityDriversConfig(DebugUtils.Priority.getPriorityDriversConfig(true));
            } else {
                driver.setPriorityDriversConfig(response.getPriorityDriversConfig());
            }    	
    		// Going-home settings always come from the response, and the driver is saved after
    		// both updates.
    		driver.setGoingHomeConfig(response.getGoingHomeConfig());
    	 	driver.save(app);
    	}
    }

    private void updateJob() {
        Driver driver = app.getCache().getDriver();
        // With no cached driver nothing is cleared, and the miss is logged as an error.
        if (driver == null) {
            Log.e(TAG, "Tried to update job with no driver cached");
            return;
        }
        HailoJob job = driver.getCurrentJob();
        // A missing current job or a matching id clears it; otherwise the active job stays and
        // both ids are logged.
        if (job == null || (job != null && job.getJobId().equals(jobId))) {
            driver.setCurrentJob(app, null, true);
        } else {
            Log.w(TAG, "Not clearing the job, current ID " + jobId + " existing job "
                    + (job != null ? job.getJobId() : "null"));
        }
    }
}
