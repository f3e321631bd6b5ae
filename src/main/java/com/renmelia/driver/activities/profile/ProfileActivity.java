/*
 * Shows the signed-in driver's profile and lets the driver edit it. The page has fixed rows (name,
 * phone, email, photos, bank details, licences, service types) plus rows built from the "custom"
 * section of a configuration that arrives in the launching intent. onCreate builds the rows once
 * and records each configuration-driven row in customFields. onStart, and every sub-screen that
 * returns RESULT_OK, then calls refreshUi to rewrite all values from the shared driver model.
 * Switch and dictionary rows save in place through startBackgroundProfileUpdate; other edits
 * happen in child activities started with request codes 1 to 4. Bank details first need a password
 * check: a LoginTask broadcasts its result to verifyPasswordReceiver. Logout works the same way
 * through LogoutTask and logoutReceiver, and both receivers live from onCreate to onDestroy.
 */
package com.renmelia.driver.activities.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.bank.EditBankDetailsActivity;
import com.renmelia.driver.activities.settings.ServiceTypesActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.DriverLicenseItem;
import com.renmelia.driver.model.DriverProfileItem;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.persistence.responses.ServiceTypesResponse;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.aux_tasks.GetImageTask;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.driver.services.blocking_tasks.LogoutTask;
import com.renmelia.driver.services.nonblocking_tasks.UpdateProfileValueTask;
import com.renmelia.driver.ui.dialogs.DialogFragmentListSingleSelection;
import com.renmelia.driver.ui.dialogs.DialogFragmentPasswordEntryOkCancelButton;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses driver, app, prefs, cache, localBroadcastManager and TAG, none of which are declared here,
 * so they come from BaseActivitySecure. The inherited driver model is the source of every value
 * shown on the page.
 */
public class ProfileActivity extends BaseActivitySecure {

    /**
     * Read once from the intent. Every later method dereferences it without a check, which holds
     * because onCreate finishes the activity when it is missing.
     */
    private ConfigurationResponse config;
    /**
     * May be null. It is replaced in onActivityResult when the service types screen returns
     * RESULT_OK, and it decides both whether the service rows are visible and the enabled count
     * they show.
     */
    private ServiceTypesResponse serviceTypesResponse;
    private TextView driverName;
    private TextView phoneNumber;
    private TextView emailAddress;
    /**
     * The two status views show badges set by updatePhotoStatusIcon; vehiclePhoto is also the
     * click target for editing the vehicle photo.
     */
    private ImageView driverStatusPhoto, vehiclePhoto, vehicleStatusPhoto;
    /**
     * Maps each configuration-driven field to the row view built for it, so refreshCustomFields
     * can rewrite that row in place according to the field's type. The licence row is stored under
     * a placeholder field whose only meaningful value is its type, "license_list".
     */
    private Map<ConfigurationField, View> customFields = new HashMap<>();
    private ImageView driverImage;
    /**
     * Wraps the vehicle photo and its badge. It is hidden entirely when the driver has no vehicle
     * photo value.
     */
    private View vehicleStatusLayout;

    /**
     * Builds the page structure once. Every value that depends on the driver model is written
     * again in onStart through refreshUi, so the screen is current each time it comes back to the
     * front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setToolbarTitle(R.string.profile);

        driverImage = (ImageView) findViewById(R.id.driver_image);

        // The configuration response is passed to the activity via the intent.
        config = getIntent().getParcelableExtra("extra_config");
        // Optional extra. When it is absent the service type rows stay hidden and
        // updateDynamicFields does nothing.
        serviceTypesResponse = getIntent().getParcelableExtra("extra_service_types");

        // Both receivers are registered before the config check. That way onDestroy, which
        // unregisters both unconditionally, always finds them registered, even when the activity
        // finishes straight away.
        localBroadcastManager.registerReceiver(verifyPasswordReceiver, new IntentFilter(BroadcastActions.LOGIN));
        localBroadcastManager.registerReceiver(logoutReceiver, new IntentFilter(BroadcastActions.LOGOUT));

        // If the configuration isn't passed (e.g. it failed to load) we have nothing to display and
        // need to bail.
        if (config == null) {
            Log.e(TAG, "Null profile config ");
            // Calling finish() inside onCreate sends the activity straight to onDestroy without
            // onStart, so refreshUi never runs against a null config.
            finish();
        } else {
            findViewById(R.id.going_home_divider).setVisibility(
                    I18nManager.getCity().isGoingHomeEnabled() ? View.VISIBLE : View.GONE);

            // The single licence row and the multiple-licences title appear only for dedicated
            // drivers.
            findViewById(R.id.profile_license).setVisibility(driver.isDedicated() ? View.VISIBLE : View.GONE);

            findViewById(R.id.multiple_licences_title).setVisibility(driver.isDedicated() ? View.VISIBLE : View.GONE);

            // The section appears only with two or more service types; one type leaves nothing to
            // choose between, and a null response also hides it.
            final boolean displayServiceTypes = serviceTypesResponse != null && serviceTypesResponse.getServiceTypes().size() > 1;
            findViewById(R.id.profile_service_title).setVisibility(displayServiceTypes ? View.VISIBLE : View.GONE);
            findViewById(R.id.profile_service).setVisibility(displayServiceTypes ? View.VISIBLE : View.GONE);

            // Show city selected at signup.
            ((TextView) findViewById(R.id.city_name)).setText(I18nManager.getCity().getCityName());

            // Show HailO version currently installed.
            ((TextView) findViewById(R.id.version_number)).setText(
                    getString(
                            R.string.hailo_version_param,
                            MiscUtils.getVersionForDisplaying(app, prefs.getReleaseType())
                    )
            );

            vehicleStatusLayout = findViewById(R.id.vehicle_status_layout);
            // Cache references to fields that might need updating.
            driverName = (TextView) findViewById(R.id.name_value);
            phoneNumber = (TextView) findViewById(R.id.phone_value);
            emailAddress = (TextView) findViewById(R.id.email);
            driverStatusPhoto = (ImageView) findViewById(R.id.driver_photo_status);
            vehiclePhoto = (ImageView) findViewById(R.id.vehicle_photo);
            vehicleStatusPhoto = (ImageView) findViewById(R.id.vehicle_photo_status);

            // Order matters here. Rows must exist and be registered in customFields before
            // listeners are attached and before checkDeepLinking may open a sub-screen. Warnings
            // and the service count are computed here once and again in refreshUi from onStart.
            addFieldsFromConfig();
            refreshWarnings();
            updateDynamicFields();
            setListeners();
            checkDeepLinking();
        }
    }

    /**
     * Shows how many of the service types are enabled.
     */
    private void updateDynamicFields() {
        // Counts enabled service types and passes the count and the total to the signup_step
        // string. For example, three types with two enabled gives the arguments 2 and 3.
        if (serviceTypesResponse != null) {
            final TextView textView = (TextView) findViewById(R.id.profile_service_count);
            final List<ServiceTypesResponse.ServiceTypeItem> servicesList = serviceTypesResponse.getServiceTypes();
            int active = 0;
            for (ServiceTypesResponse.ServiceTypeItem service : servicesList) {
                if (service.isEnabled()) {
                    active++;
                }
            }
            textView.setText(getString(R.string.signup_step, active, servicesList.size()));
        }
    }

