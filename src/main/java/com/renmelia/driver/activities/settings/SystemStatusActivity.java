/*
 * Shows three status rows with coloured icons: jobs, API connection and location. The jobs row is
 * computed once from city config and preferences. The API row starts yellow and is updated when a
 * SYSTEM_PING broadcast reaches pingReceiver, after initViews schedules a ping task. The location
 * row starts yellow and is settled by the first location update or, after 15 seconds, by a timeout
 * message. onCreate calls initViews before requesting location updates because the listener uses
 * the views and handler it creates, and onDestroy releases the listener, the pending timeout and
 * the receiver.
 */
package com.renmelia.driver.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.factory.SystemPingTask;
import com.renmelia.location.HailoLocationListener;

/**
 * Shows the status of jobs, API connection and location.
 */
public class SystemStatusActivity extends BaseActivitySecure {
    private TextView locationStatusName;
    private TextView locationStatusValue;
    private TextView apiConnectionStatusName;
    private TextView apiConnectionStatusValue;
    /**
     * Carries a single delayed message with what 0 that marks location missing; a location update
     * cancels the timeout by removing that message.
     */
    private Handler locationTimeoutHandler;
    private HailoLocationListener locationListener = new HailoLocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Process the location and demote timeout responsibility.
            locationTimeoutHandler.removeMessages(0);

            // Process the accuracy.
            float accuracy = Float.NaN;
            // A null location keeps NaN, which maps to the red icon and the not accurate text.
            if (location != null) {
                // Get the accuracy.
                accuracy = location.getAccuracy();
            }

            // In meters
            int iconResourceId = Float.isNaN(accuracy) ? R.drawable.icon_led_red : ((accuracy > 10) ? R.drawable.icon_led_yellow : R.drawable.icon_led_green);

            // Accuracy is in meters with 10 as the limit: 12.5 gives yellow and not accurate, 10.0
            // gives green and accurate, and NaN gives red.
            locationStatusName.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);
            locationStatusValue.setText(Float.isNaN(accuracy) || (accuracy > 10) ? R.string.not_accurate : R.string.accurate);
            // Removing the listener after the first update makes this a one-shot check; an update
            // that arrives after the timeout still replaces the missing state.
            app.getHailoLocationClient().removeLocationUpdates(locationListener);
        }
    };

    private BroadcastReceiver pingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.SYSTEM_PING.equals(intent.getAction())) {
                // A missing error extra reads as -1, so only an explicit 0 shows connected with a
                // green icon.
                final int error = intent.getIntExtra("broadcast_error_key", -1);
                apiConnectionStatusValue.setText((error == 0) ? R.string.connected : R.string.not_connected);
                apiConnectionStatusName.setCompoundDrawablesWithIntrinsicBounds(
                        (error == 0) ? R.drawable.icon_led_green : R.drawable.icon_led_red, 0, 0, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_status);
        setToolbarTitle(R.string.system_status);
        initViews();
        setListeners();
        app.getHailoLocationClient().requestLocationUpdates(1000, locationListener);
        app.getLocalBroadcastManager().registerReceiver(pingReceiver, new IntentFilter(BroadcastActions.SYSTEM_PING));
    }

    private void initViews() {
        ViewGroup hailoJobsStatus = (ViewGroup) findViewById(R.id.status_jobs);
        ViewGroup apiConnectionStatus = (ViewGroup) findViewById(R.id.status_api_connection);
        ViewGroup locationStatus = (ViewGroup) findViewById(R.id.status_location);

        // The three rows share one layout, each with a top name line and a bottom value line; the
        // jobs views stay local because they are never updated later.
        TextView jobsStatusName = (TextView) hailoJobsStatus.findViewById(R.id.status_top_line);
        TextView jobsStatusValue = (TextView) hailoJobsStatus.findViewById(R.id.status_bottom_line);
        apiConnectionStatusName = (TextView) apiConnectionStatus.findViewById(R.id.status_top_line);
        apiConnectionStatusValue = (TextView) apiConnectionStatus.findViewById(R.id.status_bottom_line);
        locationStatusName = (TextView) locationStatus.findViewById(R.id.status_top_line);
        locationStatusValue = (TextView) locationStatus.findViewById(R.id.status_bottom_line);

        /* Jobs status. */
        boolean jobStatus = I18nManager.getCity().isHailoJobsEnabled()
                && TextUtils.isEmpty(prefs.getAutoRejectOffersReason())
                && prefs.isHmsConnected();
        // jobStatus is green only when the city has jobs enabled, no auto-reject reason is stored
        // and prefs.isHmsConnected() is true; any one failing turns the row red.
        jobsStatusName.setText(R.string.hailo_jobs);
        jobsStatusName.setCompoundDrawablesWithIntrinsicBounds(jobStatus ? R.drawable.icon_led_green : R.drawable.icon_led_red, 0, 0, 0);
        jobsStatusValue.setText(jobStatus ? R.string.accepting_no_dots : R.string.not_accepting);

        /* API connection status. */
        apiConnectionStatusName.setText(R.string.api_connection);
        apiConnectionStatusName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_led_yellow, 0, 0, 0);
        // Stays connecting until a SYSTEM_PING broadcast reaches pingReceiver.
        apiConnectionStatusValue.setText(R.string.connecting);
        // Initiate a ping.
        TransactionManagerService.scheduleNonBlockingTask(new SystemPingTask(app, I18nManager.getCity().getCityNameShort()), app, true);
        /* Location status. */
        locationStatusName.setText(R.string.location);
        locationStatusName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_led_yellow, 0, 0, 0);
        // Checking stays until the listener runs or the 15000 ms delayed message fires.
        locationStatusValue.setText(R.string.checking);
        // Prepare a timeout.
        locationTimeoutHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Runs only if no location update removed the message within 15 seconds.
                locationStatusName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_led_red, 0, 0, 0);
                locationStatusValue.setText(R.string.missing);
            }
        };
        // Start.
        locationTimeoutHandler.sendEmptyMessageDelayed(0, 15000L);
    }

    private void setListeners() {
        // The send logs button opens SendLogsActivity on top of this screen.
        findViewById(R.id.status_send_logs).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(SystemStatusActivity.this, SendLogsActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        app.getHailoLocationClient().removeLocationUpdates(locationListener);
        // Dropping the pending timeout stops the handler from touching views after the activity is
        // destroyed.
        locationTimeoutHandler.removeMessages(0);
        app.getLocalBroadcastManager().unregisterReceiver(pingReceiver);
        super.onDestroy();
    }
}
