/*
 * Settles a finished job with the server as a task run through the NonBlockingTask hooks. The
 * constructor captures the fare, tip, tolls, payment, location and verification values as given.
 * createHttpRequest turns them into a POST to /job/settle, and parseResponse turns the reply into
 * a JobSettleResponse. getTaskParams and the static create make a round trip, so a pending task
 * can be stored as string pairs and rebuilt later. Before queuing, the task clears the matching
 * current job on the cached driver and increments its accepted jobs. After success it updates the
 * jobs database and the driver's priority and going-home settings from the response.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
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

public class JobSettleTask extends NonBlockingTask {

    private static final String TAG = JobSettleTask.class.getSimpleName();

    /**
     * Amounts stay as decimal strings and are only parsed in createHttpRequest, so a malformed
     * value fails when the request is built, not when the task is constructed.
     */
    private final String jobId;
    private final String fare;
    private final String originalFare;
    private final String tip;
    private final String originalTip;
    private final String tollsExtras;
    private final String paymentType;
    private final String latitude;
    private final String longitude;
    private final String accuracy;
    /**
     * The raw local time in milliseconds is kept for persistence, while adjustedTimestampInSeconds
     * is the value actually sent; that field is not final because create overwrites it.
     */
    private final long timestampInMillis;
    private long adjustedTimestampInSeconds;
    private final String verificationCode;
    /**
     * A negative value means "not given": create substitutes -1 for a missing key, and
     * createHttpRequest only sends values that are 0 or more.
     */
    private final int verificationSkipped;
    private final int verificationSkipReason;
    private final String verificationSkipDescription;
    private final String verificationAttempts;
    private final String miProvider;
    /**
     * This factor scales every monetary value before sending; create falls back to 1.0 when none
     * was stored.
     */
    private final double superUnitMultiplier;
    private final String cityCode;
    private final String orderId;

    /**
     * getTaskParams writes these keys and create reads them, so both must use the same constant;
     * renaming a key stops already stored tasks from restoring that field.
     */
    private static final String JOB_ID_KEY = "job_id_key";
    private static final String FARE_KEY = "fare_key";
    private static final String ORIGINAL_FARE_KEY = "original_fare_key";
    private static final String TIP_KEY = "tip_key";
    private static final String ORIGINAL_TIP_KEY = "original_tip_key";
    private static final String PAYMENT_KEY = "payment_key";
    private static final String TOLLS_EXTRAS_KEY = "tolls_extras_key";
    private static final String LATITUDE_KEY = "latitude_key";
    private static final String LONGITUDE_KEY = "longitude_key";
    private static final String ACCURACY_KEY = "accuracy_key";
    private static final String TIMESTAMP_KEY = "timestamp_key";
    private static final String VERIFICATION_CODE_KEY = "verification_code_key";
    private static final String VERIFICATION_SKIPPED =
            "verification_skipped";
    private static final String VERIFICATION_SKIP_REASON =
            "verification_skip_reason";
    private static final String VERIFICATION_SKIP_DESCRIPTION =
            "verification_skip_description";
    private static final String VERIFICATION_ATTEMPTS =
            "verification_attempts";
    private static final String MI_PROVIDER = "mi_provider";
    private static final String MULTIPLIER_KEY = "multiplier_key";
    private static final String CITY_CODE = "city_code_key";
    private static final String ORDER_ID_KEY = "order_id_key";

    public JobSettleTask(HailoDriverApplication app, String jobId, String fare, String originalFare, String tip, String originalTip,
            String tollsExtras, String paymentType, String latitude, String longitude, String accuracy, long dateTaken,
            String verificationCode, int verificationSkipped, int verificationSkipReason, String verificationSkipDescription,
            String verificationAttempts, String miProvider, double superUnitMultiplier, String cityCode, String orderId) {
        super(app, BroadcastActions.JOB_SETTLE, PRIORITY_HIGH);
        this.jobId = jobId;
        this.fare = fare;
        this.originalFare = originalFare;
        this.tip = tip;
        this.originalTip = originalTip;
        this.tollsExtras = tollsExtras;
        this.paymentType = paymentType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.timestampInMillis = dateTaken;
        // TimeUnit truncates, so 1500 ms becomes 1 s before the local-to-server conversion; create
        // replaces this value after construction.
        this.adjustedTimestampInSeconds =
                MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(dateTaken));
        this.verificationCode = verificationCode;
        this.verificationSkipped = verificationSkipped;
        this.verificationSkipReason = verificationSkipReason;
        this.verificationSkipDescription = verificationSkipDescription;
        this.verificationAttempts = verificationAttempts;
        this.miProvider = miProvider;
        this.superUnitMultiplier = superUnitMultiplier;
        this.cityCode = cityCode;
        this.orderId = orderId;
        // Logs every field, the verification code included, each time a task is constructed, which
        // covers restores through create.
        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("Task name ").append(JobSettleTask.class.getSimpleName()).append(" ");
        string.append(super.toString()).append(" ");
        string.append("Job id: ").append(jobId).append(" ");
        string.append("Fare: ").append(fare).append(" ");
        string.append("Original fare: ").append(originalFare).append(" ");
        string.append("Tip: ").append(tip).append(" ");
        string.append("Original Tip: ").append(originalTip).append(" ");
        string.append("Tolls/Extras: ").append(tollsExtras).append(" ");
        string.append("Payment type: ").append(paymentType).append(" ");
        string.append("Latitude: ").append(latitude).append(" ");
        string.append("Longitude: ").append(longitude).append(" ");
        string.append("Accuracy: ").append(accuracy).append(" ");
        string.append("Timestamp: ").append(timestampInMillis).append(" ");
        string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
        string.append("VerificationCode: ").append(verificationCode).append(" ");
        string.append("VerificationSkipped: ").append(verificationSkipped).append(" ");
        string.append("VerificationSkipReason: ").append(verificationSkipReason).append(" ");
        string.append("VerificationSkipDescription: ").append(verificationSkipDescription).append(" ");
        string.append("VerificationAttempts: ").append(verificationAttempts).append(" ");
        string.append("miProvider: ").append(miProvider).append(" ");
        string.append("SuperUnitMuliplier: ").append(superUnitMultiplier).append(" ");
        string.append("City Code: ").append(cityCode).append(" ");
        string.append("OrderId: ").append(orderId).append(" ");

        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // fare and tip are required: a null throws NullPointerException and non-numeric text
        // throws NumberFormatException out of this method. String.valueOf turns a null description
        // or attempt count into the text "null".
        HailoRequestBuilder builder =
                new HailoRequestBuilder(cityCode, getHttpTimeout())
                        .addSensedLocation(latitude, longitude, accuracy)
                        .addSensedTimestampInSeconds(adjustedTimestampInSeconds)
                        .addMonetarySuperUnit("fare",
                                Double.parseDouble(fare), superUnitMultiplier)
                        .addMonetarySuperUnit("tip",
                                Double.parseDouble(tip), superUnitMultiplier)
                        .addParam("job", String.valueOf(jobId))
                        .addParam("payment_type", paymentType)
                        .addParam("verification_code", verificationCode)
                        .addParam("verification_skip_other",
                                String.valueOf(verificationSkipDescription))
                        .addParam("verification_attempts",
                                String.valueOf(verificationAttempts))
                        .addParam("mi_provider", miProvider);

        // Original fare and tip are optional and are sent only when present, scaled the same way
        // as fare and tip.
        if (originalFare != null) {
            builder.addMonetarySuperUnit("original_fare",
                    Double.parseDouble(originalFare), superUnitMultiplier);
        }
        if (originalTip != null) {
            builder.addMonetarySuperUnit("original_tip",
                    Double.parseDouble(originalTip), superUnitMultiplier);
        }
        // The extras JSON has one entry, keyed by the current city's tolls-and-extras key. Its
        // value is tollsExtras times the multiplier, rounded to the nearest int. For
        // example, "2.5" with a multiplier of 100 gives 250.
        try {
            // The key comes from I18nManager.getCity() at request time, not from cityCode, so a
            // task restored after a city change uses the new city's key. A null or non-numeric
            // tollsExtras escapes this try, because only JSONException is caught.
            builder.addParam(
                    "extras",
                    new JSONObject().put(I18nManager.getCity().getTollsAndExtrasKey(),
                            (int) Math.round(Double.parseDouble(tollsExtras) * superUnitMultiplier))
                            .toString());
        } catch (JSONException e) {
            // Wrapping in an unchecked exception keeps the method's declared throws limited to
            // IOException.
            throw new RuntimeException("Tolls setting failed", e);
        }

        // getTaskParams always writes both integers, so after a round trip a value of -1 still
        // means "omit" and any non-negative value is sent.
        if (verificationSkipped >= 0) {
            builder.addParam("verification_skipped",
                    String.valueOf(verificationSkipped));
        }
        if (verificationSkipReason >= 0) {
            builder.addParam("verification_skip_reason",
                    String.valueOf(verificationSkipReason));
        }
        if (orderId != null) {
            builder.addParam("orderId", orderId);
        }
        // Builds the POST through the request builder using the app, which is needed there; the
        // path matches the one used by JobSettleV2Task.
        return builder.buildPost(app, "/job/settle");

    }

    @Override
    public Parcelable parseResponse(JSONObject jsonObject) throws Exception {
        // Hands the stored server time delta in seconds to the response parser along with the
        // body.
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
        params.put(TOLLS_EXTRAS_KEY, tollsExtras);
        params.put(LATITUDE_KEY, latitude);
        params.put(LONGITUDE_KEY, longitude);
        params.put(ACCURACY_KEY, accuracy);
        // The millisecond time is stored rather than the converted seconds, so that create can
        // rebuild the task through the constructor.
        params.put(TIMESTAMP_KEY, String.valueOf(timestampInMillis));
        params.put(VERIFICATION_CODE_KEY, verificationCode);
        params.put(VERIFICATION_SKIPPED, String.valueOf(verificationSkipped));
        params.put(VERIFICATION_SKIP_REASON, String.valueOf(verificationSkipReason));
        params.put(VERIFICATION_SKIP_DESCRIPTION, verificationSkipDescription);
        params.put(VERIFICATION_ATTEMPTS, verificationAttempts);
        params.put(MI_PROVIDER, miProvider);
        params.put(MULTIPLIER_KEY, String.valueOf(superUnitMultiplier));
        params.put(CITY_CODE, cityCode);
        params.put(ORDER_ID_KEY, orderId);
        // This literal key has no constant. create passes the whole map to
        // getAdjustedTimestampInSeconds, which can use it.
        params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));
        return params;
    }

    /**
     * Any failure, such as a missing timestamp making Long.valueOf throw, is logged and yields
     * null, so callers must handle a null task.
     */
    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
        try {
            String jobId = params.get(JOB_ID_KEY);
            String fare = params.get(FARE_KEY);
            String originalFare = params.get(ORIGINAL_FARE_KEY);
            String tip = params.get(TIP_KEY);
            String originalTip = params.get(ORIGINAL_TIP_KEY);
            String tollsExtras = params.get(TOLLS_EXTRAS_KEY);
            String paymentType = params.get(PAYMENT_KEY);
            String latitude = params.get(LATITUDE_KEY);
            String longitude = params.get(LONGITUDE_KEY);
            String accuracy = params.get(ACCURACY_KEY);
            long timestamp = Long.valueOf(params.get(TIMESTAMP_KEY));
            String verificationCode = params.get(VERIFICATION_CODE_KEY);
            // A missing key gives -1, so the value is omitted from the request; a present but
            // non-numeric value throws and makes create return null.
            int verificationSkipped =
                    params.containsKey(VERIFICATION_SKIPPED) ? Integer.parseInt(params
                            .get(VERIFICATION_SKIPPED)) : -1;
            int verificationSkipReason =
                    params.containsKey(VERIFICATION_SKIP_REASON) ? Integer.parseInt(params
                            .get(VERIFICATION_SKIP_REASON)) : -1;
            String verificationSkipDescription = params.get(VERIFICATION_SKIP_DESCRIPTION);
            String verificationAttempts = params.get(VERIFICATION_ATTEMPTS);
            String miProvider = params.get(MI_PROVIDER);
            String multiplierStr = params.get(MULTIPLIER_KEY);
            // String.valueOf wrote e.g. "100.0", which parses back to 100.0. With 1.0, tolls of
            // "2.5" become Math.round(2.5) = 3.
            double superUnitMultiplier =
                    (multiplierStr != null && !multiplierStr.equals("")) ? Double
                            .valueOf(multiplierStr) : 1.0;
            String cityCode = params.get(CITY_CODE);
            String orderId = params.get(ORDER_ID_KEY);

            JobSettleTask task = new JobSettleTask(
                    app,
                    jobId,
                    fare,
                    originalFare,
                    tip,
                    originalTip,
                    tollsExtras,
                    paymentType,
                    latitude,
                    longitude,
                    accuracy,
                    timestamp,
                    verificationCode,
                    verificationSkipped,
                    verificationSkipReason,
                    verificationSkipDescription,
                    verificationAttempts,
                    miProvider,
                    superUnitMultiplier,
                    cityCode,
                    orderId);

            // Replaces the value the constructor computed from the current server offset with one
            // derived from the stored params and the original timestamp.
            task.adjustedTimestampInSeconds =
                    getAdjustedTimestampInSeconds(app, params, timestamp);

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
        // Clears the job first, then bumps the count; both touch the cached driver only.
        updateJob();
        if (app.getCache().getDriver() != null) {
            app.getCache().getDriver().incrementAcceptedJobs(app);
        }
    }

    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
        // The cast holds because parseResponse always returns a JobSettleResponse.
        JobSettleResponse response = (JobSettleResponse) parsedResponse;
        app.getJobsDbHelper().updatePaymentInfo(jobId, response.getPaymentId(), response.getStatus());
        // The payment id and status are recorded first, then the job's customer info is dropped.
        app.getJobsDbHelper().removeCustomerInfo(jobId);
    }

    /**
     * Failure leaves the database and cache as they were.
     */
    @Override
    public void persistStateAfterFailedExecution(int resultCode) {
    }

    @Override
    public void modifyCacheAfterSuccessfulExecution(Parcelable parsedResponse) {
    	Driver driver = app.getCache().getDriver();
    	if(driver != null) {
    		JobSettleResponse response = (JobSettleResponse) parsedResponse;
    		// A debug preference replaces the server's priority settings with generated ones.
    		if (app.getPreferences().isFakePriorityData()) {
                driver.setPriorityDriversConfig(DebugUtils.Priority.getPriorityDriversConfig(true));
            } else {
                driver.setPriorityDriversConfig(response.getPriorityDriversConfig());
            }    	
    		// The going-home settings always come from the response, even when priority data is
    		// faked, and the driver is saved once after both updates.
    		driver.setGoingHomeConfig(response.getGoingHomeConfig());
    	 	driver.save(app);
    	}
    }

    private void updateJob() {
        Driver driver = app.getCache().getDriver();
        if (driver != null) {
            HailoJob job = driver.getCurrentJob();
            // Clears when there is no current job or when the ids match; a different current job
            // is kept, so settling another job does not drop it.
            if (job == null || (job != null && job.getJobId().equals(jobId))) {
                driver.setCurrentJob(app, null, true);
            }
        }
    }
}