    @Override
    protected void onStart() {
        // Runs on first display and whenever the driver returns from a child screen, so values
        // edited elsewhere, including those from screens started without a result code, reappear
        // here.
        super.onStart();
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A working dialog is removed on return to the foreground unless either task is still
        // running.
        if ((verifyPasswordTask == null || verifyPasswordTask.getStatus() != HailoAsyncTask.Status.RUNNING)
                && (logoutTask == null || logoutTask.getStatus() != HailoAsyncTask.Status.RUNNING)) {
            DialogUtils.removeWorkingDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The receivers are removed only here rather than in onStop. A login or logout result that
        // arrives while another screen is on top is therefore still handled and its working dialog
        // removed.
        localBroadcastManager.unregisterReceiver(logoutReceiver);
        localBroadcastManager.unregisterReceiver(verifyPasswordReceiver);

        super.onDestroy();
    }

    /**
     * Checks for deep linking. Opens the licenses or the bank details when the intent's data URI
     * has the authority "licenses" or "bankdetails".
     */
    private void checkDeepLinking() {
        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        if (uri != null) {
            // The data is cleared and the intent stored back, so a later getIntent() in this
            // instance no longer carries the link and it is acted on only once. Any other
            // authority is ignored.
            intent.setData(null);
            setIntent(intent);
            final String authority = uri.getAuthority();
            if ("licenses".equals(authority)) {
                editLicenses();
            } else if ("bankdetails".equals(authority)) {
                // Even from a link, bank details still pass through the password dialog before the
                // edit screen opens.
                editBankDetails();
            }
        }
    }

    /**
     * Handles the UI for fields that are dictated by the config response.
     */
    private void addFieldsFromConfig() {
        if (config != null) {
            // Cleared so the map holds only the rows built in this pass.
            customFields.clear();

            // The licence row goes into license_list_wrapper first; custom rows then go into
            // custom_wrapper.
            addLicenseFields();

            addCustomFields();
        }
    }

    /**
     * Specifically manages adding the "licenses" link in the list of fields. This is because it
     * isn't part of the config response directly but derives from the driver's license list.
     */
    private void addLicenseFields() {
        final ViewGroup licensesLayout = (ViewGroup) findViewById(R.id.license_list_wrapper);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Map<String, DriverLicenseItem> licenseList = driver.getLicenseList();
        // No row is built for a null or empty licence map. refreshCustomFields hides the wrapper
        // in that case too, and also when the driver's verification state is MISSING.
        if (licenseList != null && licenseList.size() > 0) {
            View customView = inflater.inflate(R.layout.list_item_simple_nav, null);
            licensesLayout.addView(customView);
            // The fourth constructor argument is the field type. It is the only value
            // refreshCustomFields reads from this placeholder, and it routes the row to
            // refreshLicenses.
            customFields.put(
                    new ConfigurationField(
                            "", "", "", "license_list", ""
                    ), customView
            );

            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editLicenses();
                }
            });

