package com.renmelia.driver.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.MapsInitializer;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.utils.Log;

/**
 * This activity is displayed when the launcher icon is pressed. It is simply responsible for
 * deciding whether to redirect to {@link HomeActivity}, {@link SignInActivity} or
 * {@link TourActivity}.
 */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch the time if the city has a config
    	if (I18nManager.getCity().hasCityConfig()) {
            new GetTimeTask(app, null).execute();
    	}
        
        // startApp is reached only through this check, either directly or after its error dialog
        // returns a result.
        tryInitMaps();
    }

    private void startApp() {
        // Home needs both a token and a loaded driver. With either one missing, the user goes to
        // sign-in or the tour.
        if (prefs.getApiToken() != null && driver != null) {
            // If you are already logged in and a driver is already loaded.
            // Start the app and do a quick sync.
            app.syncPreBookedAcceptedJobs();
            app.startServices(false);
            // Forwards the launch URI, for example one passed on from
            // PushNotificationDialogActivity.
            fireIntent(new Intent(getApplicationContext(), HomeActivity.class).setData(getIntent()
                    .getData()));
        } else if (prefs.isSkipTour()) {
            Log.i(TAG, "Starting SignInActivity for null token " + (prefs.getApiToken() == null)
                    + " and null driver " + (driver == null));
            // skip the tour activity
            fireIntent(new Intent(getApplicationContext(), SignInActivity.class)
                    .putExtra("extra_disable_back_actionbar", true));
        } else {
            // If not logged in, launch the tour that will guide user to sign in.
            fireIntent(new Intent(getApplicationContext(), TourActivity.class));
        }

        // This still runs after fireIntent, because finish() does not end this method.
        if (MyTaxiUtils.isMyTaxiInstalled(app) && prefs.getApiToken() == null) {
            MyTaxiUtils.sendCheck(app);
        }
    }

    private void tryInitMaps() {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (result == ConnectionResult.SUCCESS) {
            // init maps
            try {
                // A failure here is only logged, and the app starts anyway.
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "Error initializing the google maps");
            }
            startApp();
        } else {
            Log.w(TAG, "isGooglePlayServicesAvailable() = " + result);
            // Request code 1 leads to onActivityResult, which continues to startApp whatever the
            // result. Cancelling the dialog closes the app.
            Dialog dialogGooglePlayServicesError = GooglePlayServicesUtil.getErrorDialog(result,
                    this, 1, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            Log.w(TAG, "dialog canceled, user aborted, closing app...");
                            finish();
                        }
                    });
            dialogGooglePlayServicesError.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code is ignored: startApp runs even if the problem was not resolved.
            case 1:
                startApp();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies every extra onto the next screen and finishes, so the launcher does not stay in the
     * back stack.
     */
    private void fireIntent(Intent intent) {
        // If a bundle of parameters was passed on this Intent, pass it along!
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }

        startActivity(intent);
        finish();
    }

}
