/*
 * Shows one driver license's verification state and a list of that license's configuration
 * sections, each row summing up the status of the section's profile fields. The license id and the
 * license configuration come from the launching intent, and the activity finishes if either is
 * missing. Tapping a section whose first field has the photo type opens the photo updater as
 * request 1. Tapping the "form" section opens the verification flow as request 2, with a
 * one-section configuration and the current values prefilled. An OK result from either refreshes
 * the rows, re-reads the license from the driver and redraws the header badge.
 */
package com.renmelia.driver.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.VerificationActivity;
import com.renmelia.driver.fragments.configuration.ProfileData;
import com.renmelia.driver.model.DriverLicenseItem;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class  ProfileEditLicenseActivity extends BaseActivitySecure {

    /**
     * Snapshot taken from the driver in onCreate and re-read by id after each successful edit;
     * updateUiForLicenseState reads its verification state.
     */
    private DriverLicenseItem license;
    private LicensesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String licenseId = getIntent().getStringExtra("extra_license_id");
        license = driver.getLicense(licenseId);

        // without a known license there is nothing to edit
        if (licenseId == null || licenseId.length() == 0 || license == null) {
            Log.e(TAG, "No license provided for editing " + licenseId);
            finish();
        } else {
            // Content is only set on the valid path, so the finish() branch above never looks up
            // any view.
            setContentView(2130903235);
            setToolbarTitle(license.getLicenseName());

            // Must run after setContentView, because it looks up the state label inside the
            // content view.
            updateUiForLicenseState();

            // This can still finish the activity if the license configuration extra is missing or
            // has no sections.
            setListAdapterAndListeners();
        }
    }

    private void setListAdapterAndListeners() {
        // Rows map to sections by position: the adapter is built from config.getSections(), and a
        // click looks up config.getSection(pos) with the same index.
        final ConfigurationResponse config = getIntent().getParcelableExtra("extra_license_config");

        if (config == null || config.getSectionsCount() == 0) {
            Log.e(TAG, "Got an empty license " + license);
            finish();
        } else {
            adapter = new LicensesAdapter(this, config.getSections());
            final ListView list = (ListView) findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
                    final ConfigurationSection section = config.getSection(pos);
                    // Only the first key of the section's field set decides what a click opens;
                    // this needs every section to have at least one field, since iterator().next()
                    // on an empty set throws NoSuchElementException.
                    final ConfigurationField field = section.getField(section.getFieldsKeySet()
                            .iterator().next());
                    if ("photo".equals(field.getType())) {
                        startActivityForResult(new Intent(getApplicationContext(),
                                UpdateProfilePhotoActivity.class)
                                        .putExtra("extra_config_field_key", field)
                                        .putExtra("extra_activity_title", ResourceCache.getString(app, field.getTitle())),
                                1);
                    } else if ("form".equals(section.getId())) {
                        // a single-section configuration for the verification flow
                        final List<ConfigurationSection> sections = new ArrayList<ConfigurationSection>(
                                1);
                        sections.add(section);
                        // The wrapper copies the outer config's hash, city, terms URL, id and
                        // name, but carries only the tapped section and an empty map as the last
                        // argument.
                        final ConfigurationResponse fakeConfig = new ConfigurationResponse(
                                config.getConfigHash(), config.getCityName(),
                                config.getCityCode(), config.getTermsAndConditionsURL(),
                                config.getId(), config.getName(), sections,
                                new HashMap<>());
                        // Prefill each of the section's keys with the driver's current profile
                        // value; for example, a section with keys a and b yields two entries.
                        final Map<String, String> existingValues = new HashMap<String, String>();
                        for (String key : section.getFieldsKeySet()) {
                            existingValues.put(key, driver.getProfileItem(key).getValue());
                        }
                        startActivityForResult(
                                new Intent(getApplicationContext(), VerificationActivity.class)
                                        .putExtra("extra_key_config", fakeConfig)
                                        .putExtra("extra_driver_id", driver.getDriverId())
                                        .putExtra("extra_send_result", true)
                                        .putExtra("extra_existing_profile_config",
                                                new ProfileData(existingValues)),
                                2);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes refresh in the same way; any other code, or a result other than
        // RESULT_OK, leaves the screen unchanged.
        switch (requestCode) {
            case 2:
            case 1:
                if (resultCode == RESULT_OK) {
                    // Redrawing re-runs getView, which reads each field's status from the driver
                    // again.
                    adapter.notifyDataSetChanged();
                    // Looked up again by id, so the badge reflects the state the driver holds now
                    // rather than the old snapshot.
                    license = driver.getLicense(license.getLicenseId());
                    updateUiForLicenseState();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * REJECTED, PENDING and MISSING each get their own label and badge; any other value, null
     * included, falls to the verified label with the accepted badge.
     */
    private void updateUiForLicenseState() {
        TextView licenseState = ((TextView) findViewById(2131624604));
        if ("REJECTED".equals(license.getVerificationState())) {
            licenseState.setText(getString(R.string.rejected).toUpperCase(Locale.getDefault()));
            licenseState.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_rejected, 0, 0, 0);
        } else if ("PENDING".equals(license.getVerificationState())) {
            licenseState.setText(getString(R.string.pending_approval_uppercase));
            licenseState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_account_pending,
                    0, 0, 0);
        } else if ("MISSING".equals(license.getVerificationState())) {
            licenseState.setText(getString(R.string.missing).toUpperCase(Locale.getDefault()));
            licenseState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_account_info, 0,
                    0, 0);
        } else {
            licenseState.setText(getString(R.string.verified).toUpperCase(Locale.getDefault()));
            licenseState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_account_accepted, 0,
                    0, 0);
        }
    }

    /**
     * Renders one row per configuration section, deriving the row's state from the profile items
     * behind the section's fields.
     */
    private class LicensesAdapter extends ArrayAdapter<ConfigurationSection> {

        private List<ConfigurationSection> sections;

        public LicensesAdapter(final Context context, final List<ConfigurationSection> objects) {
            super(context, 2130903234, objects);
            this.sections = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Views are looked up once per inflated row and cached in the tag, so recycled rows
            // skip findViewById.
            if (view == null) {
                view = View.inflate(app, 2130903234, null);
                holder = new ViewHolder();
                holder.licenseName = (TextView) view.findViewById(R.id.text_licence_name);
                holder.licenseStateImage = (ImageView) view.findViewById(R.id.icon);
                holder.licenseStateText = (TextView) view.findViewById(R.id.text_license_state);
                holder.licenseOkImage = (ImageView) view.findViewById(R.id.icon_license_ok);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ConfigurationSection currentSection = sections.get(position);
            final String[] serverKeys = new String[currentSection.getFieldCount()];
            // A photo section is titled by its photo field and checked only by that field's server
            // key; any other section is titled "information" and checked by every field key.
            if ("photo".equals(currentSection.getId())) {
                ConfigurationField photoField = currentSection.getFields().values().iterator()
                        .next();
                serverKeys[0] = photoField.getServerKey();
                holder.licenseName
                        .setText(ResourceCache.getString(app, photoField.getTitle()));
            } else {
                holder.licenseName.setText(R.string.information);
                int index = 0;
                for (final String key : currentSection.getFieldsKeySet()) {
                    serverKeys[index++] = key;
                }
            }

            // Example: field states PENDING then EXPIRED set havePending and haveExpired, so the
            // first branch below wins and the row shows the rejected badge.
            boolean haveRejected = false, haveExpired = false, havePending = false;
            for (String key : serverKeys) {
                final String fieldState = driver.getProfileItem(key).getStatus();
                haveRejected |= "REJECTED".equals(fieldState);
                haveExpired |= "EXPIRED".equals(fieldState);
                havePending |= "PENDING".equals(fieldState);
                // Stop early because a rejection already decides the outcome, and further fields
                // cannot change it.
                if (haveRejected) {
                    break;
                }
            }

            // Precedence: rejected or expired beats pending, and pending beats fine; each branch
            // sets every view so recycled rows keep no stale state.
            if (haveRejected || haveExpired) {
                holder.licenseStateImage.setVisibility(View.VISIBLE);
                holder.licenseStateImage.setImageResource(R.drawable.badge_account_rejected);
                holder.licenseName.setTextColor(getResources().getColor(2131558551));
                // A photo row offers replace; any other row offers update.
                holder.licenseStateText.setText("photo".equals(currentSection.getId()) ? R.string.replace
                        : R.string.update);
                holder.licenseStateText.setVisibility(View.VISIBLE);
                holder.licenseOkImage.setVisibility(View.GONE);
            } else if (havePending) {
                holder.licenseStateImage.setVisibility(View.VISIBLE);
                holder.licenseStateImage.setImageResource(R.drawable.badge_account_pending);
                holder.licenseName.setTextColor(getResources().getColor(2131558566));
                holder.licenseStateText.setText(R.string.pending);
                holder.licenseStateText.setVisibility(View.VISIBLE);
                holder.licenseOkImage.setVisibility(View.GONE);
            } else {
                holder.licenseStateImage.setVisibility(View.GONE);
                holder.licenseName.setTextColor(getResources().getColor(2131558566));
                holder.licenseStateText.setVisibility(View.GONE);
                holder.licenseOkImage.setVisibility(View.VISIBLE);
            }

            return view;
        }

        private class ViewHolder {

            TextView licenseName;
            ImageView licenseStateImage;
            TextView licenseStateText;
            ImageView licenseOkImage;
        }
    }
}
