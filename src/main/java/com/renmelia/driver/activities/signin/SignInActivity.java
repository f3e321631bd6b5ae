/*
 * Runs the driver sign-in screen. It collects a phone number and password, starts a LoginTask with
 * the last known location, and handles the result in loginReceiver. On success it saves the result
 * and starts GetExperimentsTask. Only when the GET_EXPERIMENTS broadcast arrives does
 * experimentsReceiver remove the working dialog and finish the login. Both receivers live from
 * onCreate to onDestroy, and a hidden spinner with optional endpoint fields writes the release
 * type and endpoints into prefs.
 */
package com.renmelia.driver.activities.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.ErrorDialogUpgradeActivity;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.experiments.GetExperimentsBroadcastReceiver;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.LoginResponse;
import com.renmelia.driver.services.blocking_tasks.GetExperimentsTask;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.ui.ClearableEditText;
import com.renmelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseActivity {

    /**
     * Spinner positions index this array, so order matters: the item-selected listener treats
     * indexes 4, 5, 6 and 7 specially, and most other positions are stored directly as the release
     * type.
     */
    private static final String RELEASE_TYPES[] = {
            "dev",
            "staging",
            "prod",
            "tst",
            "other",
            "sb_test",
            "h4b",
            "sie"
    };

    private EditText phonenumberEdit;
    private EditText passwordEdit;
    private View loginButton;
    private ClearableEditText apiEndpointText;
    private ClearableEditText hmsEndpointText;
    private TextView apiEndpointLabel;
    private TextView hmsEndpointLabel;
    private Spinner buildTypeSpinner;
    /**
     * Kept so that onResume can check whether the last login attempt is still running.
     */
    private LoginTask loginTask;

    /**
     * Registered with LocationUtils in onResume and removed in onPause.
     */
    private HailoLocationListener locationListener = new HailoLocationListener.DummyHailoLocationListener();

    /**
     * Adds a slot for the login response, so the result of the LOGIN broadcast is still held when
     * the experiments broadcast arrives later.
     */
    private abstract class LoginGetExperimentsBroadcastReceiver
            extends GetExperimentsBroadcastReceiver {
        /**
         * Null until a successful LOGIN broadcast is handled; onResume reads it to tell a
         * finished-but-failed attempt from a successful one that is still fetching experiments.
         */
        protected LoginResponse loginResponse;

        public void setLoginResponse(LoginResponse loginResponse) {
            this.loginResponse = loginResponse;
        }
    }

    /**
     * Second half of the success path: the working dialog shown in loginPressed stays up until
     * experiments have been fetched.
     */
    private LoginGetExperimentsBroadcastReceiver experimentsReceiver = new LoginGetExperimentsBroadcastReceiver() {
        @Override
        protected void getExperimentsComplete() {
            DialogUtils.removeWorkingDialog(SignInActivity.this);
            onSuccessfulLogin();
        }
    };

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received broadcast:" + intent.getAction());

            // A missing extra gives -1, which matches neither 0 nor a special code, so it ends in
            // the generic error dialog.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            if (errorCode == 0) { // No errors, successful login.
                SignInActivity.this.setResult(RESULT_OK);
                DriverUtils.processLoginSuccessful(app, intent);

                LoginResponse response = intent
                        .getParcelableExtra("broadcast_object_key");
                // The response is stored before the experiments task starts, so onResume already
                // sees a non-null loginResponse while that task runs.
                experimentsReceiver.setLoginResponse(response);
                (new GetExperimentsTask(app, BroadcastActions.GET_EXPERIMENTS, cache.getDriver()
                        .getDriverId(), MiscUtils.getVersion(app))).execute();

                // Sync if the driver is migrated and on shift
                Driver driver = cache.getDriver();
                // The sync intent is sent only when all three conditions hold; a null cached
                // driver skips it.
                if(driver != null && driver.isMigrated(app) && driver.isOnShift()) {
                    MyTaxiUtils.sendSyncIntent(app);
                }

            } else {
                // On failure no experiments step follows, so the dialog is removed here straight
                // away.
                DialogUtils.removeWorkingDialog(SignInActivity.this);

                // If put throws, the exception is swallowed and the event is still sent with an
                // empty object.
                JSONObject data = new JSONObject();
                try {
                    data.put("Code", errorCode);
                } catch (JSONException e) {
                }

                MixPanelUtils.sendEvent(app, "Existing User Login Fail", data);

                // Code 5011 marks the cache as needing an update, hides the keyboard and opens the
                // upgrade screen using the forced-upgrade data from the response extra.
                if (errorCode == 5011) {
                    cache.setNeedsUpdate(true);
                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phonenumberEdit.getWindowToken(), 0);

                    LoginResponse response = intent
                            .getParcelableExtra("broadcast_object_key");

                    app.startActivity(ErrorDialogUpgradeActivity.getForcedUpgradeIntent(app,
                            response.getForcedUpgradeResponse()));
                } else if (errorCode == 201) {
                    // Code 201 shows no dialog; it only refills the stored username and moves the
                    // focus again.
                    setupUsernameField();
                } else {
                    // Any other code, including -1, is shown through the resource that ErrorCodes
                    // maps it to.
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(),
                            R.string.error,
                            ErrorCodes.getErrorDescriptionResource(errorCode),
                            null, null, false);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);

        setToolbarTitle(R.string.log_in_to_hailo);

        // The same extra is checked again in onOptionsItemSelected, so the toolbar home tap is
        // also swallowed.
        if (getIntent().getBooleanExtra("extra_disable_back_actionbar", false)) {
            disableActionbarBack();
        }

        loginButton = (View) findViewById(R.id.login);
        // Starts disabled; the text watchers enable it once both fields hold text.
        loginButton.setEnabled(false);
        phonenumberEdit = (EditText) findViewById(R.id.phonenumber);
        passwordEdit = (EditText) findViewById(R.id.password);

        apiEndpointLabel = (TextView) findViewById(R.id.apiendpoint_label);
        hmsEndpointLabel = (TextView) findViewById(R.id.hmsendpoint_label);

        apiEndpointText = (ClearableEditText) findViewById(R.id.apiendpoint);
        hmsEndpointText = (ClearableEditText) findViewById(R.id.hmsendpoint);

        buildTypeSpinner = (Spinner) findViewById(R.id.build_type_spinner);

        // The fields are filled from prefs even while invisible, so choosing "other" shows the
        // stored endpoints at once.
        hideUrlInputs();
        apiEndpointText.setText(prefs.getDebugApiEndpoint());
        hmsEndpointText.setText(prefs.getDebugHmsEndpoint());
        setupUsernameField();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_white, RELEASE_TYPES);
        buildTypeSpinner.setAdapter(adapter);
        // The whole build-type row is removed from layout, yet the spinner still holds a selection
        // that loginPressed reads.
        findViewById(R.id.build_type_container).setVisibility(View.GONE);

        // The stored release type doubles as a spinner index; after "other" was chosen the stored
        // value is 1, so the spinner reopens on "staging".
        buildTypeSpinner.setSelection(prefs.getReleaseType());

        ((TextView) findViewById(R.id.version_line)).setText(getString(R.string.hailo_version_param,  MiscUtils.getVersionForDisplaying(app, prefs.getReleaseType())));
        
        createListeners();

        // Registered here and removed only in onDestroy, not onPause, so results that arrive while
        // another activity is on top are still handled.
        localBroadcastManager.registerReceiver(loginReceiver, new IntentFilter(BroadcastActions.LOGIN));
        localBroadcastManager.registerReceiver(experimentsReceiver, new IntentFilter(BroadcastActions.GET_EXPERIMENTS));
    }

    private void showUrlInputs() {
        urlVisibility(View.VISIBLE);
    }

    private void hideUrlInputs() {
        urlVisibility(View.INVISIBLE);
    }

    /**
     * INVISIBLE keeps the space the four views take up, so the layout does not shift when they are
     * toggled.
     */
    private void urlVisibility(int value) {
        apiEndpointText.setVisibility(value);
        apiEndpointLabel.setVisibility(value);
        hmsEndpointText.setVisibility(value);
        hmsEndpointLabel.setVisibility(value);
    }

    /**
     * A null stored username leaves the field unchanged; an empty one sets empty text and focuses
     * the phone field instead of the password.
     */
    private void setupUsernameField() {
        if (prefs.getDriverLastLoginUsername() != null) {
            phonenumberEdit.setText(prefs.getDriverLastLoginUsername());

            //If the username is set, we use focus the password box, otherwise we focus on username
            if (prefs.getDriverLastLoginUsername().length() > 0) {
                passwordEdit.requestFocus();
            } else {
                phonenumberEdit.requestFocus();
            }
        }
    }

    private void createListeners() {

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){
                MixPanelUtils.sendEvent(app, "Existing User Forgot Password", null);

                Intent intent = new Intent(SignInActivity.this,
                        ForgotPasswordEnterMobileActivity.class);
                startActivity(intent);
            }
        });

        addTextChangeListener(phonenumberEdit);
        addTextChangeListener(passwordEdit);

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loginPressed();
            }
        });

        buildTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Index 7 writes nothing, because onActivityResult has already stored release type
                // 1 and both endpoints before selecting it.
                if (position == 7) {
                    return; // SIE version
                }
                // "other" shows the endpoint fields and stores release type 1; the endpoints
                // themselves are saved from the fields in loginPressed. For example, selecting
                // index 2 hides the fields and stores 2.
                final boolean useDebugEndpoints = position == 4;
                if (useDebugEndpoints) {
                    showUrlInputs();
                    prefs.setReleaseType(1);
                } else {
                    hideUrlInputs();
                    prefs.setReleaseType(position);
                    // Indexes 5 and 6 also overwrite the debug HMS endpoint; the API endpoint is
                    // left as it was.
                    if (position == 5) {
                        prefs.setDebugHmsEndpoint("https://hms-test.example");
                    } else if (position == 6) {
                        prefs.setDebugHmsEndpoint("https://hms-h4b.example");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.sie_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, SelectSIEActivity.class);
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.terms_and_conds).setOnClickListener(new View.OnClickListener() {
               public void onClick (View v) {
                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_and_conditions_generic_url))));
               }
        });

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
               public void onClick (View v) {
                   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_generic_url))));
               }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code goes to the superclass; a non-OK result for code 1 leaves prefs
        // unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Store the selected endpoints
                prefs.setReleaseType(1);
                prefs.setDebugApiEndpoint(data.getStringExtra("secure_api_endpoint"));
                prefs.setDebugHmsEndpoint(data.getStringExtra("hms_endpoint"));
                // Selecting index 7 shows the spinner as "sie", while its listener returns early,
                // so the values just stored are not overwritten.
                buildTypeSpinner.setSelection(7);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addTextChangeListener(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            // The same watcher is attached to both fields and checks both lengths, so clearing
            // either field disables the button.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only enable the login button if there is text
                loginButton.setEnabled(phonenumberEdit.length() > 0 && passwordEdit.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // remove the dialog if login task failed between onPause and onResume.
        if (loginTask != null && loginTask.getStatus() != HailoAsyncTask.Status.RUNNING
                && experimentsReceiver.loginResponse == null) {
            // A non-null loginResponse means the success path ran and experimentsReceiver will
            // remove the dialog, so it is left in place.
            DialogUtils.removeWorkingDialog(SignInActivity.this);
        }

        // Updates are requested only while the activity is resumed and are removed in onPause.
        LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(), locationListener);

        Driver driver = cache.getDriver();
        // With a cached driver and a non-empty API token the screen is skipped: HomeActivity
        // starts and this activity finishes.
        if (driver != null && !TextUtils.isEmpty(prefs.getApiToken())) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop requesting location updates
        LocationUtils.removeUpdates(getApplicationContext(), locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(loginReceiver);
        localBroadcastManager.unregisterReceiver(experimentsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the home tap, so the superclass never handles navigation when
        // back is disabled.
        if (item.getItemId() == android.R.id.home &&
               getIntent().getBooleanExtra("extra_disable_back_actionbar", false)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The login button has been pressed, verify the text and if correct, try and log on.
     */
    private void loginPressed() {
        // The endpoints are saved before validation, so they persist even when an empty password
        // stops the login.
        final boolean useDebugEndpoints = buildTypeSpinner.getSelectedItemPosition() == 4;
        if (useDebugEndpoints) {
            prefs.setDebugApiEndpoint(apiEndpointText.getText().toString());
            prefs.setDebugHmsEndpoint(hmsEndpointText.getText().toString());
        }
        // verifyText returns a string resource id on failure, or -1 when the input passes.
        int error = verifyText();
        if (error > -1) {
            DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry, error, null,
                    null, false);
        } else {
            Location loc = app.getHailoLocationClient().getLastLocation();
            // Without a last location no task is started, and the dialog asks for GPS instead.
            if (loc == null) {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                        R.string.unable_to_detect_city_switch_gps, null, null, true);
            } else {
                // Set the working status
                DialogUtils.showWorkingDialog(SignInActivity.this, R.string.login_in_process);
                // Coordinates and accuracy are sent as strings, and the outcome comes back as a
                // LOGIN broadcast to loginReceiver.
                loginTask = new LoginTask(app,
                        true,
                        BroadcastActions.LOGIN,
                        null,
                        phonenumberEdit.getText().toString(),
                        passwordEdit.getText().toString(),
                        prefs.getDeviceId(),
                        String.valueOf(loc.getLatitude()),
                        String.valueOf(loc.getLongitude()),
                        String.valueOf(loc.getAccuracy()));
                loginTask.execute();
            }
        }
    }

    /**
     * Verifiy that all the field types are correct.
     *
     * @return -1 if correct, else integer referring to a string resource id explaining why it is
     * wrong
     */
    private int verifyText() {
        // Only the password is checked here; an empty phone number is already prevented by the
        // disabled button.
        if (passwordEdit.length() < 1)
            return R.string.error_empty_password;

        return -1;
    }

    /**
     * Passes the phone field's current text as the username to the two-argument overload, which is
     * not defined in this class.
     */
    private void onSuccessfulLogin() {
        onSuccessfulLogin(app, phonenumberEdit.getText().toString());
    }
}
