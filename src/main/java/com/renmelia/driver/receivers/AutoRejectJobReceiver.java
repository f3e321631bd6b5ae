package com.renmelia.driver.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.HmsProcessor;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Fires when the earliest offer parked in the driver's pending list expires. Each expired offer
 * leaves the list and is processed with forcePending set, so it is no longer parked: unless the
 * driver can take it right now, HmsProcessor declines it with its auto-reject reason.
 */
public class AutoRejectJobReceiver extends BroadcastReceiver {

    private static final String TAG = AutoRejectJobReceiver.class.getSimpleName();

    /**
     * Sets the alarm for the earliest expiry among the pending offers, replacing any earlier one,
     * or cancels it when no offer is pending.
     */
    public static void setNextAlarmIfNeeded(HailoDriverApplication app) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Driver driver = app.getCache().getDriver();
        long nextExpiryMillis = Long.MAX_VALUE;
        if (driver != null) {
            for (HmsMessage hms : driver.getPendingHMSes().values()) {
                nextExpiryMillis = Math.min(nextExpiryMillis, getLocalExpiryMillis(app, hms));
            }
        }

        if (nextExpiryMillis == Long.MAX_VALUE) {
            alarmManager.cancel(getPendingIntent(app));
        } else {
            Log.d(TAG, "Next pending offer expires at " + nextExpiryMillis);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextExpiryMillis, getPendingIntent(app));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
        Driver driver = app.getCache().getDriver();
        if (driver == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // A copy, because removing an offer changes the pending list and sets the next alarm.
        for (HmsMessage hms : new ArrayList<HmsMessage>(driver.getPendingHMSes().values())) {
            if (getLocalExpiryMillis(app, hms) <= now) {
                Log.i(TAG, "Pending offer " + hms.getOrderId() + " expired");
                // Removed first, so the processor does not take it for a duplicate.
                driver.removePendingHms(app, hms);
                HmsProcessor.processMessage(app, hms, true);
            }
        }
    }

    /**
     * The offer's expiry is in server milliseconds; the stored delta (local minus server, in
     * seconds) turns it into local time.
     */
    private static long getLocalExpiryMillis(HailoDriverApplication app, HmsMessage hms) {
        return hms.getExpiration() + TimeUnit.SECONDS.toMillis(app.getPreferences().getServerTimeDeltaSeconds());
    }

    /**
     * The same intent and request code every time, so setting the alarm replaces the earlier one
     * and cancel finds it.
     */
    private static PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AutoRejectJobReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
