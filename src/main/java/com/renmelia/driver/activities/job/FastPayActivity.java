/*
 * Collects a dialling code and phone number and asks a background task to send a link to that
 * number. The code field starts as the city's phone country code and opens
 * CountryCodeSelectorActivity with request code 1 when tapped; a valid result replaces it. The
 * send button is enabled only while the number is non-empty. Sending shows a working dialog and
 * starts FastPaySendLinkTask. The outcome comes back as a local broadcast on the FASTPAY_LINK
 * action, and the receiver closes the working dialog and shows a success or failure dialog.
 * Location updates are requested between onResume and onPause.
 */
package com.renmelia.driver.activities.job;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.CountryPhoneCode;
import com.renmelia.driver.services.blocking_tasks.FastPaySendLinkTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;

public class FastPayActivity extends BaseActivitySecure {

    private TextView countryCode;
    private EditText phoneNumber;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a result that arrives while the
     * activity is paused is still handled.
     */
    private BroadcastReceiver fastPayReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to -1. Only 0 counts as success, and any other value shows
            // the failure dialog.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);

            DialogUtils.removeWorkingDialog(FastPayActivity.this);

            if (errorCode == 0) {
                // Only the OK button gets a listener, which finishes this screen. The Edit button
                // is passed null.
                DialogUtils.showTwoButtonsDialog(
                        getSupportFragmentManager(),
                        getString(R.string.link_sent),
                        getString(R.string.sent_to_param,
                                countryCode.getText() + " " + phoneNumber.getText().toString()),
                        getString(R.string.button_ok),
                        getString(R.string.edit), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, null, null, false, false);
            } else {
                // On failure the screen stays open with the entered number still in place.
                DialogUtils.showOkDialog(
                        app,
                        getSupportFragmentManager(),
                        R.string.sorry,
                        R.string.we_couldnt_send_a_link_to_this_,
                        null, null, true);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastpay);
        setToolbarTitle(R.string.hailopay);
        countryCode = (TextView) findViewById(R.id.countryCode);
        countryCode.setText(I18nManager.getCity().getPhoneCountryCode());
        final View sendLink = findViewById(R.id.send_link);
        // Starts disabled because the number field is empty. The watcher below enables the button
        // for any non-empty text, with no format check.
        sendLink.setEnabled(false);
        phoneNumber = (EditText) findViewById(R.id.phone_number);
        phoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendLink.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.showWorkingDialog(FastPayActivity.this, R.string.sending_data);
                // The task receives the code and number as shown on screen, the driver id, the
                // last location known to the location client at click time, and the current time
                // in milliseconds.
                new FastPaySendLinkTask(app, BroadcastActions.FASTPAY_LINK,
                        countryCode.getText().toString(), phoneNumber.getText().toString(),
                        driver.getDriverId(), app.getHailoLocationClient().getLastLocation(),
                        System.currentTimeMillis()).execute();
            }
        });

        setListeners();

        // The receiver listens for the same action that is passed to the task above.
        localBroadcastManager.registerReceiver(fastPayReceiver, new IntentFilter(BroadcastActions.FASTPAY_LINK));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeUpdates in onPause, so updates run only while the screen is in the
        // foreground.
        LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(),
                locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationUtils.removeUpdates(getApplicationContext(), locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(fastPayReceiver);
    }

    private void setListeners() {
        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(new Intent(FastPayActivity.this, CountryCodeSelectorActivity.class), 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The code is replaced only for request 1 with RESULT_OK and a non-null country extra.
        // Pressing back in the selector leaves the current code unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    CountryPhoneCode item = data.getParcelableExtra("extra_result_selected_country");
                    if (item != null) {
                        countryCode.setText(item.getCountryCode());
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Initialised when the activity is constructed, so it is ready before onResume first uses it.
     */
    private HailoLocationListener locationListener = new HailoLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The location listener is just to ensure location updates started.
        }
    };

}
