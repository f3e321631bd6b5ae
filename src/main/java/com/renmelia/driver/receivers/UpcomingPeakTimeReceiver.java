package com.renmelia.driver.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;

/**
 * Fires PriorityDriversConfig.ADVANCED_PEAK_TIME_DISPLAY_MS before the next peak period starts and
 * broadcasts UPCOMING_PEAK_TIME, on which the home screen shows the peak time reminder.
 */
public class UpcomingPeakTimeReceiver extends BroadcastReceiver {

    private static final String TAG = UpcomingPeakTimeReceiver.class.getSimpleName();

    /**
     * Sets the alarm for the reminder before the next peak, or cancels it when there is no next
     * peak or its reminder time has already come (the screens show the reminder by themselves
     * then). PeakTimeChangedReceiver sets it again once that peak starts.
     */
    public static void setNextAlarmIfNeeded(HailoDriverApplication app) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Driver driver = app.getCache().getDriver();
        PriorityDriversConfig config = driver != null ? driver.getPriorityDriversConfig() : null;
        long nextPeakSec = config != null ? config.getNextOnPeakTimeSec(app) : -1;
        // Peak times are in server seconds. The reminder comes a second into the hour before the
        // peak, when showPriorityIsComing (strict at the hour) sees it.
        long reminderMillis = TimeUnit.SECONDS.toMillis(MiscUtils.convertServerToLocalTime(app, nextPeakSec) + 1)
                - PriorityDriversConfig.ADVANCED_PEAK_TIME_DISPLAY_MS;

        if (nextPeakSec < 0 || reminderMillis <= System.currentTimeMillis()) {
            alarmManager.cancel(getPendingIntent(app));
        } else {
            Log.d(TAG, "Next peak time reminder at " + reminderMillis);
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminderMillis, getPendingIntent(app));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
        app.getLocalBroadcastManager().sendBroadcast(new Intent(BroadcastActions.UPCOMING_PEAK_TIME));
        setNextAlarmIfNeeded(app);
    }

    private static PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, UpcomingPeakTimeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
