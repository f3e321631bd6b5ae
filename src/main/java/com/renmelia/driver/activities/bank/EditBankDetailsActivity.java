/*
 * Shows one row per field of a bank-details configuration section, lets the driver edit each row
 * in a child screen, and sends only the changed values to the server when the screen is left.
 * onCreate takes the section from the saved state or the launching intent, and createUi builds the
 * rows and records each field's starting value in both initialValues and newValues.
 * onActivityResult writes an edited value into newValues and refreshes its row. Back or the home
 * button calls submit, which compares the two maps, starts an UpdateProfileValueBlockingTask for
 * the differences and waits for the DRIVER_PROFILE_UPDATE broadcast to close the screen or show an
 * error. Both maps are saved as numbered key and value strings, so a recreated screen keeps edits
 * that were not yet sent.
 */
package com.renmelia.driver.activities.bank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.services.blocking_tasks.UpdateProfileValueBlockingTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EditBankDetailsActivity extends BaseActivitySecure {
	/** The current bank details configuration. */
	private ConfigurationSection configuration;
	/** This is a mapping between each field in the configuration section and the UI element showing the value of that field.*/
	private Map<ConfigurationField, View> bankDetailFields = new HashMap<ConfigurationField, View>();

	/** The mapping between the server update key and the current value of the field. */
	private Map<String, String> initialValues = new HashMap<String, String>();
	/** The mapping between the server update key and the new value of the field. */
	private Map<String, String> newValues = new HashMap<String, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_bank_details);
		setToolbarTitle(R.string.bank_details);
		
		// On recreation the section and both maps come back from the numbered entries written by
		// onSaveInstanceState; a missing count defaults to 0 and restores nothing, and a non-empty
		// initialValues stops createUi from overwriting the restored values.
		if (savedInstanceState != null) {
			configuration = savedInstanceState.getParcelable("extra_updated_configuration");
			int size = savedInstanceState.getInt("extra_initial_values_count", 0);
			for (int i = 0; i < size; i++) {
				initialValues.put(savedInstanceState.getString("extra_initial_values_key" + i),
						savedInstanceState.getString("extra_initial_values_value" + i));
			}

			size = savedInstanceState.getInt("extra_new_values_count", 0);
			for (int i = 0; i < size; i++) {
				newValues.put(savedInstanceState.getString("extra_new_values_key" + i),
						savedInstanceState.getString("extra_new_values_value" + i));
			}
		} else {
			configuration = getIntent().getParcelableExtra("extra_bank_details_config_key");
		}

		// A null or field-less section closes the screen at once, and the profile receiver is
		// registered only when the rows were built.
		if (configuration == null || configuration.getFieldCount() == 0) {
			Log.e(TAG, "No or empty bank details configuration! " + configuration);
			finish();
		} else {
			createUi();
			localBroadcastManager.registerReceiver(
					profileUpdateReceiver, new IntentFilter(BroadcastActions.DRIVER_PROFILE_UPDATE));
		}
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(profileUpdateReceiver);
		super.onDestroy();
	}

	private void createUi() {
		ViewGroup bankDetailsLayout = (ViewGroup) findViewById(R.id.bank_details_container);

		Map<String, ConfigurationField> fields = configuration.getFields();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starting values are recorded only when nothing was restored, so after a rotation the
		// original values stay the baseline and earlier edits still count as changes in submit.
		boolean addInitialValues = initialValues.isEmpty();
		for (String key : fields.keySet()) {
			final ConfigurationField fieldConfig = fields.get(key);
			
			// Create the view
			View bankDetailField = inflater.inflate(R.layout.item_setting, null);
			
			// Strings from server could potentially have to be internationalized
	        int resId = ResourceCache.getStringId(fieldConfig.getTitle());
            ((TextView) bankDetailField.findViewById(R.id.title))
                .setText(resId != -1 ? getString(resId).toUpperCase(Locale.getDefault()) : fieldConfig.getTitle().toUpperCase(Locale.getDefault()));

            // A pending edit wins over the stored profile value. An empty or missing value is
            // replaced by the localized hint1 text when that resolves, and this text is also
            // recorded as both the initial and current value, so an untouched empty field compares
            // equal in submit and is not sent.
            String value = newValues.get(key) != null? newValues.get(key) : driver.getProfileItem(key).getValue();
			if (value == null || value.length() == 0) {
				resId = ResourceCache.getStringId(fieldConfig.getHint1());
				if (resId != -1) {
					value = getString(resId);						
				}
			} 
			((TextView) bankDetailField.findViewById(R.id.value)).setText(getDisplayText(fieldConfig, value)); 
			if (addInitialValues) {
				initialValues.put(key, value);
				newValues.put(key, value);
			}
			bankDetailsLayout.addView(bankDetailField);
			
			// Each row opens an editor chosen by the field type: request code 1 for editable_text,
			// and request code 2 for dictionary, which also receives the current value so that
			// option is preselected; any other type only logs.
			bankDetailField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Depending on the field type open a dedicated page
					if ("editable_text".equals(fieldConfig.getType())) {
						Intent intent = new Intent(getApplicationContext(), EditBankFieldActivity.class);
						intent.putExtra("extra_configuration_field_key", fieldConfig);
						startActivityForResult(intent, 1);
					} else if ("dictionary".equals(fieldConfig.getType())) {
						Intent intent = new Intent(getApplicationContext(), EditBankDictionaryFieldActivity.class);
						intent.putExtra("extra_configuration_field_key", fieldConfig);
						intent.putExtra("extra_current_value_key", newValues.get(fieldConfig.getServerKey()));
						startActivityForResult(intent, 2);
					} else {
						Log.e(TAG, "Unknown bank details field type " + fieldConfig.toString());
					}
				}
			});

			// Rows are kept per field so onActivityResult can find the TextView to refresh after
			// an edit.
			bankDetailFields.put(fieldConfig, bankDetailField);
		}
	}

	/**
	 * @return The text to show for the given value; dictionary keys are mapped to their option labels.
	 */
	private String getDisplayText(ConfigurationField config, String value) {
		// A dictionary value is an option key. For example, with params {"c" -> "label_checking"}
		// and value "c", the shown text is whatever ResourceCache resolves for "label_checking"; a
		// value that matches no key, such as a hint text, is shown unchanged.
		String displayVal = value;
		if ("editable_text".equals(config.getType())) {
			// Do nothing extra
		} else if ("dictionary".equals(config.getType())) {
			Set<String> keys = config.getParams().keySet();
			for (String optionKey : keys) {
				if (optionKey.equals(value)) {
					displayVal = ResourceCache.getString(app, config.getParams().get(optionKey));
					break;
				}
			}
		}
		return displayVal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes read the same two extras; a cancelled result or missing data returns
		// before anything changes.
		ConfigurationField resultField = null;
		String resultValue = null;
		if (1 == requestCode) {
			if (resultCode != RESULT_OK) {
				return;
			}

			if (data == null) {
				Log.e(TAG, "No data received after changing the bank details");	
				return;
			}

			resultField = (ConfigurationField) data.getParcelableExtra(
					"extra_result_configuration_field_key");
			resultValue = data.getStringExtra("extra_result_bank_value_key");
		} 
		if (2 == requestCode) {
			if (resultCode != RESULT_OK) {
				return;
			}

			if (data == null) {
				Log.e(TAG, "No data received after changing the bank details");	
				return;
			}

			resultField = (ConfigurationField) data.getParcelableExtra(
					"extra_result_configuration_field_key");
			resultValue = data.getStringExtra("extra_result_bank_value_key");
		}	
		
		// The returned field is matched to a row by server key, not by object identity; the new
		// value replaces the pending one and the row shows its display text. Results without a
		// field or value, or with no matching row, go to the superclass.
		if (resultField != null && resultValue != null) {
			Set<ConfigurationField> keys = bankDetailFields.keySet();
			for (ConfigurationField field : keys) {
				if (field.getServerKey().equals(resultField.getServerKey())) {
					newValues.put(field.getServerKey(), resultValue);
					((TextView) bankDetailFields.get(field).findViewById(R.id.value))
						.setText(getDisplayText(field, resultValue)); 
					return;
				}				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
	
	/**
	 * Back never closes the screen directly; submit either finishes or waits for the server reply.
	 */
	@Override
	public void onBackPressed() {
		submit();
	}

	/**
	 * Submit the new values to the server for update
	 */
	private void submit() {
		Map<String, String> valuesToBeUpdated = new HashMap<String, String>();
		for (String key : newValues.keySet()) {
			String initialVal = initialValues.get(key);
			String newVal = newValues.get(key);
			// Null-safe comparison: initial "123" and new "123" is skipped, while initial null and
			// new "" is sent.
			if (initialVal == null ? newVal == null : initialVal.equals(newVal)) {
				continue;
			}
			valuesToBeUpdated.put(key, newVal);
		}
		
		// With no differences the screen closes without setting a result.
		if (valuesToBeUpdated.size() == 0) {
			// Nothing changed
			finish();			
		} else {
			try {
				// The working dialog stays up until profileUpdateReceiver removes it when the
				// task's broadcast arrives.
				DialogUtils.showWorkingDialog(this, R.string.updating_profile);
				UpdateProfileValueBlockingTask task = 
					new UpdateProfileValueBlockingTask(app, BroadcastActions.DRIVER_PROFILE_UPDATE, 
						driver.getDriverId(), valuesToBeUpdated);
				task.execute(new Void[0]);			
			} catch (Exception e) {
				Log.e(TAG, "Failed to create profile update", e);
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry, 
						R.string.error_client, null, null, true);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Entries are numbered by iteration order; two initial values, for example, produce
		// key0/value0, key1/value1 and a count of 2, which onCreate reads back in the same
		// pattern.
		outState.putParcelable("extra_updated_configuration", configuration);
	
		outState.putInt("extra_initial_values_count", initialValues.size());
		int i = 0;
		for (String key : initialValues.keySet()) {
			outState.putString("extra_initial_values_key" + i, key);
			outState.putString("extra_initial_values_value" + i, initialValues.get(key));
			i++;			
		}
		
		outState.putInt("extra_new_values_count", newValues.size());
		i = 0;
		for (String key : newValues.keySet()) {
			outState.putString("extra_new_values_key" + i, key);
			outState.putString("extra_new_values_value" + i, newValues.get(key));
			i++;
		}
	}

	/**
	 * The error extra defaults to -1, so a broadcast without it counts as a failure. Code 0 sets
	 * RESULT_OK and closes; any other code shows its mapped message and closes when the dialog's
	 * button is pressed.
	 */
	private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.DRIVER_PROFILE_UPDATE.equals(intent.getAction())) {
				DialogUtils.removeWorkingDialog(EditBankDetailsActivity.this);
				int errorCode = intent.getIntExtra("broadcast_error_key", -1);
				if (errorCode == 0) {
					EditBankDetailsActivity.this.setResult(RESULT_OK);
					finish();
				} else {
					DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
						ErrorCodes.getErrorDescriptionResource(errorCode), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								finish();
							}
						}, null, true);
				}
			}
		}
	};

}
