/*
 * Lists the driver's licenses with a state badge on each, and routes a tap to the right editor.
 * The licenses come from driver.getLicenseList(), and the routing data comes from the
 * "license_list" section of the intent's configuration, whose flows are matched to licenses by id.
 * Missing or expired licenses go to VerificationActivity as request 2, and the rest go to
 * ProfileEditLicenseActivity as request 1. Expired ones also get their current profile values
 * prefilled through the two mutually recursive getExistingValues methods. An OK result from either
 * request rebuilds the adapter's list from the driver.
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
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileLicenseListActivity extends BaseActivitySecure {

	private LicensesAdapter listAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903243);
		
		setToolbarTitle(R.string.licences);

		// Row order follows the iteration order of the map's values.
		final Map<String, DriverLicenseItem> licenses = driver.getLicenseList();
		final ArrayList<DriverLicenseItem> licensesArray = new ArrayList<DriverLicenseItem>(
				licenses.values());
		listAdapter = new LicensesAdapter(this, licensesArray);

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The id is read from the adapter's own list, which onActivityResult replaces, so
				// the position matches the row the driver sees.
				final String licenseId = listAdapter.getLicenses()
						.get(position).getLicenseId();
				// The configuration is read on each tap; if it or its license section is absent,
				// the tap is only logged and nothing opens.
				final ConfigurationResponse config = getIntent()
						.getParcelableExtra("extra_configuration");
				if (config == null) {
					Log.e(TAG, "Null config passed to license list");
				} else {
					final ConfigurationSection licenseSection = config
							.getSection("license_list");

					if (licenseSection == null) {
						Log.e(TAG, "Missing license section in config");
					} else {
						final String verificationState = driver.getLicense(licenseId)
								.getVerificationState();
						final boolean isMissing = "MISSING".equals(
								verificationState);
						final boolean isExpired = "EXPIRED".equals(
								verificationState);
						// Missing and expired licenses both take the verification flow; PENDING,
						// REJECTED and any other state open the license editor.
						final boolean needsLinearFlow = isMissing || isExpired;
						final Intent intent = new Intent(ProfileLicenseListActivity.this,
                                (needsLinearFlow ? VerificationActivity.class : ProfileEditLicenseActivity.class));
						// This is null when no flow has this license id, and then no configuration
						// extra is attached.
						final ConfigurationResponse selectedLicense = getConfigurationForLicense(licenseSection, licenseId);
						if (selectedLicense != null) {
							// The two targets read the same configuration under different extra
							// keys.
							intent.putExtra(needsLinearFlow ? "extra_key_config" : "extra_license_config",
									selectedLicense);
						}
						if (needsLinearFlow) {
							// these are only used by VerificationActivity
							intent.putExtra("extra_driver_id", driver.getDriverId());
							intent.putExtra("extra_send_result", true);
						} else {
							intent.putExtra("extra_license_id", licenseId);
						}
						if (isExpired) {
							intent.putExtra("extra_existing_profile_config",
									new ProfileData(getExistingValues(selectedLicense)));
						}
						// Request code 2 marks the verification flow and 1 the license editor;
						// onActivityResult treats both alike.
						startActivityForResult(intent, needsLinearFlow ? 2 : 1);
					}
				}
			}

			// Linear search that returns the first flow whose id equals the license id.
			private ConfigurationResponse getConfigurationForLicense(final ConfigurationSection
                                                                             licenseSection,
                                                                     final String licenseId) {
				ConfigurationResponse idConfig = null;
                List<ConfigurationResponse> flows = licenseSection.getFlows();
                for (ConfigurationResponse config : flows) {
					if (licenseId.equals(config.getId())) {
						idConfig = config;
						break;
					}
				}
				return idConfig;
			}
		});
	}

	/**
	 * Walks the tree depth first: each flow's sections are collected recursively, then the
	 * section's own field keys are put last, so on a key clash the section's direct value
	 * overrides a nested one.
	 */
	private Map<String, String> getExistingValues(
            final ConfigurationSection configurationSection) {
		final Map<String, String> existingValues = new HashMap<String, String>();
        final List<ConfigurationResponse> flows = configurationSection.getFlows();
        for (ConfigurationResponse configurationResponse : flows) {
			existingValues.putAll(getExistingValues(configurationResponse));
		}
        for (String key : configurationSection.getFieldsKeySet()) {
            existingValues.put(key, driver.getProfileItem(key).getValue());
        }
		return existingValues;
	}

	/**
	 * Merges the values of every section in the response; later sections overwrite earlier ones on
	 * equal keys.
	 */
	private Map<String, String> getExistingValues(final ConfigurationResponse configurationResponse) {
		final Map<String, String> existingValues = new HashMap<String, String>();
        final List<ConfigurationSection> sections = configurationResponse.getSections();
		for (ConfigurationSection configurationSection : sections) {
			existingValues.putAll(getExistingValues(configurationSection));
		}
		return existingValues;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
			case 2:
				if (resultCode == RESULT_OK) {
					// Rebuilt from the driver, because the edit may have changed verification
					// states; notifyDataSetChanged then redraws the rows.
					listAdapter.setLicenses(new ArrayList<DriverLicenseItem>(driver
							.getLicenseList().values()));
					listAdapter.notifyDataSetChanged();
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	private class LicensesAdapter extends ArrayAdapter<DriverLicenseItem> {

		private List<DriverLicenseItem> licenses;

		public List<DriverLicenseItem> getLicenses() {
			return licenses;
		}

		public void setLicenses(final List<DriverLicenseItem> licenses) {
			this.licenses = licenses;
		}

		public LicensesAdapter(final Context context,
                               final List<DriverLicenseItem> objects) {
			super(context, 2130903242, objects);
			this.licenses = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				view = View.inflate(app, 2130903242,
						null);
				holder = new ViewHolder();
				holder.licenseName = (TextView) view
						.findViewById(R.id.text_licence_name);
				holder.licenseStateImage = (ImageView) view
						.findViewById(R.id.icon);
				holder.licenseStateText = (TextView) view
						.findViewById(R.id.text_license_state);
				holder.licenseVerifiedImage = (ImageView) view
                        .findViewById(R.id.icon_license_ok);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final DriverLicenseItem lic = licenses.get(position);
			// -1 means the license name has no string resource, so the raw name is shown instead.
			final int licNameId = ResourceCache.getStringId(lic.getLicenseName());
			if (licNameId != -1) {
				holder.licenseName.setText(licNameId);
			} else {
				holder.licenseName.setText(lic.getLicenseName());
			}

			// Each branch sets the visibility of both images and of the state text, so a recycled
			// row shows no leftover badge.
			if ("PENDING".equals(lic.getVerificationState())) {
				holder.licenseStateImage.setVisibility(View.VISIBLE);
				holder.licenseStateImage
						.setImageResource(R.drawable.badge_account_pending);
				holder.licenseVerifiedImage.setVisibility(View.GONE);
				holder.licenseName.setTextColor(getResources().getColor(
						2131558566));
				holder.licenseStateText.setText(R.string.pending);
				holder.licenseStateText.setVisibility(View.VISIBLE);
			} else if ("MISSING".equals(lic
					.getVerificationState())) {
				holder.licenseStateImage.setVisibility(View.GONE);
				holder.licenseVerifiedImage.setVisibility(View.GONE);
				holder.licenseStateImage
						.setImageResource(R.drawable.badge_account_info);
				holder.licenseName.setTextColor(getResources().getColor(
						2131558566));
				holder.licenseStateText.setText(R.string.missing);
				holder.licenseStateText.setVisibility(View.VISIBLE);
			} else if ("REJECTED".equals(lic
					.getVerificationState()) || "EXPIRED".equals(lic
					.getVerificationState())) {
				holder.licenseStateImage.setVisibility(View.VISIBLE);
				holder.licenseVerifiedImage.setVisibility(View.GONE);
				holder.licenseStateImage
						.setImageResource(R.drawable.badge_account_rejected);
				holder.licenseName.setTextColor(getResources().getColor(
						2131558551));
				holder.licenseStateText.setText(R.string.replace);
				holder.licenseStateText.setVisibility(View.VISIBLE);
			} else {
				holder.licenseStateImage.setVisibility(View.GONE);
				holder.licenseVerifiedImage.setVisibility(View.VISIBLE);
				holder.licenseName.setTextColor(getResources().getColor(
						2131558566));
				holder.licenseStateText.setVisibility(View.GONE);
			}

			return view;
		}

		private class ViewHolder {

			TextView licenseName;
			ImageView licenseStateImage;
			TextView licenseStateText;
			ImageView licenseVerifiedImage;
		}
	}
}
