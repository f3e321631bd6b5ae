/*
 * Looks up the next pre-booked job and sets a wakeup alarm that opens HomeActivity with that job's
 * id when its reminder is due. If there is no next job, it cancels that alarm instead.
 * onHandleIntent runs on the IntentService worker thread and passes the application to
 * scheduleReminder, which blocks on the database lookup. Scheduling and cancelling build the same
 * PendingIntent (request code 0, HomeActivity target), so a cancel matches an alarm that was set
 * earlier.
 */
package com.renmelia.driver.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.utils.Log;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class JobsRemainderSchedulerService extends IntentService {

    private static final String TAG = JobsRemainderSchedulerService.class.getName();

    /**
     * The no-argument constructor lets the system create the service, and it uses TAG as the
     * worker thread name.
     */
    public JobsRemainderSchedulerService() {
        this(TAG);
    }

    /**
     * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker thread.
     */
    public JobsRemainderSchedulerService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        HailoDriverApplication application = (HailoDriverApplication) getApplication();
        try {
            scheduleReminder(application);
        } catch (Exception e) {
            // Any failure, including an interrupted or failed lookup, is logged and dropped, so no
            // alarm changes on that run.
            Log.e(TAG, "Unable to read the next available job", e);
        }
    }

    private void scheduleReminder(HailoDriverApplication application) throws InterruptedException, ExecutionException {
        // get() blocks this worker thread until the lookup finishes, and a null result means there
        // is no upcoming job.
        PreBookedJob job = (PreBookedJob) application.getPreBookedJobsDBHelper().getNext().get();
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

        if (job != null) {
            // The value is a delay from now in milliseconds, with the server time delta applied.
            // For example, 900000 gives an alarm 15 minutes past the current elapsedRealtime, and
            // the log shows 900 sec.
            long reminderTime = job.getReminderTimeFromNowInMilis(application.getPreferences().getServerTimeDeltaSeconds());
            if (!job.wasReminderDisplayed()) {
                Log.i(TAG, String.format("scheduling reminder for job[%s] to execute in: %s sec", job.getJobId(), TimeUnit.MILLISECONDS.toSeconds(reminderTime)));
                Intent pushIntent = new Intent(application, HomeActivity.class)
                        .putExtra("extra_key_show_pre_book_remainder", job.getJobId());
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so the newest job id is what the activity receives.
                PendingIntent pIntent = PendingIntent.getActivity(application, 0, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + reminderTime, pIntent);
            }
        } else {
            Log.i(TAG, "no jobs to schedule a reminder for, cancelling existing alarms");

            Intent pushIntent = new Intent(application, HomeActivity.class);
            // Intent matching ignores extras, so this bare intent with request code 0 finds the
            // PendingIntent that was scheduled above.
            alarmManager.cancel(PendingIntent.getActivity(application, 0, pushIntent, 0));
        }
    }
}
