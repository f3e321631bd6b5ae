/*
 * Keeps a receiver for the jobs-on broadcast for as long as the service lives: it is registered in
 * onCreate and removed in onDestroy. Each broadcast schedules a drain on the main thread 1.5
 * seconds later. The drain pulls pending messages from the cached driver one by one and hands each
 * to HmsProcessor until one is accepted. Nothing is processed while an auto-reject reason is
 * stored.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.utils.Log;

public class PendingOffersService extends Service {

    private final String TAG = this.getClass().getSimpleName();

    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A main-looper handler, so the delayed drain runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        ((HailoDriverApplication) getApplication()).getLocalBroadcastManager().registerReceiver(hailoJobsOnReceiver,
                new IntentFilter(BroadcastActions.HAILO_JOBS_ON));
    }

    @Override
    public void onDestroy() {
        ((HailoDriverApplication) getApplication()).getLocalBroadcastManager().unregisterReceiver(hailoJobsOnReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Sticky so the receiver stays registered; the start intent itself is ignored.
        return START_STICKY;
    }

    private BroadcastReceiver hailoJobsOnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // Each broadcast posts its own run, so two broadcasts within 1500 ms lead to two
            // drains.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "Jobs on broadcast");
                    HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
                    // A non-empty auto-reject reason leaves the pending queue untouched.
                    if (!TextUtils.isEmpty(app.getPreferences().getAutoRejectOffersReason())) {
                        Log.i(TAG, "No longer available for hire, don't process the que");
                        return;
                    }
                    Driver driver = app.getCache().getDriver();
                    HmsMessage message;
                    // Drain pending messages until one is processed
                    while (true) {
                        if (driver != null) {
                            message = driver.getNextPendingHms();
                        } else {
                            message = null;
                        }

                        // The loop stops when there is no driver or no message left; a message the
                        // processor refuses has already been removed, and the loop goes on to the
                        // next one.
                        if (driver == null || message == null) {
                            break;
                        }
                        Log.i(TAG, "Processing " + message);

                        // Removed first and not parked again, so the processor takes it neither
                        // for a duplicate nor for another offer to queue.
                        driver.removePendingHms(app, message);
                        boolean result = HmsProcessor.processMessage(context, message, true);

                        if (result) {
                            Log.i(TAG, "Processed, exiting");
                            break;
                        }
                    }
                }
            }, 1500);
        }
    };
}
