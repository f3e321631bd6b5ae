/*
 * Accepts a pre-booked job by posting the cached driver's id, the job id and the location to
 * /job/pbaccept. On success, the background hook copies the returned status and reminder onto the
 * same job object, inserts it into the pre-booked jobs database and reschedules the next job
 * reminder. The UI hook does nothing, so callers learn the outcome only from the broadcast the
 * base task sends.
 */
package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.persistence.responses.PreBookedJobAcceptResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class AcceptPreBookedJobTask extends BlockingTask {

    /**
     * Mutated in place by the background hook, so the caller's object also gets the new status and
     * reminder.
     */
    private PreBookedJob job;
    private String latitude;
    private String longitude;
    private String accuracy;

    public AcceptPreBookedJobTask(HailoDriverApplication application, String broadcastAction,
            PreBookedJob job, String lat, String lon, String accuracy) {
        super(application, broadcastAction);
        this.job = job;
        this.latitude = lat;
        this.longitude = lon;
        this.accuracy = accuracy;

        Log.i(TAG, toString());
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        HailoRequestBuilder builder =
                new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(), getHttpTimeout());
        // The driver id is read from the cache when the request is built, not at construction.
        return builder.addDriver(app.getCache().getDriver().getDriverId())
                .addParam("jobId", job.getJobId())
                .addLocation(latitude, longitude, accuracy)
                .addSensedLocation(latitude, longitude, accuracy)
                .buildPost(app, "/job/pbaccept");
    }

    @Override
    public Parcelable parseResponse(JSONObject json) throws Exception {
        return PreBookedJobAcceptResponse.create(json);
    }

    @Override
    protected void postExecuteOnSuccessOnBackgroundThread(Parcelable parsedResponse) {
        PreBookedJobAcceptResponse preBookedJobAccept = (PreBookedJobAcceptResponse) parsedResponse;
        // Status and reminder are copied before the insert so the stored row carries them.
        job.setStatus(preBookedJobAccept.getStatus());
        job.setReminderSec(preBookedJobAccept.getReminder());
        // Saving pbj to DB
        app.getPreBookedJobsDBHelper().insert(job);
        // Once we do, we need to make sure another alarm is set.
        app.scheduleNextJobReminder();
    }

    @Override
    protected void postExecuteOnSuccessOnUIThread(Parcelable parsedResponse) {
        // no op
    }

    @Override
    public String toString() {
        StringBuilder stb = new StringBuilder();
        // No separator follows the class name, so the output reads like
        // AcceptPreBookedJobTaskjobId=42 lat=….
        return stb.append(getClass().getSimpleName()).append("jobId=").append(job.getJobId())
                .append(" lat=").append(latitude).append(" lon=").append(longitude)
                .append(" acc= ").append(accuracy).toString();
    }
}
