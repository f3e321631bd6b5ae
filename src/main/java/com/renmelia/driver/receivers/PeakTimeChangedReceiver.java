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
import com.renmelia.driver.services.blocking_tasks.PriorityStatusTask;
import com.renmelia.driver.utils.AlarmUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;

/**
 * Fires when a peak period starts or ends. The screens that show peak state are told through
 * PEAK_TIME_CHANGED, the priority status of an on-shift driver is fetched again (its result is
 * broadcast as PRIORITY_INFO_CHANGED), and the peak alarms are set for the next change.
 */
public class PeakTimeChangedReceiver extends BroadcastReceiver {

    private static final String TAG = PeakTimeChangedReceiver.class.getSimpleName();

    /**
     * Sets the alarm for the next start or end of a peak period in the driver's priority
     * configuration, or cancels it when there is none.
     */
    public static void setNextAlarmIfNeeded(HailoDriverApplication app) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Driver driver = app.getCache().getDriver();
        PriorityDriversConfig config = driver != null ? driver.getPriorityDriversConfig() : null;
        long nextChangeSec = config != null ? config.getNextPeakTimeChangeSec(app) : -1;

        if (nextChangeSec < 0) {
            alarmManager.cancel(getPendingIntent(app));
        } else {
            // Peak times are in server seconds. The alarm comes a second after the change, when
            // isPeakTime (strict at both bounds) sees it.
            long alarmMillis = TimeUnit.SECONDS.toMillis(MiscUtils.convertServerToLocalTime(app, nextChangeSec) + 1);
            Log.d(TAG, "Next peak time change at " + alarmMillis);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmMillis, getPendingIntent(app));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
        app.getLocalBroadcastManager().sendBroadcast(new Intent(BroadcastActions.PEAK_TIME_CHANGED));

        Driver driver = app.getCache().getDriver();
        if (driver != null && driver.isOnShift()) {
            new PriorityStatusTask(app, BroadcastActions.PRIORITY_INFO_CHANGED).execute();
        }

        // Both alarms move on: the next change, and the reminder before the next peak.
        AlarmUtils.setNextAlarmIfNeeded(app);
    }

    private static PendingIntent getPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, PeakTimeChangedReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
