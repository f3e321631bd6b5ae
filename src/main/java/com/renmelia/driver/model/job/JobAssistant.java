/*
 * Drives accepting a job offer: the public acceptJob records the request and starts an
 * AcceptJobTask, and a one-shot local broadcast receiver waits for that task's ACCEPT_JOB result.
 * An error-free reply with no job object is retried once; other error-free replies look the job up
 * in the cached driver, schedule a job info poll, optionally fetch pickup directions and report
 * success to the callback. Any error is reported as not accepted. The request fields are shared
 * state that the private retry path and the receiver reuse.
 */
package com.renmelia.driver.model.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.services.blocking_tasks.AcceptJobTask;
import com.renmelia.driver.services.nonblocking_tasks.JobInfoTask;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;

public class JobAssistant {
    private HailoDriverApplication app;
    private int jobAcceptRetries;
    private String jobId;
    private long promisedEta;
    private boolean preBookedJob;
    private boolean activate;
    private HmsMessage.JobAcceptedCallback jobAcceptedCallback;

    public JobAssistant(HailoDriverApplication app) {
        this.app = app;
    }

    /**
     * Resets the retry counter for each new request; the fields set here are read again by the
     * retry and by the receiver, so starting another acceptance before the broadcast arrives
     * replaces them.
     */
    public void acceptJob(HmsMessage.JobAcceptedCallback jobAcceptedCallback, final String jobId, final long promisedEta, final boolean preBookedJob, final boolean activate) {
        this.jobAcceptedCallback = jobAcceptedCallback;
        this.jobId = jobId;
        this.promisedEta = promisedEta;
        this.preBookedJob = preBookedJob;
        this.activate = activate;
        jobAcceptRetries = 0;
        acceptJob();
    }

    private void acceptJob() {

        Location lastLoc = app.getHailoLocationClient().getLastLocation();

        // Registered before the task is started so the receiver is in place before any result can
        // be broadcast; each attempt registers a fresh receiver.
        registerReceiver();

        // Without a last known location, latitude, longitude and accuracy are all sent as null.
        String lat = lastLoc != null ? String.valueOf(lastLoc.getLatitude()) : null;
        String lon = lastLoc != null ? String.valueOf(lastLoc.getLongitude()) : null;
        String accuracy = lastLoc != null ? String.valueOf(lastLoc.getAccuracy()) : null;

        new AcceptJobTask(app, BroadcastActions.ACCEPT_JOB, jobId, promisedEta, lat, lon, accuracy, System.currentTimeMillis(), preBookedJob, activate).execute();

        new GetTimeTask(app, null).execute();
    }

    private void startJobInfoTask(HailoJob hailoJob) {
        Driver driver = app.getCache().getDriver();

        // Does nothing when the accepted job is not in the driver's cache.
        if (hailoJob != null) {
            NonBlockingTask task = new JobInfoTask(app, driver.getDriverId(), hailoJob.getJobId(),
                    I18nManager.getCity().getCityNameShort());
            task.setPriority(NonBlockingTask.PRIORITY_POLL);
            TransactionManagerService.scheduleNonBlockingTask(task, app, true);
        }
    }

    private void registerReceiver() {
        app.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering first limits each receiver to a single broadcast, so the receiver
                // registered by a retry handles the next result.
                app.getLocalBroadcastManager().unregisterReceiver(this);

                jobAcceptRetries++;

                // A missing error extra reads as -1 and ends in jobNotAccepted(-1).
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                Parcelable object = intent.getParcelableExtra("broadcast_object_key");

                // if job response is null and error is normal (error code 0, no error) and it is
                // the first retry, try accept job once again
                if (errorCode == 0 && object == null
                        && jobAcceptRetries <= 1) {
                    // try once again
                    acceptJob();
                } else if (errorCode == 0) {
                    // Reached by any response with error code 0, including a second attempt that
                    // again carries no job object: jobAcceptRetries is then 2, the retry test
                    // fails, and the job is treated as accepted.
                    Driver driver = app.getCache().getDriver();
                    HailoJob hailoJob = driver.getJobByOrderId(jobId);

                    startJobInfoTask(hailoJob);

                    // Directions are requested only when the driver's route preview setting is on
                    // and the job was found.
                    if (driver.isShowRoutePreview() && hailoJob != null) {
                        hailoJob.getPickupDirections(app, app.getHailoLocationClient().getLastLocation());
                    }

                    jobAcceptedCallback.jobAccepted();
                } else {
                    jobAcceptedCallback.jobNotAccepted(errorCode);
                }
            }
        }, new IntentFilter(BroadcastActions.ACCEPT_JOB));
    }

}
