/*
 * Fetches the on-shift flow configuration while a working dialog is shown, and hands the result to
 * a caller-supplied listener. goOnShift shows the dialog, registers a one-shot local broadcast
 * receiver for BroadcastActions.LOAD_ONSHIFT_CONFIG, then starts GetOnShiftFlowConfigTask with the
 * last known location. On the first matching broadcast the receiver removes itself and the dialog.
 * It then calls success or error depending on the error code the broadcast carries.
 */
package com.renmelia.driver.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.app.FragmentActivity;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.services.blocking_tasks.GetOnShiftFlowConfigTask;
import com.renmelia.location.HailoLocationClient;

public class GoOnShiftHelper {

    private static final String TAG = GoOnShiftHelper.class.getName();

    public static void goOnShift(final HailoDriverApplication app, final FragmentActivity activity,
                    final GoOnShiftHelperListener listener) {

        DialogUtils.showWorkingDialog(activity, R.string.loading_please_wait);

        HailoLocationClient hailoLocationClient = app.getHailoLocationClient();
        final Location lastLocation = hailoLocationClient.getLastLocation();

        // The receiver is registered before the task starts, so a result broadcast sent as soon as
        // the task finishes already has a listener.
        registerReceiver(app, activity, listener);

        // Latitude, longitude and accuracy are sent as strings; with no last known location all
        // three are passed as null.
        new GetOnShiftFlowConfigTask(app, BroadcastActions.LOAD_ONSHIFT_CONFIG,
                        lastLocation != null ? String.valueOf(lastLocation.getLatitude()) : null,
                        lastLocation != null ? String.valueOf(lastLocation.getLongitude()) : null,
                        lastLocation != null ? String.valueOf(lastLocation.getAccuracy()) : null,
                        I18nManager.getCity().getCityNameShort()).execute();
    }


    private static void registerReceiver(final HailoDriverApplication app,
                    final FragmentActivity activity, final GoOnShiftHelperListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first broadcast makes each receiver handle exactly one
                // result; later LOAD_ONSHIFT_CONFIG broadcasts no longer reach it.
                app.getLocalBroadcastManager().unregisterReceiver(this);
                DialogUtils.removeWorkingDialog(activity);
                // A broadcast without the error extra reads as -1 and ends in listener.error(-1);
                // only 0 counts as success.
                int errorCode =
                                intent.getIntExtra("broadcast_error_key",
                                                -1);
                if (errorCode == 0) {
                    ConfigurationResponse response =
                                    intent.getParcelableExtra("broadcast_object_key");
                    listener.success(response);
                } else {
                    listener.error(errorCode);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BroadcastActions.LOAD_ONSHIFT_CONFIG);
        app.getLocalBroadcastManager().registerReceiver(receiver, filter);
    }

    public interface GoOnShiftHelperListener {
        public void success(ConfigurationResponse response);

        public void error(int code);
    }

}
