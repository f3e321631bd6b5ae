/*
 * Adds login enforcement on top of BaseActivity. Whenever DriverUtils reports that the user should
 * be logged out, the driver is sent to login: at creation, on each resume, on an invalid-token
 * broadcast while resumed, and from logoutUserIfNeededOnClick. When a resume finds the user still
 * logged in, it also checks the registration state and launches any pending fast-pay message.
 */
package com.renmelia.driver.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.activities.job.FastPayNotificationActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.utils.DriverUtils;

public abstract class BaseActivitySecure extends BaseActivity {

    private BroadcastReceiver invalidApiTokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DriverUtils.shouldLogoutUser(app)) {
                DriverUtils.sendDriverToLogin(app, BaseActivitySecure.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app.getAudioManager();
        logoutUserIfNeeded();

    }

    private void logoutUserIfNeeded() {
        if (DriverUtils.shouldLogoutUser(app)) {
            DriverUtils.sendDriverToLogin(app, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DriverUtils.shouldLogoutUser(app)) {
            DriverUtils.sendDriverToLogin(app, this);
        } else {
            DriverUtils.checkRegistrationState(app, driver, this);
            // The invalid-token receiver is registered here and unregistered in onPause, so it
            // only listens while the screen is in front.
            app.getLocalBroadcastManager().registerReceiver(invalidApiTokenReceiver,
                    new IntentFilter(BroadcastActions.INVALID_API_TOKEN));
            showFastPayConfirmation();
        }
    }

    protected void showFastPayConfirmation() {
        if (driver != null) {
            HmsMessage fastPayHms = driver.getFastPayHms();
            if (fastPayHms != null) {
                startActivity(FastPayNotificationActivity.getLaunchIntent(app, fastPayHms));
                // Clears the stored message and saves the driver, so the same notification is not
                // launched again on the next resume.
                driver.setFastPayHmsJson("");
                driver.save(app);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        app.getLocalBroadcastManager().unregisterReceiver(invalidApiTokenReceiver);
    }

    protected View.OnClickListener logoutUserIfNeededOnClick() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutUserIfNeeded();
            }
        };
    }

    /**
     * Returns the current job the application knows about.
     */
    protected HailoJob getCurrentJob() {
        // Reads the cache afresh instead of the driver field, so it reflects changes made since
        // the last resume.
        Driver driver = app.getCache().getDriver();

        return driver == null ? null : driver.getCurrentJob();
    }
}
