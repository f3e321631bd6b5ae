/*
 * Collects a three-character SMS code and runs one of two chains of background tasks, each
 * reporting back through a local broadcast that one of this activity's receivers handles. In
 * phone-only mode the code is verified, the returned API token is stored, the driver profile is
 * fetched, and the activity finishes with the verify response and the non-empty profile values as
 * its result. Otherwise the code is added to the registration fields, a new driver is created and
 * then logged in with the phone and password, and the registration time is written onto the cached
 * driver. A resend button asks for a new code, and the verify response and registration time are
 * kept in saved state when the activity is recreated.
 */
package com.renmelia.driver.activities.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.configuration.ProfileData;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.DriverProfileItem;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.persistence.responses.NewDriverResponse;
import com.renmelia.driver.persistence.responses.VerifySmsResponse;
import com.renmelia.driver.services.blocking_tasks.GetDriverProfileBlockingTask;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.driver.services.blocking_tasks.NewDriverTask;
import com.renmelia.driver.services.blocking_tasks.PhoneRegisterTask;
import com.renmelia.driver.services.blocking_tasks.VerifySmsCodeTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Allows the user to enter an SMS code, which is sent to his phone to make
 * sure that it's the same one.
 * Start this activity to verify the user's phone.
 * Start this activity to register a driver.
 */
public class SmsVerificationActivity extends BaseActivity {

    // String to identify this broadcast when requesting the code to be resent.
    private static final String REQUEST_SMS_UNIQUE_BROADCAST = BroadcastActions.REQUEST_SMS + UUID.randomUUID().toString();

    /**
     * Taken from the "phone" entry of the launch key list; onCreate finishes the activity if it is
     * missing.
     */
    private String phone;
    /**
     * Taken from the "password" entry; it is required only when not in phone-only mode, because
     * login() sends it after registration.
     */
    private String password;
    /**
     * Holds every launch key/value pair, later joined by the "code" entry, and is sent whole to
     * NewDriverTask.
     */
    private HashMap<String, String> fields = new HashMap<String, String>();
    private EditText codeText;
    private InputMethodManager inputMethodManager;
    /**
     * Chooses the path taken once three characters are typed: verifySms when true, createNewDriver
     * when false (the default).
     */
    private boolean verifyPhoneOnly;
    /**
     * Kept between the verify broadcast and the profile broadcast so both can go into the result
     * intent; saved across recreation.
     */
    private VerifySmsResponse verifySmsResponse;
    /**
     * Zero means no registration has started; createNewDriver sets it to the current epoch
     * milliseconds, and loginReceiver tests it to tell a post-registration login apart.
     */
    private long registrationDate;

    // keys to save/restore data
    private static final String KEY_VERIFY_RESPONSE = "key_verify_response";
    private static final String KEY_REGISTRATION_DATE = "key_registration_date";