            // A layout inflated with a root view attaches itself, so this divider lands in
            // licensesLayout directly after the row.
            inflater.inflate(R.layout.divider_light_grey_subsection, licensesLayout);
        }
    }

    /**
     * Performs the work of adding fields from the configuration response to the page.
     */
    private void addCustomFields() {
        View customView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Add custom fields.
        ConfigurationSection customSection = config.getSection("custom");
        // Nothing is added when the section is missing or has no fields. Each field's type selects
        // one of three row layouts; a field of any other type leaves customView null and is
        // skipped.
        if (customSection != null && customSection.getFieldCount() > 0) {
            ViewGroup customLayout = (ViewGroup) findViewById(R.id.custom_wrapper);

            Map<String, ConfigurationField> fields = customSection.getFields();
            for (String serverKey : fields.keySet()) {
                ConfigurationField field = fields.get(serverKey);
                // Reset for each field so a field of an unknown type can't reuse the previous
                // field's view.
                customView = null;

                // Boolean switch field.
                if ("bool".equals(field.getType())) {
                    // Inflated without a parent; the row is attached to customLayout once, at the
                    // end of the loop.
                    customView = inflater.inflate(R.layout.list_item_tri_key_value_bool, null);

                    TextView switchTitle = (TextView) customView.findViewById(R.id.tri_key_value_title);
                    Switch switchValue = (Switch) customView.findViewById(R.id.tri_key_value_switch);

                    final Map<String, String> params = field.getParams();
                    switchTitle.setText(ResourceCache.getString(app, field.getTitle()));
                    String[] textKeys;
                    // Keys are taken in the map's iteration order. With exactly two params, the
                    // first key is the "on" value and label and the second is the "off" one. With
                    // any other count the switch keeps its default labels and reads the profile
                    // value with a null key.
                    textKeys = params.keySet().toArray(new String[params.keySet().size()]);
                    if (params.size() == 2) {
                        switchValue.setTextOn(ResourceCache.getString(app, params.get(textKeys[0])));
                        switchValue.setTextOff(ResourceCache.getString(app, params.get(textKeys[1])));
                    }
                    // setChecked runs before the listener is attached, so building the row never
                    // sends an update.
                    switchValue.setChecked(
                            driver.getBooleanProfileValue(field.getServerKey(),
                                    params.size() == 2 ? textKeys[0] : null
                            )
                    );
                    if (field.isReadOnly()) {
                        switchValue.setEnabled(false);
                    }

                    // This listener also fires when refreshBoolField calls setChecked with a
                    // different state, because CompoundButton notifies on programmatic changes. In
                    // that case it sends the model's value through startBackgroundProfileUpdate.
                    switchValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Recomputes the keys in the same iteration order as above, so checked
                            // sends the first key and unchecked sends the second. For example,
                            // params {A: labelA, B: labelB} shows labelA as the on text and sends
                            // A when switched on. Fields without exactly two params send nothing.
                            if (params.size() == 2) {
                                final String[] keys = params.keySet()
                                        .toArray(new String[params.keySet().size()]);
                                String valueToSend;
                                if (isChecked) {
                                    valueToSend = keys[0];
                                } else {
                                    valueToSend = keys[1];
                                }
                                final Map<String, String> updates = new HashMap<>(1);
                                updates.put(field.getServerKey(), valueToSend);
                                startBackgroundProfileUpdate(updates);
                            }
                        }
                    });
                }

                // Drop down style dictionary field.
                if ("dictionary".equals(field.getType())) {
                    // params maps each stored value to a title key that ResourceCache resolves to
                    // text. The row shows the title for the driver's current value, or the generic
                    // "select" text when that value has no entry or an empty one.
                    customView = inflater.inflate(R.layout.list_item_bi_key_value_simple_nav, null);

                    TextView dictTitle = (TextView) customView.findViewById(R.id.bi_key_value_key);
                    TextView dictValue = (TextView) customView.findViewById(R.id.bi_key_value_value);

                    final Map<String, String> params = field.getParams();
                    dictTitle.setText(ResourceCache.getString(app, field.getTitle()));
                    String currentProfileValue =
                            driver.getProfileItem(field.getServerKey()).getValue();
                    String displayValue = params.get(currentProfileValue);
                    dictValue.setText(
                            displayValue == null || displayValue.length() == 0 ? getString(
                                    R.string.select
                            ) : ResourceCache.getString(app, displayValue)
                    );
                    if (field.isReadOnly()) {
                        // Read-only rows get no click listener, so they only display the value.
                        customView.setClickable(false);
                    } else {
                        // Create the click behaviours for the dictionary type fields.
                        customView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Keys and their resolved labels are copied into parallel arrays
                                // with matching indexes. The dialog can then show the labels and
                                // hand back the key at the chosen index.
                                final Map<String, String> options = field.getParams();
                                final String[] keys = options.keySet().toArray(
                                        new String[options.keySet().size()]
                                );
                                final String[] values = new String[keys.length];

                                for (int i = 0; i < keys.length; i++) {
                                    values[i] = ResourceCache.getString(app, options.get(keys[i]));
                                }

                                DialogFragmentListSingleSelection listDialog =
                                        new DialogFragmentListSingleSelection();

                                // Pass the key/value pairs to the dialog to display them.
                                Bundle b = new Bundle();
                                b.putStringArray("extra_values_array", values);
                                b.putStringArray("extra_keys_array", keys);
                                b.putString("extra_title", ResourceCache.getString(app, field.getTitle()));
                                listDialog.setArguments(b);
                                listDialog.show(
                                        getSupportFragmentManager(), "dictionary_dialog"
                                );
                                // The chosen key's label is shown at once, and the key is saved
                                // through startBackgroundProfileUpdate, which also updates the
                                // local driver model.
                                listDialog.setListener(new DialogFragmentListSingleSelection.ListSelectionListener() {
                                    @Override
                                    public void onItemSelected(String key) {
                                        dictValue.setText(
                                                ResourceCache.getString(app, params.get(key))
                                        );

                                        final Map<String, String> updates = new HashMap<>();
                                        updates.put(field.getServerKey(), key);
                                        startBackgroundProfileUpdate(updates);
                                    }
                                });
                            }
                        });
                    }
                }

                // Editable text field.
                if ("editable_text".equals(field.getType())) {
                    // The row shows the stored profile value. Editing happens in
                    // ProfileEditTextFieldActivity, which receives the field itself and so knows
                    // its server key and type. It is started without a result code, so the new
                    // value appears through refreshUi in onStart.
                    customView = inflater.inflate(R.layout.list_item_bi_key_value_editable, null);

                    TextView editTitle = (TextView) customView.findViewById(R.id.bi_key_value_editable_key);
                    final TextView editValue =
                            (TextView) customView.findViewById(R.id.bi_key_value_editable_value);

                    editTitle.setText(ResourceCache.getString(app, field.getTitle()));
                    editValue.setText(driver.getProfileItem(field.getServerKey()).getValue());

                    if (field.isReadOnly()) {
                        customView.setClickable(false);
                    } else {
                        // Create the click behaviours for the editable text fields.
                        customView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        getApplicationContext(),
                                        ProfileEditTextFieldActivity.class
                                );
                                intent.putExtra(
                                        "extra_activity_title_key",
                                        ResourceCache.getString(app, field.getTitle())
                                );
                                // The current value comes from the row's text, which
                                // refreshTextField keeps in step with the driver model.
                                intent.putExtra(
                                        "extra_current_value_key",
                                        editValue.getText().toString()
                                );
                                // Tell the activity which field to edit.
                                intent.putExtra("extra_configuration_field", field);
                                startActivity(intent);
                            }
                        });
                    }
                }

                /**
                 * If the custom view isn't null we know the information we are displaying is driver
                 * specific and can have it's value overwritten.
                 */
                if (customView != null) {
                    // Each kept row is attached, registered for refreshes, and followed by a
                    // divider that inflates straight into customLayout.
                    customLayout.addView(customView);
                    customFields.put(field, customView);
                    inflater.inflate(R.layout.divider_light_grey_subsection, customLayout);
                }
            }
        }
    }

    /**
     * Launches the configurable behaviour for editing drivers licenses.
     */
    private void editLicenses() {
        // Passes the whole configuration so the licence list screen can build its own fields.
        // Changes made there show up through onStart, since no result code is used.
        Intent intent = new Intent(this, ProfileLicenseListActivity.class);
        intent.putExtra("extra_configuration", config);
        startActivity(intent);
    }

    /**
     * Queues the server update as a non-blocking task, then writes the same values into the local
     * driver model and saves it at once. refreshUi therefore shows the new values without waiting
     * for the server, and the local copy changes regardless of the task's outcome.
     */
    private void startBackgroundProfileUpdate(Map<String, String> profileFields) {
        TransactionManagerService.scheduleNonBlockingTask(
                new UpdateProfileValueTask(
                        app,
                        driver.getDriverId(),
                        profileFields,
                        I18nManager.getCity().getCityNameShort()
                ), app
        );

        for (String key : profileFields.keySet()) {
            String value = profileFields.get(key);
            driver.setProfileDetail(key, value);
        }
        driver.save(app);
    }

    /**
     * Displays any warnings that may be appropriate for specific driver details. This includes
     * missing emails and bank details.
     */
    private void refreshWarnings() {
        // The two flags run over every bank detail field. allFieldsNonEmpty drops on any empty
        // value and hides the warning only if every field is filled; allFieldsEmpty drops on any
        // filled value. With two fields and one filled, the warning shows and the label is
        // untouched; with both empty, the warning shows and the label reads "not provided".
        boolean allFieldsNonEmpty = true;
        boolean allFieldsEmpty = true;
        DriverProfileItem emailProfileItem = driver.getProfileItem("email");
        // Expects the email profile item to exist with a non-null value. The status icon next to
        // the email appears only once an email is set; otherwise the warning icon shows instead.
        boolean emailAdded = emailProfileItem.getValue().length() > 0;
        // Show warning for missing email address.
        findViewById(R.id.email_warning_icon).setVisibility(emailAdded ? View.GONE : View.VISIBLE);
        TextView emailTextView = (TextView) findViewById(R.id.email);
        emailTextView.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, emailAdded ? emailProfileItem.getStatusIconResourceId() : 0, 0
        );

        // Show a warning if any of the bank details fields is missing.
        ConfigurationSection bankDetails = config.getSection("bank_details");
        View warning = findViewById(R.id.bank_details_warning_icon);

        if (bankDetails != null && bankDetails.getFieldCount() > 0) {
            Map<String, ConfigurationField> fields = bankDetails.getFields();
            for (String serverKey : fields.keySet()) {
                String currentValue = driver.getProfileItem(serverKey).getValue();
                // Null and empty values are both treated as missing.
                if (currentValue == null || currentValue.length() == 0) {
                    allFieldsNonEmpty = false;
                } else if (currentValue.length() > 0) {
                    allFieldsEmpty = false;
                }
            }
            // None of the fields have valid data.
            if (allFieldsEmpty) {
                ((TextView) findViewById(R.id.bank_details_value)).setText(R.string.not_provided);
            }
            // refreshUi calls this after refreshBankDetails, so "not provided" replaces the masked
            // value whenever every field is empty.
            warning.setVisibility(allFieldsNonEmpty ? View.GONE : View.VISIBLE);
        } else {
            // There is no bank details config.
            warning.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites every displayed value from the driver model. Bank details must come before
     * warnings, because refreshWarnings may overwrite the bank details label.
     */
    private void refreshUi() {
        refreshAlwaysOnFields();
        refreshCustomFields();
        refreshBankDetails();
        refreshWarnings();
        updateDynamicFields();
    }

    /**
     * Sends each registered row to its refresher according to its field type. Rows of other types
     * are never registered, so every entry matches exactly one branch.
     */
    private void refreshCustomFields() {
        // Tell the custom fields to refresh themselves.
        for (ConfigurationField field : customFields.keySet()) {
            if ("editable_text".equals(field.getType())) {
                refreshTextField(field, customFields.get(field));
            }
            if ("license_list".equals(field.getType())) {
                refreshLicenses(customFields.get(field));
            }
            if ("bool".equals(field.getType())) {
                refreshBoolField(field, customFields.get(field));
            }
            if ("dictionary".equals(field.getType())) {
                refreshDictionaryField(field, customFields.get(field));
            }
        }

        // Visibility is decided on every refresh, so a licence wrapper built in onCreate can still
        // be hidden later if the licences disappear or verification becomes MISSING.
        Map<String, DriverLicenseItem> multipleLicensesList = driver.getLicenseList();
        // Only show the licenses when the driver isn't missing verification and has licenses.
        findViewById(R.id.license_list_wrapper).setVisibility(
                "MISSING".equals(driver.getVerificationState())
                        || multipleLicensesList == null
                        || multipleLicensesList.size() <= 0 ? View.GONE : View.VISIBLE
        );
    }

    /**
     * Only the first field in the section's iteration order is displayed. Its
     * "displayed_in_profile_mask" tag gives how many trailing characters stay visible. Without the
     * tag the label shows a fixed row of asterisks, and a tag that doesn't parse falls back to 4.
     */
    private void refreshBankDetails() {
        ConfigurationSection bankDetails = config.getSection("bank_details");
        if (bankDetails != null && bankDetails.getFieldCount() > 0) {
            // Only the first bank details field is shown, masked if the config asks for it.
            Map<String, ConfigurationField> fields = bankDetails.getFields();
            Iterator<String> iterator = fields.keySet().iterator();
            if (iterator.hasNext()) {
                String serverKey = iterator.next();
                ConfigurationField field = fields.get(serverKey);
                String mask = field.getTags().get("displayed_in_profile_mask");
                if (mask != null && mask.length() > 0) {
                    int maskInt = 4;
                    try {
                        maskInt = Integer.parseInt(mask);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Unable to convert bank details mask " + mask);
                    }

                    String currentValue = driver.getProfileItem(serverKey).getValue();
                    String newValue;

                    // Formats a zero padded to the hidden length, then turns every zero into "*".
                    // For "12345678" with mask 4, "%04d" gives "0000", which becomes "****", and
                    // the last four characters "5678" are appended to give "****5678". Values no
                    // longer than the mask are shown unmasked.
                    if (currentValue.length() > maskInt) {
                        newValue =
                                String.format(
                                    "%0" + (currentValue.length() - maskInt) + "d", 0
                                ).replace("0", "*")
                                        + currentValue.substring(
                                        currentValue.length() - maskInt
                                );
                    } else {
                        newValue = currentValue;
                    }

                    ((TextView) findViewById(R.id.bank_details_value)).setText(newValue);
                } else {
                    ((TextView) findViewById(R.id.bank_details_value)).setText("*********");
                }
            }
        } else {
            // The configuration doesn't have the bank details section.
            findViewById(R.id.profile_bank_details).setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites both the title and the value, matching what addCustomFields set when the row was
     * built.
     */
    private void refreshTextField(ConfigurationField field, View view) {
        ((TextView) view.findViewById(R.id.bi_key_value_editable_key)).setText(ResourceCache.getString(app, field.getTitle()));
        ((TextView) view.findViewById(R.id.bi_key_value_editable_value)).setText(
                driver.getProfileItem(field.getServerKey()).getValue());
    }

    /**
     * Uses the same first-key rule as the switch built in addCustomFields, so the stored value is
     * interpreted the same way. A change of state here triggers that switch's listener.
     */
    private void refreshBoolField(ConfigurationField field, View view) {
        Switch sw = (Switch) view.findViewById(R.id.tri_key_value_switch);
        String[] textKeys = field.getParams().keySet().toArray(new String[field.getParams().size()]);
        sw.setChecked(driver.getBooleanProfileValue(field.getServerKey(), textKeys.length == 2 ? textKeys[0] : null));
    }

    /**
     * Updates the label only when the current value has a non-empty entry in params; otherwise the
     * previous text stays.
     */
    private void refreshDictionaryField(ConfigurationField field, View view) {
        final TextView value = (TextView) view.findViewById(R.id.bi_key_value_value);
        String currentProfileValue = driver.getProfileItem(field.getServerKey()).getValue();
        String stringId = field.getParams().get(currentProfileValue);
        if (stringId != null && stringId.length() != 0) {
            value.setText(ResourceCache.getString(app, stringId));
        }
    }

    /**
     * Expects a non-null licence map, since the licence row exists only when the map was non-empty
     * at build time. The priority is rejected or expired, then pending, then no badge.
     */
    private void refreshLicenses(View layoutView) {
        boolean haveRejected = false;
        boolean haveExpired = false;
        boolean havePending = false;

        Map<String, DriverLicenseItem> licenseList = driver.getLicenseList();

        // Loop through the licenses checking for rejected or expired items.
        for (String licenseId : licenseList.keySet()) {
            // The loop breaks on the first rejected or expired licence but continues past pending
            // ones, so [PENDING, REJECTED] and [REJECTED, PENDING] both end with the rejected
            // badge.
            String licenseState = licenseList.get(licenseId).getVerificationState();
            // We stop immediately at rejected or expired as these are the most important warning states.
            if ("REJECTED".equals(licenseState)) {
                haveRejected = true;
                break;
            } else if ("EXPIRED".equals(licenseState)) {
                haveExpired = true;
                break;
            } else if ("PENDING".equals(licenseState)) {
                havePending = true;
            }
        }

        TextView licenseDescripton =
                (TextView) layoutView.findViewById(R.id.bi_key_value_bottom_text);

        if (haveRejected || haveExpired) {
            licenseDescripton.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.badge_account_rejected, 0
            );
        } else if (havePending) {
            licenseDescripton.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.badge_account_pending, 0
            );
        } else {
            licenseDescripton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Writes the name, phone and email rows and starts image loads for both photos each time the
     * page refreshes. An empty email shows the "not provided" text.
     */
    private void refreshAlwaysOnFields() {
        driverName.setText(driver.getProfileItem("prefname").getValue());
        phoneNumber.setText(driver.getPhoneNumber());
        String email = driver.getEmail();
        emailAddress.setText(email != null && email.length() > 0 ? email : getString(R.string.not_provided));

        updatePhotoStatusIcon(driverStatusPhoto, driver.getDriverPhotoStatus());

        // Updates the driver image.
        if (driver.getDriverPhotoUrl() != null && driver.getDriverPhotoUrl().length() > 0) {
            // The stroke drawn around the photo follows the photo item's status: the reject colour
            // for REJECTED, the pending colour for PENDING, and 0 (no stroke colour) otherwise. No
            // load starts when the photo URL is null or empty.
            String status = driver.getProfileItem("photo").getStatus();
            int strokeColor = 0;
            if ("REJECTED".equals(status)) {
                strokeColor = app.getResources().getColor(R.color.reject_red);
            } else if ("PENDING".equals(status)) {
                strokeColor = app.getResources().getColor(R.color.pending_orange);
            }
            // The image view is passed through a WeakReference, so the background load holds no
            // strong reference to the view.
            new GetImageTask(
                app, null, driver.getDriverPhotoUrl(),
                new WeakReference<>(driverImage),
                (int) app.getResources().getDimension(R.dimen.list_item_large_image_size), true,
                strokeColor
            ).execute();
        }

        DriverProfileItem vehicle = driver.getVehiclePhoto();
        // TextUtils.isEmpty treats null and empty alike. Either hides the vehicle layout and skips
        // the load.
        if (!TextUtils.isEmpty(vehicle.getValue())) {
            vehicleStatusLayout.setVisibility(View.VISIBLE);
            updatePhotoStatusIcon(vehicleStatusPhoto, vehicle.getStatus());
            new GetImageTask(
                app, null, vehicle.getValue(),
                new WeakReference<>(vehiclePhoto),
                (int) app.getResources().getDimension(R.dimen.list_item_large_image_size), true, 0
            ).execute();
        } else {
            vehicleStatusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * OK hides the badge. PENDING, REJECTED or EXPIRED, and any other status including null each
     * show a badge, the last case an info badge.
     */
    private void updatePhotoStatusIcon(ImageView imageView, String photoStatus) {
        if ("OK".equals(photoStatus)) {
            imageView.setVisibility(View.GONE);
        } else if ("PENDING".equals(photoStatus)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.badge_account_pending);
        } else if ("REJECTED".equals(photoStatus)
                | "EXPIRED".equals(photoStatus)) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.badge_account_rejected);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.badge_account_info);
        }
    }

    /**
     * Wires the fixed rows once. The request codes used match onActivityResult: 1 for both photo
     * screens, 3 for the phone number, 4 for service types, and 2 for bank details, which is
     * started from verifyPasswordReceiver.
     */
    private void setListeners() {
        findViewById(R.id.profile_email_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editEmailAddress();
            }
        });

        findViewById(R.id.profile_phone).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editMobileNumber();
            }
        });

        findViewById(R.id.profile_bank_details).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editBankDetails();
                    }
                });

        findViewById(R.id.driver_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDriverName();
            }
        });

        findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(
                        new Intent(ProfileActivity.this, ChangePasswordActivity.class)
                );
            }
        });

        findViewById(R.id.driver_image).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disable this feature while the driver's verification state is missing.
                        if (!"MISSING".equalsIgnoreCase(
                                driver.getVerificationState())) {
                            // The field built by getDriverPhotoConfigField tells the photo screen
                            // which profile key to update and that the photo should be cropped.
                            startActivityForResult(
                                new Intent(getApplicationContext(), UpdateProfilePhotoActivity.class)
                                    .putExtra(
                                        "extra_config_field_key",
                                        getDriverPhotoConfigField()
                                    )
                                    .putExtra(
                                        "extra_activity_title",
                                        getString(R.string.photo_of_u)
                                    ),
                                1
                            );
                        }
                    }
                }
        );

        findViewById(R.id.vehicle_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if the driver doesn't have a vehicle photo registered against them
                // the server key will be empty.
                final String vehiclePhotoServerKey = driver.getVehiclePhoto().getKey();
                if (!TextUtils.isEmpty(vehiclePhotoServerKey)) {
                    startActivityForResult(new Intent(getApplicationContext(), UpdateProfilePhotoActivity.class)
                        .putExtra("extra_config_field_key", getVehiclePhotoConfigField(vehiclePhotoServerKey))
                        .putExtra("extra_activity_title", getString(R.string.vehicle_photo)),
                        1);
                }
            }
        });

        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Check that the driver isn't currently doing a job
                Driver driver = app.getCache().getDriver();
                // Reads the driver from the app cache rather than the inherited field, and does
                // nothing when the cache holds no driver. A job id other than "invalid_job_db_id"
                // or a shift id other than "0" blocks logout with an error. Only when both checks
                // pass does the confirmation appear.
                if (driver != null) {
                    if (!"invalid_job_db_id".equals(driver.getJobDbId())) {
                        DialogUtils.showOkDialog(
                                app, getSupportFragmentManager(), R.string.error, R.string.cant_logout_onjob, null, null, false);
                    } else if (!"0".equals(driver.getShiftId())) {
                        // If the driver is still on duty then we need to notify that they can't log out.
                        DialogUtils.showOkDialog(
                                app, getSupportFragmentManager(), R.string.error, R.string.cant_logout_onduty, null, null, false);
                    } else {
                        DialogUtils.showOkCancelDialog(
                            app,
                            getSupportFragmentManager(),
                            R.string.logout,
                            R.string.logout_sure,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Sends an analytics event, shows a working dialog and starts
                                    // LogoutTask. Its result arrives as a LOGOUT broadcast at
                                    // logoutReceiver, and onResume keeps the dialog in place while
                                    // the task is running.
                                    MixPanelUtils.sendEvent(app, "Existing User Logout", null);
                                    DialogUtils.showWorkingDialog(ProfileActivity.this, R.string.logout_in_process);
                                    logoutTask = new LogoutTask(
                                            app,
                                            BroadcastActions.LOGOUT,
                                            cache.getDriver().getDriverId()
                                    );
                                    logoutTask.execute();
                                }
                            },
                            null,
                            null,
                            false
                        );
                    }
                }
            }
        });

        findViewById(R.id.going_home).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Started without a result code; nothing on this page depends on what that screen
                // changes.
                startActivity(new Intent(app, GoingHomeMapActivity.class));
            }
        });

        findViewById(R.id.profile_service_title).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 4 brings back an updated service types response under
                // "extra_result_service_types".
                startActivityForResult(
                        new Intent(
                                ProfileActivity.this,
                                ServiceTypesActivity.class
                        ).putExtra(
                                "extra_service_types",
                                serviceTypesResponse
                        ),
                        4
                );
            }
        });
    }

    /**
     * Request code 3; the number refreshes in onActivityResult only when that screen returns
     * RESULT_OK.
     */
    private void editMobileNumber() {
        // Enter mobile phone number screen
        startActivityForResult(
                new Intent(app, PhoneNumberEditActivity.class), 3
        );
    }

    /**
     * Builds a field definition in code with server key "email" and type "editable_text", plus an
     * email keyboard and a regex rule. ProfileEditTextFieldActivity can then validate and save it
     * like a configured field. The current value is omitted when empty.
     */
    private void editEmailAddress() {
        // Edit email screen
        Intent intent =
                new Intent(getApplicationContext(), ProfileEditTextFieldActivity.class);
        intent.putExtra("extra_activity_title_key", getString(R.string.email));
        String email = driver.getProfileItem("email").getValue();
        if (email != null && email.length() > 0) {
            intent.putExtra("extra_current_value_key", email);
        }
        ConfigurationField config =
                new ConfigurationField(
                        "email",
                        null,
                        null,
                        "editable_text",
                        null
                );
        config.setKeyboard(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        config.addValidationRule(
                "regex",
                new String[] {
                        "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b"
                },
                getString(R.string.error_invalid_email)
        );
        config.setHint1(getString(R.string.email_address));
        intent.putExtra("extra_configuration_field", config);
        startActivity(intent);
    }

    /**
     * Follows the same pattern for "prefname". The current value comes from the displayed name,
     * and the ".+" rule rejects an empty entry. The keyboard flags turn off suggestions and use
     * the visible-password variation.
     */
    private void editDriverName() {
        Intent intent;
        intent = new Intent(getApplicationContext(), ProfileEditTextFieldActivity.class);
        intent.putExtra("extra_activity_title_key", getString(R.string.name));
        intent.putExtra(
                "extra_current_value_key",
                ((TextView) findViewById(R.id.name_value)).getText().toString()
        );
        ConfigurationField config =
                new ConfigurationField(
                        "prefname",
                        null,
                        null,
                        "editable_text",
                        null
                );
        config.setHint1(getString(R.string.name));
        config.setKeyboard(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        config.addValidationRule(
                "regex",
                new String[] {
                        ".+"
                },
                getString(R.string.invalid_name)
        );
        intent.putExtra("extra_configuration_field", config);
        startActivity(intent);
    }

    private void editBankDetails() {
        /**
         * Creates a dialog to ask for the users password before proceeding to the bank details
         * edit screen.
         */
        final DialogFragmentPasswordEntryOkCancelButton dialog =
                new DialogFragmentPasswordEntryOkCancelButton();
        dialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Check the entered password with the server.
                String password = dialog.getPasswordEntry();
                // An empty password shows an error and starts no check. A non-empty one shows a
                // working dialog and starts the login check. The password dialog is dismissed and
                // cleared in both cases.
                if (password.length() == 0) {
                    DialogUtils.showOkDialog(
                            app, getSupportFragmentManager(), R.string.error,
                            R.string.error_empty_password, null, null, true);
                } else {
                    DialogUtils.showWorkingDialog(
                            ProfileActivity.this, R.string.verifying_password);
                    checkPassword(password);
                }
                dialog.dismissAndClear();
            }
        });
        dialog.show(getSupportFragmentManager(), "password_check_dialog");
    }

    /**
     * Case 4 stores the returned service types and then falls through to the shared refresh. Every
     * handled code refreshes only on RESULT_OK, and no data is read for codes 1 to 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    ServiceTypesResponse serviceTypesResponse =
                            data.getParcelableExtra("extra_result_service_types");
                    this.serviceTypesResponse = serviceTypesResponse;
                }
                // fall through to refresh UI.
            case 1:
            case 2:
            case 3:
                if (resultCode == RESULT_OK) {
                    refreshUi();
                }
                break;
            default:
                break;
        }
    }

    /** Verifies the password before editing the bank details. */
    private LoginTask verifyPasswordTask;

    /**
     * Handles the LOGIN broadcast from checkPassword's task. Error code 0 opens
     * EditBankDetailsActivity with the bank_details section under request code 2, and 1303 shows
     * the incorrect-password message. Anything else, including the default of -1 when the extra is
     * missing, is shown through ErrorCodes.
     */
    private BroadcastReceiver verifyPasswordReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.removeWorkingDialog(ProfileActivity.this);
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            // If everything worked as expected.
            if (errorCode == 0) {
                // Starts the new activity with the bank details config section as extra.
                Intent editBankintent =
                        new Intent(getApplicationContext(), EditBankDetailsActivity.class);
                editBankintent.putExtra(
                        "extra_bank_details_config_key",
                        config.getSection(
                                "bank_details"
                        )
                );
                startActivityForResult(editBankintent, 2);
            } else if (errorCode == 1303) {
                // If an incorrect password has been provided.
                DialogUtils.showOkDialog(
                        app,
                        getSupportFragmentManager(),
                        R.string.error,
                        R.string.incorrect_password,
                        null,
                        null,
                        true
                );
            } else {
                // Any other error.
                DialogUtils.showOkDialog(
                        app,
                        getSupportFragmentManager(),
                        R.string.error,
                        ErrorCodes.getErrorDescriptionResource(errorCode),
                        null,
                        null,
                        true
                );
            }
        }
    };

    /*
     * Check the users password.
     */
    private void checkPassword(String pswd) {
        // Verifies the password by running a login with the cached driver's phone number, the
        // current city and the device id. Location is optional: each of its three values becomes
        // null when the app's location client has no last location.
        Location location = app.getHailoLocationClient().getLastLocation();

        verifyPasswordTask = new LoginTask(
                app,
                false,
                BroadcastActions.LOGIN,
                I18nManager.getCity().getCityNameShort(),
                cache.getDriver().getPhoneNumber(),
                pswd,
                prefs.getDeviceId(),
                location != null ? String.valueOf(location.getLatitude()) : null,
                location != null ? String.valueOf(location.getLongitude()) : null,
                location != null ? String.valueOf(location.getAccuracy()) : null
        );
        // Kept in a field so onResume can tell whether the check is still running before removing
        // the working dialog.
        verifyPasswordTask.execute();
    }

    /** Logs the user out. */
    private LogoutTask logoutTask;

    /** Logout receiver. */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {

        // Codes 0 and 1305 are both treated as a completed logout, which ends with RESULT_OK and
        // extra_result_logout set to true for the caller. Any other code, including -1 for a
        // missing extra, keeps the driver signed in and shows the matching error.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The API token, the cached driver and the external logout intent are cleared and sent
            // only when the logout finished.
            DialogUtils.removeWorkingDialog(ProfileActivity.this);

            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            if (errorCode == 0
                    || errorCode == 1305) {
                prefs.setApiToken(null);
                MyTaxiUtils.sendLogoutIntent(app);
                cache.setDriver(null);
                ProfileActivity.this.setResult(
                        RESULT_OK, new Intent().putExtra("extra_result_logout", true)
                );
                ProfileActivity.this.finish();
            } else {
                DialogUtils.showOkDialog(
                    app, getSupportFragmentManager(), R.string.sorry,
                    ErrorCodes.getErrorDescriptionResource(errorCode), null, null, false
                );
            }
        }
    };

    /**
     * Configuration for the profile photo screen.
     *
     * @return the ConfigurationField.
     */
    private static ConfigurationField getDriverPhotoConfigField() {
        // Server key "photo" matches the profile item that refreshAlwaysOnFields reads for the
        // photo status. The crop_photo tag is stored as the string "true".
        ConfigurationField field = new ConfigurationField(
            "photo",
            "photo_title",
            "photo_subtitle",
            "photo",
            "photo_icon"
        );
        Map<String, String> tags = new HashMap<>();
        tags.put("crop_photo", Boolean.TRUE.toString());
        field.setTags(tags);
        return field;
    }

    /**
     * Configuration for the vehicle photo screen.
     *
     * @param serverKey the pre determined server key
     *
     * @return the ConfigurationField.
     */
    private static ConfigurationField getVehiclePhotoConfigField(String serverKey) {
        // Has type "photo" like the driver photo, but uses the vehicle's own server key and
        // carries no crop tag.
        return new ConfigurationField(
            serverKey,
            "photo_title",
            "photo_subtitle",
            "photo",
            "placeholder_profile_car"
        );
    }
}
