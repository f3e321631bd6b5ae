/*
 * Hosts a debug screen that wires each control in its layout either to a developer tool or to a
 * stored preference. Most switches and toggles read their state from prefs before a listener is
 * attached, then write each change straight back. Four spinners store one of the strings in
 * BOOLEAN_OPTIONS, and getDebugBooleanListPosition maps a stored string back to a row. Buttons
 * open other debug activities, export the database file through ExportDatabaseFileTask, or build a
 * sample fast pay message via getFastPayHmsMessage and showFastPay. A location picked on the map
 * screen comes back through onActivityResult under request code 1 and is saved as the debug driver
 * location.
 */
package com.renmelia.driver.activities.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.job.FastPayNotificationActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.DBOpenHelper;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugActivity extends BaseActivity {

    private static final String TAG = DebugActivity.class.getSimpleName();

    /**
     * The rows every migration spinner shows are also the exact strings it stores: index 0, 1 and
     * 2 map to 'unset', 'false' and 'true' in both directions, so reordering the array changes
     * which row a stored value selects.
     */
    private static final String[] BOOLEAN_OPTIONS = { "unset", "false", "true" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        setToolbarTitle("Debug");

        // Export the Hailo database
        View button = findViewById(R.id.debug_export_db);
        // A new task object is created on every click, so repeated taps start separate exports.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ExportDatabaseFileTask().execute();
            }
        });

        // Debug Maps Activity
        button = findViewById(R.id.debug_set_location);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 is the only one onActivityResult handles; the map screen's result
                // carries the chosen latitude and longitude as extras.
                startActivityForResult(new Intent(getApplicationContext(), DebugMapActivity.class), 1);
            }
        });

        // Throw exception
        button = findViewById(R.id.debug_crash);
        button.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("all")
            public void onClick(View v) {
                String crashS = null;
                // charAt on the null reference throws NullPointerException, which nothing in this
                // handler catches, so the click crashes the app; the SuppressWarnings annotation
                // above silences the compiler warning about it.
                crashS.charAt(2);
            }
        });

        // debug Points
        button = findViewById(R.id.debug_points);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(getApplicationContext(), DebugPointsActivity.class));
            }
        });

        // debug endpoints
        button = findViewById(R.id.debug_endpoints);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(getApplicationContext(), DebugEndpointsActivity.class));
            }
        });

        // debug city configuration
        button = findViewById(R.id.debug_city_config);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(getApplicationContext(), DebugCityConfigActivity.class));
            }
        });

        // debug gallery
        button = findViewById(R.id.debug_gallery);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                startActivity(new Intent(getApplicationContext(), DebugGalleryActivity.class));
            }
        });

        // Google Geocoding Limit
        final ToggleButton buttonGoogleGeocodingOverLimit = (ToggleButton) findViewById(R.id.debug_google_geocoding_limit);
        // The saved state is loaded before the listener is attached, so this setChecked does not
        // write the same value back to prefs; every switch below follows the same order.
        buttonGoogleGeocodingOverLimit.setChecked(prefs.isDebugGoogleGeocoderOverLimit());
        buttonGoogleGeocodingOverLimit.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                prefs.setDebugGoogleGeocoderOverLimit(isChecked);
            };
        });

        // send log files
        button = findViewById(R.id.debug_send_log_files);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending uses the fully qualified MiscUtils from com.renmelia.utils, while the
                // header comes from the imported driver MiscUtils; the authority is read from a
                // string resource and the fixed 'driver' string is passed alongside it.
                com.renmelia.utils.MiscUtils.sendLogsOnEmail(DebugActivity.this, app.getString(R.string.debug_fp_authority), "driver", MiscUtils
                        .getFeedbackHeader(app, false));
            }
        });

        // Tracking Enabled
        final Switch buttonTrackingEnabled = (Switch) findViewById(R.id.debug_tracking_enabled);
        buttonTrackingEnabled.setChecked(prefs.isTrackingEnabled());
        buttonTrackingEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setTrackingEnabled(isChecked);
            }
        });

        // Job offer sound playing
        final Switch buttonJobOfferSound = (Switch) findViewById(R.id.debug_job_offer_sound);
        buttonJobOfferSound.setChecked(prefs.isJobOfferSound());
        buttonJobOfferSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setJobOfferSound(isChecked);
            }
        });

        // Priority driver
        final Switch buttonPriorityDriver = (Switch) findViewById(R.id.debug_priority_driver);
        buttonPriorityDriver.setChecked(prefs.isEnablePriorityDriver());
        buttonPriorityDriver.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setEnablePriorityDriver(isChecked);
            }
        });

        // Fake priority data
        final Switch buttonFakePriorityData = (Switch) findViewById(R.id.debug_fake_priority_data);
        buttonFakePriorityData.setChecked(prefs.isFakePriorityData());
        buttonFakePriorityData.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setFakePriorityData(isChecked);
            }
        });

        // Enable 'soon to clear'
        final Switch buttonEnableSoonToClear = (Switch) findViewById(R.id.debug_enable_soon_to_clear);
        buttonEnableSoonToClear.setChecked(prefs.isEnableSoonToClear());
        buttonEnableSoonToClear.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setEnableSoonToClear(isChecked);
            }
        });

        // Enable random pre-bookings
        final Switch buttonEnableRandomPrebooks = (Switch) findViewById(R.id.debug_enable_random_prebooks);
        buttonEnableRandomPrebooks.setChecked(prefs.isDebugGenerateRandomPrebooks());
        buttonEnableRandomPrebooks.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setDebugGenerateRandomPrebooks(isChecked);
            }
        });

        // Change Application Version
        final EditText appVersionText = (EditText) findViewById(R.id.debug_appversion_text);
        // The field is filled before the watcher is attached, so this initial setText is not saved
        // back as an override.
        appVersionText.setText(prefs.getApplicationVersion(app));
        appVersionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit saves the whole current text, including an empty string when the
                // field is emptied.
                prefs.setApplicationVersion(s.toString());
            }
        });

        button = findViewById(R.id.debug_appversion_clear);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.clearApplicationVersion();
                // The watcher is already attached here, so this setText fires afterTextChanged and
                // saves the version shown back into prefs. The override is cleared again after it.
                appVersionText.setText(prefs.getApplicationVersion(app));
                prefs.clearApplicationVersion();
            }
        });

        // Fast Pay Buttons
        button = findViewById(R.id.debug_fastpay_success);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFastPay(true);
            }
        });

        button = findViewById(R.id.debug_fastpay_error);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFastPay(false);
            }
        });

        // Enable Statistics
        final Switch buttonStats = (Switch) findViewById(R.id.debug_statistics);
        buttonStats.setChecked(prefs.isDebugStatsEnabled());
        buttonStats.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setDebugStatsEnabled(isChecked);
            }
        });

        // Fake countries for FastPay
        final Switch fastPayFakeCountries = (Switch) findViewById(R.id.debug_enable_fake_fastpay_countries);
        fastPayFakeCountries.setChecked(prefs.isDebugFastPayFakeCountriesEnabled());
        fastPayFakeCountries.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After the flag is saved, the cached city configuration string is parsed again
                // together with its stored hash, so the city object is rebuilt while the new flag
                // value is in place.
                prefs.setDebugFastPayFakeCountriesEnabled(isChecked);

                String cityConfigStr = prefs.getCityConfiguration();

                try {
                    // A null or empty cached string is only logged, and nothing is re-parsed.
                    if (cityConfigStr != null && cityConfigStr.length() > 0) {
                        I18nManager.getCity().populate(cityConfigStr, prefs.getCityConfigurationHash());
                    } else {
                        Log.w(TAG, "No city configuration");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Invalid city config " + cityConfigStr, e);
                    // If populate throws on invalid JSON, the stored configuration is replaced
                    // with an empty string, so the next toggle takes the warning branch above.
                    prefs.setCityConfiguration("");
                }
            };
        });

        // Enable Debug Property In Mixpanel
        final Switch buttonEnableDebugPropertyForMixpanel = (Switch) findViewById(R.id.debug_enable_debug_in_mixpanel);
        buttonEnableDebugPropertyForMixpanel.setChecked(prefs.isDebugEnableMixpanel());
        buttonEnableDebugPropertyForMixpanel.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setDebugEnableMixpanel(isChecked);
            }
        });

        // Priority HUD debug activity
        button = findViewById(R.id.debug_priority_huds);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent debugIntent = new Intent(DebugActivity.this, DebugPriorityHuds.class);
                startActivity(debugIntent);
            }
        });

        // Alert Dialog debug activity
        button = findViewById(R.id.debug_alert_dialogs);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent debugIntent = new Intent(DebugActivity.this, DebugAlertDialogs.class);
                startActivity(debugIntent);
            }
        });

        // Debug driver migrated status
        final Spinner debugMigrated = (Spinner) findViewById(R.id.debug_pref_migrated);
        debugMigrated.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                BOOLEAN_OPTIONS));
        // The listener is set before setSelection below, so restoring the stored row may be
        // reported through onItemSelected, which writes the same string back.
        debugMigrated.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // position indexes BOOLEAN_OPTIONS directly, so picking row 2 stores the string
                // 'true', not a boolean.
                prefs.setDebugDriverMigrated(BOOLEAN_OPTIONS[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // no-op
            }
        });
        // A stored value that matches none of the three strings, null included, gives -1 from
        // getDebugBooleanListPosition.
        debugMigrated.setSelection(getDebugBooleanListPosition(prefs.getDebugDriverMigrated()));

        // Debug driver can be migrated status
        final Spinner canBeMigrated = (Spinner) findViewById(R.id.debug_pref_can_be_migrated);
        canBeMigrated.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                BOOLEAN_OPTIONS));
        canBeMigrated.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                prefs.setDebugDriverCanBeMigrated(BOOLEAN_OPTIONS[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // no-op
            }
        });
        canBeMigrated.setSelection(getDebugBooleanListPosition(prefs.getDebugDriverCanBeMigrated()));

        // Debug hard migration status
        final Spinner hardMigration = (Spinner) findViewById(R.id.debug_pref_hard_migration);
        hardMigration.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                BOOLEAN_OPTIONS));
        hardMigration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                prefs.setDebugHardMigration(BOOLEAN_OPTIONS[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // no-op
            }
        });
        hardMigration.setSelection(getDebugBooleanListPosition(prefs.getDebugHardMigration()));

        // Debug migration terminations
        final Spinner debugMigrationTerminated = (Spinner) findViewById(R.id.debug_migration_terminated);
        debugMigrationTerminated.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                BOOLEAN_OPTIONS));
        debugMigrationTerminated.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                prefs.setDebugMigrationTerminated(BOOLEAN_OPTIONS[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // no-op
            }
        });
        debugMigrationTerminated.setSelection(getDebugBooleanListPosition(prefs.getDebugMigrationTerminated()));


        // Debug Sync Intents
        final Switch buttonSyncIntents = (Switch) findViewById(R.id.debug_sync_intents);
        buttonSyncIntents.setChecked(prefs.isDebugSyncIntents());
        buttonSyncIntents.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
                prefs.setDebugSyncIntents(isChecked);
            }
        });

        // Runs once every control is wired, handing the root layout's background drawable to the
        // driver MiscUtils helper.
        MiscUtils.fixRepeatingBackgroundDrawable(findViewById(R.id.main_layout)
                .getBackground());
    }

    /**
     * get the array position of the specified option value.
     * @param value one of {@link #BOOLEAN_OPTIONS}
     * @return the index position of the passed in value, or -1 if it is not a possible option.
     */
    private int getDebugBooleanListPosition(final String value) {
        int position = -1;
        // Scans the three options in a line; equals is called on the array element, so a null
        // value simply matches nothing. Example: 'false' returns 1, 'yes' returns -1.
        for(int i = 0; i < BOOLEAN_OPTIONS.length; i++) {
            if (BOOLEAN_OPTIONS[i].equals(value)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Wraps the sample message in FastPayNotificationActivity's launch intent; success decides
     * whether the success or the error case is shown.
     */
    private void showFastPay(boolean success) {
        HmsMessage hmsMessage = getFastPayHmsMessage(success);
        Intent intent = FastPayNotificationActivity.getLaunchIntent(DebugActivity.this, hmsMessage);
        startActivity(intent);
    }

    /**
     * Assembles a JSON object with a customer name, a fare of 14.56 and the success flag,
     * serialises it, and passes the string to HmsMessage.createFastPayHms; message stays null if a
     * JSONException is raised first.
     */
    private HmsMessage getFastPayHmsMessage(boolean success) {
        JSONObject root = new JSONObject();

        HmsMessage message = null;
        try {
            root.put("fastpay_customer_name", "Jamie");
            root.put("fastpay_fare", 14.56);
            root.put("fastpay_success", success);

            message = HmsMessage.createFastPayHms(root.toString());
        } catch (JSONException jsonEx) {
        }

        return message;
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case (1): {
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras default to NaN, so if either coordinate is absent the debug
                    // location is set to null instead of a LatLng.
                    final double lat = data.getDoubleExtra("extra_driver_lat",
                            Double.NaN);
                    final double lon = data.getDoubleExtra("extra_driver_lon",
                            Double.NaN);
                    app.getPreferences().setDebugDriverLocation(
                            !Double.isNaN(lat) && !Double.isNaN(lon) ? new LatLng(lat, lon)
                                    : null);
                    // Runs after the new location is saved, so the provider update happens with
                    // the stored value already in place.
                    app.updateFakeLocationProvider();
                }
            }
        }
    }

    /**
     * Copies the app's database file into a directory on external storage and reports the outcome
     * in a toast. doInBackground returns the export directory path on success and null on failure,
     * and onPostExecute branches on that null.
     */
    private class ExportDatabaseFileTask extends HailoAsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(getApplicationContext(), "Starting DB export", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(Void... args) {
            // Names the worker thread for logs and thread dumps, with this task's class appended.
            Thread.currentThread().setName(
                    "FriendsActivity@ExportDatabaseFileTask"
                            + String.valueOf(getClass()));

            String packageName = DebugActivity.this.getApplicationInfo().packageName;

            // The source is the file path DBOpenHelper reports for this app.
            File dbFile = new File(DBOpenHelper.getDatabaseFileName(app));

            // The directory sits at the external storage root and is named after the package name
            // plus a fixed suffix.
            File exportDir = new File(Environment.getExternalStorageDirectory(), packageName
                    + ".hailodriver_h2");

            // The directory path, not the path of the copied file, is what the success toast
            // shows.
            String exportedFileName = exportDir.getAbsolutePath();

            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }

            // The copy keeps the database file's own name inside the export directory;
            // createNewFile leaves an existing file in place, and FileOutputStream then overwrites
            // it.
            File file = new File(exportDir, dbFile.getName());
            try {
                file.createNewFile();
                copyFile(dbFile, file);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // Setting the result to null makes onPostExecute show 'Export failed'.
                exportedFileName = null;
            }
            return exportedFileName;
        }

        @Override
        protected void onPostExecute(String success) {
            if (success != null) {
                Toast.makeText(getApplicationContext(), "Export successful! " + success, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(getApplicationContext(), "Export failed", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Copies src to dst in one transferTo call that starts at position 0 and covers the
         * input's full size. Both channels are closed in finally, so they are still released when
         * the copy throws, and the IOException then reaches doInBackground's catch.
         */
        void copyFile(File src, File dst) throws IOException {
            FileChannel inChannel = null;
            FileChannel outChannel = null;

            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }
}