    /**
     * Last step of the registration chain; an error code of 0 completes sign-in, and any other
     * value, including -1 when the extra is absent, shows an error dialog.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received broadcast:" + intent.getAction());
            DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            switch (errorCode) {
                case 0:
                    // Only the registration path sets this field, so a login after registration
                    // stamps the cached driver with the moment the create request was sent.
                    if (registrationDate > 0) {
                        // we are registering a new driver
                        app.getCache().getDriver().setRegistrationDate(registrationDate);
                    }

                    onSuccessfulLogin(app, phone);
                    break;
                default:
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
                    break;
            }
        }
    };

    /**
     * Handles the create-driver result; success, or error code 1372, moves on to login() with the
     * same phone and password.
     */
    private BroadcastReceiver newDriverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
            NewDriverResponse response = intent.getParcelableExtra("broadcast_object_key");
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            // If the driver was created, or error code 1372 was returned -> log in.
            if (response != null && errorCode == 0 || errorCode == 1372) {
                login();
            } else {
                // Clearing the field lets the user type a fresh code; the watcher fires again only
                // when the length reaches three.
                codeText.setText("");
                if (response != null && response.getErrorMessages() != null && !response.getErrorMessages().isEmpty()) {
                    // The first server message is looked up as a string resource, and when the
                    // lookup returns -1 the raw message text is shown instead.
                    int stringId = ResourceCache.getStringId(response.getErrorMessages().get(0));
                    if (stringId != -1) {
                        DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, stringId, null, null, true);
                    } else {
                        DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, response.getErrorMessages().get(0), null, null, true);
                    }
                } else {
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null,
                            true);
                }
            }
        }
    };

    /**
     * Receives only resend results, because PhoneRegisterTask broadcasts on this class's
     * UUID-suffixed action; the UUID is made once per class load, since the constant is static.
     */
    private BroadcastReceiver requestCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            if (errorCode == 0) {
                DialogUtils.showHud(getSupportFragmentManager(), null, R.string.sms, R.string.resent, R.drawable.ic_dialog_resendsms);
            } else {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
            }
        }
    };
    
    /**
     * Handles the code check in phone-only mode; on success the working dialog stays up while the
     * profile is fetched, and profileReceiver removes it.
     */
    private BroadcastReceiver smsValidationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
           
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            if (errorCode == 0) {
                verifySmsResponse = intent.getParcelableExtra("broadcast_object_key");
                // The token is stored only when a response object came with the success code, but
                // the profile request is sent either way, using the driver id from the launch
                // intent.
                if (verifySmsResponse != null) {
                	prefs.setApiToken(verifySmsResponse.getApiToken());
                }
                
                // get profile data
                new GetDriverProfileBlockingTask(app, BroadcastActions.DRIVER_PROFILE, getIntent().getStringExtra("extra_driver_id")).execute();
               
            } else if (errorCode == -1) {
            	DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
                // connectivity problem  
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.verification_failure_header, R.string.error_sms_code_connectivity_problem, new View.OnClickListener() {
                	@Override
                	public void onClick(View v) {
                		codeText.setText("");
                		codeText.requestFocus();
                	}
                }, null, true);
            } else {
            	DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
                // validation error
                codeText.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_slight));
                // Every other non-zero code is treated as a wrong code: the field shakes, and the
                // dialog's button clears it and refocuses it for another try.
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.verification_failure_header, R.string.error_invalid_sms_code, new View.OnClickListener() {
					@Override
                	public void onClick(View v) {
                		codeText.setText("");
                		codeText.requestFocus();
                	}
                }, null, false);
            }
        }
    };
    
    /**
     * Final step of the phone-only path, which turns the fetched profile into the activity result.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            DialogUtils.removeWorkingDialog(SmsVerificationActivity.this);
            if (errorCode == 0) {
                GetDriverProfileResponse profileResponse = intent.getParcelableExtra("broadcast_object_key");
                
                // An empty Driver serves only as a holder that ProfileUtils.updateProfile fills
                // from the response, so that its registration state and profile items can be read.
                Driver driver = new Driver(null, null, null, null);
                ProfileUtils.updateProfile(profileResponse, driver, app, false);

                // The already-registered dialog appears only when the caller asked for this check
                // and the state is exactly "completed"; its button closes the activity without
                // setting a result.
                if (getIntent().getBooleanExtra("extra_verify_driver_registered", false) && "completed".equals(driver.getRegistrationState())) {
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.already_registered, R.string.already_registered_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        	finish();
                        }
                    }, null, false);
                } else {

                    Map<String, DriverProfileItem> profileItems = driver.getProfileItems();
                    Map<String, String> keyValueItems = new HashMap<String, String>();
                    // Only entries with a non-null, non-empty value are copied; for example items
                    // {name:"A", city:""} give {name:"A"}.
                    for (String profileKey : profileItems.keySet()) {
                        String value = profileItems.get(profileKey).getValue();
                        if (value != null && !value.isEmpty()) {
                            keyValueItems.put(profileKey, value);
                        }
                    }

                    // The caller receives both the verify response kept from smsValidationReceiver
                    // and the filtered profile values.
                    SmsVerificationActivity.this.setResult(RESULT_OK, new Intent()
                            .putExtra("extra_key_result_verify_response", verifySmsResponse)
                            .putExtra("extra_key_result_driver_profile", new ProfileData(keyValueItems)));
                    finish();
                }
                
            } else {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
            }            
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_verify);

        // Restores the two values that later broadcasts depend on, so a rotation between sending a
        // request and receiving its reply does not lose them.
        if (savedInstanceState != null) {
        	verifySmsResponse =  savedInstanceState.getParcelable(KEY_VERIFY_RESPONSE);
        	registrationDate = savedInstanceState.getLong(KEY_REGISTRATION_DATE, 0);
        }
        
        verifyPhoneOnly = getIntent().getBooleanExtra("extra_verify_phone_only", false);

        ArrayList<String> keys = getIntent().getStringArrayListExtra("extra_key_keys_list");
        ArrayList<String> values = getIntent().getStringArrayListExtra("extra_key_values_list");
        // The keys and values are paired by index, so the lists must be non-empty and the same
        // length; for example 2 keys with 3 values finishes the activity at once.
        if (keys == null || values == null || keys.size() == 0 || keys.size() != values.size()) {
            Log.e(TAG, "Received unexpected parameters. Got keys:" + keys + " values:" + values);
            finish();
        } else {
            // Later duplicates overwrite earlier ones in fields, and in phone or password as well.
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                String value = values.get(i);

                fields.put(key, value);

                if ("phone".equals(key)) {
                    phone = value;
                }
                if ("password".equals(key)) {
                    password = value;
                }
            }

            // Reads as phone == null || (!verifyPhoneOnly && password == null): the phone-only
            // mode needs just the phone.
            if (phone == null || !verifyPhoneOnly && password == null) {
                Log.e(TAG, "Got phone:" + phone + " password is null:" + (password == null));
                finish();
            } else {
                codeText = (EditText) findViewById(R.id.code);
                codeText.setHint(R.string.sms_hint);
                codeText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Fires each time an edit leaves exactly three characters, so typing a
                        // fourth does not resend, but deleting back to three does.
                        if (s.length() == 3) {
                        	if (verifyPhoneOnly) {
                        		verifySms(s.toString());
                        	} else {
                        		// createNewDriver reads the code from codeText itself rather than
                        		// from the Editable passed in.
                        		createNewDriver();
                        	}
                        }
                    }
                });

                findViewById(R.id.resend).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResendClicked(phone);
                    }
                });
                // The receivers are registered only after every launch check passes, so an
                // activity that finished early never handles broadcasts.
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                localBroadcastManager.registerReceiver(loginReceiver, new IntentFilter(BroadcastActions.LOGIN));
                localBroadcastManager.registerReceiver(newDriverReceiver, new IntentFilter(BroadcastActions.DRIVER_CREATED));
                localBroadcastManager.registerReceiver(requestCodeReceiver, new IntentFilter(REQUEST_SMS_UNIQUE_BROADCAST));
                localBroadcastManager.registerReceiver(smsValidationReceiver, new IntentFilter(BroadcastActions.VERIFY_SMS));
                localBroadcastManager.registerReceiver(profileReceiver, new IntentFilter(BroadcastActions.DRIVER_PROFILE));
            }
        }
    }
    
    private void verifySms(String code) {
        DialogUtils.showWorkingDialog(this, R.string.verifying_sms_code);
        // The result comes back on VERIFY_SMS to smsValidationReceiver; the working dialog stays
        // up until that receiver or profileReceiver removes it.
        new VerifySmsCodeTask(app, BroadcastActions.VERIFY_SMS, phone, code).execute();
    }

    protected void onResendClicked(String phone) {
        DialogUtils.showWorkingDialog(this, R.string.request_code);
        // City and driver id come from the launch intent, and they may be null if the caller did
        // not provide them.
        new PhoneRegisterTask(app, REQUEST_SMS_UNIQUE_BROADCAST, phone, getIntent().getStringExtra("extra_key_city"), getIntent().getStringExtra("extra_driver_id")).execute();
    }

    private void login() {
        DialogUtils.showWorkingDialog(this, R.string.login);
        // With no last known location, latitude, longitude and accuracy are all sent as null
        // rather than as zeros.
        Location location = app.getHailoLocationClient().getLastLocation();
        new LoginTask(app, true, BroadcastActions.LOGIN, getIntent().getStringExtra("extra_key_city"), phone, password, prefs.getDeviceId(),
                location != null ? String.valueOf(location.getLatitude()) : null, location != null ? String.valueOf(location.getLongitude()) : null, location != null ? String.valueOf(location.getAccuracy()) : null).execute();
    }

    private void createNewDriver() {
        // add the entered code to the registration fields
        fields.put("code", codeText.getText().toString());

        DialogUtils.showWorkingDialog(this, R.string.registering);
        new NewDriverTask(app, BroadcastActions.DRIVER_CREATED, fields, getIntent().getStringExtra("extra_key_city"), prefs.getDeviceId()).execute();
        // The timestamp is taken right after the create request is sent, before any reply, and
        // loginReceiver later copies it onto the cached driver.
        registrationDate = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // not set up when onCreate finished early on bad parameters
        if (inputMethodManager != null && codeText != null) {
            // Hides the keyboard that was opened for the code field when the activity stops being
            // visible.
            inputMethodManager.hideSoftInputFromWindow(codeText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // All five receivers are removed before the base class tears down, so no late task
        // broadcast reaches a destroyed activity.
        localBroadcastManager.unregisterReceiver(loginReceiver);
        localBroadcastManager.unregisterReceiver(newDriverReceiver);
        localBroadcastManager.unregisterReceiver(requestCodeReceiver);
        localBroadcastManager.unregisterReceiver(smsValidationReceiver);
        localBroadcastManager.unregisterReceiver(profileReceiver);
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Pairs with the restore in onCreate; registrationDate stays at 0 when no registration was
        // started.
        savedState.putParcelable(KEY_VERIFY_RESPONSE, verifySmsResponse);
        savedState.putLong(KEY_REGISTRATION_DATE, registrationDate);
    }
}
