package com.renmelia.driver.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.activities.shift.AutoOffShiftActivity;
import com.renmelia.driver.model.Driver;
import com.renmelia.utils.Log;

/**
 * Fires when the city's auto-off-shift time has passed since the services started (the alarm of
 * HailoDriverApplication.startServices). AutoOffShiftActivity then takes the driver off shift
 * unless a job is running, and tells the driver.
 */
public class GoOffShiftReceiver extends BroadcastReceiver {

    private static final String TAG = GoOffShiftReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
        Driver driver = app.getCache().getDriver();
        // The activity needs a cached driver, and a driver already off shift has nothing to do.
        if (driver != null && driver.isOnShift()) {
            Log.i(TAG, "Auto off shift time reached");
            app.startActivity(new Intent(app, AutoOffShiftActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
