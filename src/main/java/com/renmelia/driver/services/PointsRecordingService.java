/*
 * Records the driver's location into the local points database every 5 seconds while a shift is
 * active. A start command creates one LauncherTask, which subscribes to 5-second location updates
 * and keeps the latest fix. Its background loop writes one row per pass for the current job and
 * one for each next job, with a confidence value taken from the coordinate cleaner. In-process
 * clients bind through LocalBinder to call stop(). After a long run without any fix, the loop
 * sends a diagnostic event and shows an error dialog.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.ErrorDialogActivity;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.DriverPointsDBHelper;
import com.renmelia.driver.points_cleaning.CoordinateCleaner;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PointsRecordingService extends Service {

    /**
     * Location logging is throttled to one line a minute; skipped passes are counted in between.
     */
    private static final long MINIMUM_TIME_BETWEEN_LOGS_MILLIS = TimeUnit.MINUTES.toMillis(1L);

    private HailoDriverApplication app;
    private final IBinder binder = new LocalBinder();
    private DriverPointsDBHelper pointsDbHelper;
    private static final String TAG = PointsRecordingService.class.getSimpleName();
    private LauncherTask launcherTask;
    private CoordinateCleaner pointsCleaner;
    /**
     * Passes since the last fix or the last alert; the location listener and the alert both reset
     * it to zero.
     */
    private int failedLocationUpdates = 0;

    private long lastLogTimestamp = 0L;
    private long logMessagesSkippedSent = 0L;
    private long logMessagesSkippedSentGoodAccuracy = 0L;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (HailoDriverApplication) getApplication();
        pointsDbHelper = app.getDriverPointsDBHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only one task per service instance, so repeated start commands do not start a second
        // loop; a fresh cleaner comes with each new task.
        if(launcherTask == null) {
            pointsCleaner = new CoordinateCleaner(false);
            launcherTask = new LauncherTask();
            launcherTask.execute();
        }
        return START_STICKY;
    }

    /**
     * Clearing the flag ends the loop after its current sleep, up to 5 seconds later. The null
     * lets a later start command create a new task.
     */
    public void stop() {
        if(launcherTask != null) {
            launcherTask.stop();
            launcherTask = null;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {

        public PointsRecordingService getService() {
            return PointsRecordingService.this;
        }
    }


    private class LauncherTask extends HailoAsyncTask<Void, Void, Void> {

        private boolean running = true;
        /**
         * Written by the location listener; the loop copies it once per pass, so each pass uses a
         * single fix.
         */
        private Location currentLocation;


        HailoLocationListener myPhysicalLocationListener = new HailoLocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                failedLocationUpdates = 0;
                currentLocation = location;
            }
        };

        private HailoLocationClient locationClient;


        public LauncherTask() {
            locationClient = app.getHailoLocationClient();
            // The 5000 ms update interval matches the loop's sleep.
            locationClient.requestLocationUpdates(5000L, myPhysicalLocationListener);
        }

        public void stop() {
            running = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("HailoAsyncTask PointsRecordingService@LauncherTask");

            while(running) {
                Driver driver = app.getCache().getDriver();

                // No driver, or shift id "0", ends the loop, after which onPostExecute removes the
                // location updates.
                if(driver == null || "0".equals(driver.getShiftId())) {
                    break;
                }
                Location location = currentLocation;

                if(location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    double accuracy = location.getAccuracy();

                    // Time is passed in whole seconds and accuracy is cut to an int. Confidence is
                    // 1.0 when the cleaner returns a non-empty list and 0.0 when it returns null
                    // or an empty list.
                    List<CoordinateCleaner.Element> result = pointsCleaner.addPoint(lat, lng, (int)(System.currentTimeMillis() / 1000L), (int)accuracy);
                    double confidence = (result == null || result.isEmpty()) ? 0.0D : 1.0D;
                    long observation_time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    // With no current job the row gets the placeholder db id and a null job id.
                    // The last value is 1 when no auto-reject reason is stored, else 0.
                    pointsDbHelper.insert(driver.getCurrentJob() == null ? "invalid_job_db_id" : driver.getCurrentJob().getJobDbId(),
                            driver.getCurrentJob() == null ? null : driver.getCurrentJob().getJobId(),
                            driver.getShiftId(),
                            lat,
                            lng,
                            location.getAccuracy(),
                            observation_time,
                            confidence,
                            TextUtils.isEmpty(app.getPreferences().getAutoRejectOffersReason()) ? 1 : 0);

                    // The same fix is written once more for each next job; with a current job and
                    // two next jobs, each pass writes three rows.
                    if(driver.hasNextJob()) {
                        List<HailoJob> nextJobList = driver.getNextJobsList();
                        Iterator iterator = nextJobList.iterator();
                        while(iterator.hasNext()) {
                            HailoJob job = (HailoJob)iterator.next();
                            pointsDbHelper.insert(job.getJobDbId(),
                                    job.getJobId(),
                                    driver.getShiftId(),
                                    lat,
                                    lng,
                                    location.getAccuracy(),
                                    observation_time,
                                    confidence,
                                    TextUtils.isEmpty(app.getPreferences().getAutoRejectOffersReason()) ? 1 : 0);
                        }
                    }

                    // Example: last log at 0 s; a pass at 30 s only bumps the counters, while a
                    // pass at 65 s logs both counts and resets them.
                    if (System.currentTimeMillis() - lastLogTimestamp > MINIMUM_TIME_BETWEEN_LOGS_MILLIS) {
                        Log.i(TAG, "Got location:" + lat + "," + lng + " skipped logs of sent points:" +
                                logMessagesSkippedSent + " sent_with_good_accuracy:" + logMessagesSkippedSentGoodAccuracy + " logs");
                        logMessagesSkippedSent = logMessagesSkippedSentGoodAccuracy = 0L;
                        lastLogTimestamp = System.currentTimeMillis();
                    } else {
                        logMessagesSkippedSent++;
                        logMessagesSkippedSentGoodAccuracy += (confidence >= 1.0D) ? 1 : 0;
                    }
                } else {
                    // Pre-increment means the 121st pass without a fix triggers the alert, about
                    // ten minutes at 5 s a pass, and only when no auto-reject reason is stored.
                    if(++failedLocationUpdates > 120 && TextUtils.isEmpty(app.getPreferences().getAutoRejectOffersReason())) {
                        HashMap<String, String> dataBag = new HashMap<String, String>();
                        dataBag.put("event", "noLocation");
                        SystemEventUtils.sendSystemEvent(app, "driverDiagnostics", null, dataBag);
                        startActivity((new Intent(getApplicationContext(), ErrorDialogActivity.class)).putExtra("extra_dialog_header", R.string.error).putExtra("extra_dialog_put_on_long_break", true).putExtra("extra_dialog_body", R.string.error_no_location_reported).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        failedLocationUpdates = 0;
                    }
                }
                // Sleeps after every pass, whether or not a fix was there.
                SystemClock.sleep(5000L);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute");
            // Location updates are removed only after the loop has ended.
            locationClient.removeLocationUpdates(myPhysicalLocationListener);
        }
    }


}
