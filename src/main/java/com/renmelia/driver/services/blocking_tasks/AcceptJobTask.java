/*
 * Accepts an order for the driver by posting its id, location, sensed timestamp and the pre-booked
 * and activate flags, then turns a successful response into a job stored in the jobs database. The
 * base task calls the background success hook before onPostExecute, so currentJob is built and
 * saved before the UI hook reads it. The UI hook attaches the job to the cached driver, either as
 * the current job or as the next one, and saves the driver. Failures only send debug job events.
 * currentJob is shared state between the threads: null means nothing was saved and the UI step is
 * skipped.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.JobsDBHelper;
import com.renmelia.driver.persistence.responses.AcceptJobResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AcceptJobTask extends BlockingTask {

    private final long timestampInSeconds;
    /**
     * Not sent in the request; it only goes into the job built from the response.
     */
    private final long promisedEtaSec;
    private final String orderId;
    /**
     * Set on the background thread by saveResponseWithExistingDriver and read on the UI thread. It
     * stays null, or is reset to null, when the database insert fails.
     */
    private HailoJob currentJob;
    private String latitude;
    private String longitude;
    private String accuracy;
    private boolean preBookedJob;
    private boolean activate;

    public AcceptJobTask(HailoDriverApplication application, String broadcastAction, String orderId,
            long eta, String lat, String lon, String accuracy, long timestampMilis,
            boolean preBookedJob, boolean activate) {
        super(application, broadcastAction);

        this.orderId = orderId;
        this.promisedEtaSec = eta;
        this.latitude = lat;
        this.longitude = lon;
        this.accuracy = accuracy;
        // toSeconds truncates before the server-time conversion, so 1 700 123 ms becomes 1 700 s.
        this.timestampInSeconds = MiscUtils.convertLocalToServerTime(application, TimeUnit.MILLISECONDS.toSeconds(timestampMilis));
        this.preBookedJob = preBookedJob;
        this.activate = activate;

        // Logged before any response arrives, so currentJob prints as null here.
        Log.i(TAG, toString());
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        HailoRequestBuilder requestBuilder = new HailoRequestBuilder(
                I18nManager.getCity().getCityNameShort(), getHttpTimeout());
        // The same latitude, longitude and accuracy are sent as both the sensed and the plain
        // location. The booleans go out as the strings true or false.
        requestBuilder.addSensedLocation(latitude, longitude, accuracy).addLocation(latitude, longitude, accuracy).addParam(
                "order", orderId).addSensedTimestampInSeconds(timestampInSeconds).addParam("pb",
                String.valueOf(preBookedJob)).addParam("activate", String.valueOf(activate));
        // Uses the 30-second timeout from getHttpTimeout, not the base 15 seconds.
        return requestBuilder.buildPost(app, "/job/accept");
    }

    @Override
    public Parcelable parseResponse(JSONObject jsonObject) throws Exception {
        return AcceptJobResponse.create(app, jsonObject);
    }

    @Override
    protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
        // The base task calls this only with a non-null parsed object, and this task's JSON-object
        // parser yields AcceptJobResponse. Array responses parse to null and never reach this
        // hook.
        AcceptJobResponse response = (AcceptJobResponse) parsedResponse;

        saveResponseWithExistingDriver(response, app.getCache().getDriver());
        SystemEventUtils.sendDebugJobEvent(app, response.getJobId(), "jobAcceptCallReturned");

        // Runs even when saveResponseWithExistingDriver returned early after a failed insert.
        if (preBookedJob) {
            // Remove the accepted pre-booked job from the DB, if it is there.
            app.getPreBookedJobsDBHelper().remove(orderId);
            // Once we do, we need to make sure another alarm is set.
            app.scheduleNextJobReminder();
        }
    }

    private void saveResponseWithExistingDriver(AcceptJobResponse response, Driver driver) {
        Log.i(TAG, "Saving the new job from response: " + response.toString());
        // promisedEtaSec comes from the constructor, the driver id from the cached driver, and
        // every other field from the response.
        currentJob =
                new HailoJob(response.getJobId(), response.getOrderId(), promisedEtaSec,
                        response.getPhone(), response.getPaymentType(), response.getMinFare(),
                        response.getPickupAddress(),
                        response.getDestinationAddress() == null ? null : response
                                .getDestinationAddress(), "driver-accept",
                        response.getCustomerName(), response.getCreditAmount(),
                        driver.getDriverId(), response.getBaseFareForBlackCar(),
                        response.getPerKmForBlackCar(), false,
                        response.isFixedToVirtualSwitchEnabled(), preBookedJob,
                        response.getPrebookPickupTimeSec(), response.getPickupNote(), response
                                .getJobNote(), response.isUseLastFare(), response
                                .isConvertToFixedFareAllowed(), response.getMeterType(), response
                                .getFareScreenConfig(), response.getMaxUnverifiedFare(), response
                                .getFlightNo(), response.getFlightNoUrl(), response.getPickupType(),
                        response.getDestinationType(), response.isShowFlightNoUI(),
                        response.getH4bBookingFee());
        // Only a positive base fare sets the server meter. Zero or a negative value leaves the
        // job's default.
        if (response.getBaseFareForBlackCar() > 0) {
            currentJob.setServerMeter(response.getBaseFareForBlackCar());
        }

        JobsDBHelper jobsDBHelper = app.getJobsDbHelper();
        // The insert returns a Future. get() below blocks this background thread until the write
        // finishes.
        Future<Long> result = jobsDBHelper.insert(currentJob);
        // Make sure the job was saved; otherwise drop it.
        try {
            // A negative row id counts as a failed insert. Exceptions from get(), such as an
            // interrupted or failed insert, take the catch branch. Both paths clear currentJob so
            // the UI hook does nothing.
            if (result.get() < 0) {
                Log.e(TAG, "Inserting job into DB failed!!");
                currentJob = null;
                SystemEventUtils.sendDebugJobEvent(app, response.getJobId(),
                        "failedSavedNewOrderToDB");
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to insert in DB", e);
            currentJob = null;
            SystemEventUtils.sendDebugJobEvent(app, response.getJobId(), "failedSavedNewOrderToDB");
            return;
        }
        // Reached only when the insert returned an id of zero or more.
        SystemEventUtils.sendDebugJobEvent(app, response.getJobId(), "savedNewOrderToDB");
    }

    @Override
    protected void onExecutionFailedOnBackgroundThread() {
        // Uses orderId because no response was parsed. Code -2 comes from a non-I/O exception in
        // the base task. Positive codes come from the server response. Code -1 after the retry,
        // and other codes, send only the first event.
        SystemEventUtils.sendDebugJobEvent(app, orderId, "jobAcceptCallReturned");
        if (errorCode == -2) {
            SystemEventUtils.sendDebugJobEvent(app, orderId, "failedCreateOrderFromJobAccept");
        } else if (errorCode > 0) {
            SystemEventUtils.sendDebugJobEvent(app, orderId, "acceptReturnedError");
        }
    }

    /**
     * True only when the city's soon-to-clear setting is on and the driver has a current job with
     * a non-null id that differs, ignoring case, from the new one. For example, current J1 and new
     * j2 makes it a next job; current J1 and new j1 replaces the current job.
     */
    private boolean isAcceptingNextJob(HailoJob hailoJob) {
        Driver driver = app.getCache().getDriver();
        return I18nManager.getCity().isEnabledSoonToClear() && driver.getCurrentJob() != null
                && driver.getCurrentJob().getJobId() != null
                && !driver.getCurrentJob().getJobId().equalsIgnoreCase(hailoJob.getJobId());
    }

    @Override
    protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
        Driver driver = app.getCache().getDriver();

        // Skips attaching when the save failed or the cache reports this order as scrubbed.
        if (currentJob != null && !app.getCache().orderWasScrubbed(orderId)) {
            if (isAcceptingNextJob(currentJob)) {
                driver.addOrUpdateNextJob(currentJob);
                Log.i(TAG, "accepted next job, driver : " + driver);
            } else {
                driver.setCurrentJob(app, currentJob, false);
            }
            // The accept time is stamped before driver.save so the save happens after it.
            currentJob.setAcceptedJobTimeMillis(System.currentTimeMillis());
            driver.save(app);
        }
    }

    @Override
    protected int getHttpTimeout() {
        // 30 000 ms, twice the base default of 15 000.
        return 30000;
    }

    @Override
    public String toString() {
        StringBuilder toString = new StringBuilder();
        toString.append("orderid = ").append(orderId);
        toString.append(" promisedEtaSec = ").append(promisedEtaSec);
        toString.append(" currentJob = ").append(currentJob != null ? currentJob.toString() : null);
        toString.append(" latitude ").append(latitude);
        toString.append(" longitude ").append(longitude);
        toString.append(" accuracy ").append(accuracy);
        toString.append(" timestamp ").append(timestampInSeconds);
        toString.append(" prebookedJob ").append(preBookedJob);
        toString.append(" activate ").append(activate);
        return toString.toString();
    }
}
