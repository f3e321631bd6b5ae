/*
 * Drives a configurable driver-registration form. onCreate reads a ConfigurationResponse from the
 * launching intent, and parseFields builds one input view for each field of its "form" section and
 * records it in the fields map. Text watchers and dictionary selections call enableDoneButton,
 * which shows the toolbar button only once every required input is filled. Pressing it runs
 * validateFields; requestSMS then pushes field values to analytics and starts a PhoneRegisterTask,
 * whose result arrives through a local broadcast. On success the collected key/value lists go to
 * SmsVerificationActivity, while picking another city reloads the configuration through a second
 * task and broadcast and rebuilds the form.
 */
package com.renmelia.driver.activities.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.appboy.AppboyUser;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.signin.SmsVerificationActivity;
import com.renmelia.driver.analytics.AppboyUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.services.blocking_tasks.GetRegistrationFlowConfigTask;
import com.renmelia.driver.services.blocking_tasks.PhoneRegisterTask;
import com.renmelia.driver.ui.dialogs.DialogFragmentListSingleSelection;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RegistrationActivity extends BaseActivity {
	
	/** Unique broadcast name for request SMS code result. It should be unique between all phone registration flows. */
	private static final String REQUEST_SMS_UNIQUE_BROADCAST = BroadcastActions.REQUEST_SMS + UUID.randomUUID().toString();
	/** Unique broadcast name for this form's config reloads, kept apart from the tour's. */
	private static final String LOAD_REGISTRATION_CONFIG_UNIQUE_BROADCAST = BroadcastActions.LOAD_REGISTRATION_CONFIG + UUID.randomUUID().toString();

	private PhoneRegisterTask registerPhoneTask;
	private GetRegistrationFlowConfigTask getRegistrationFlowConfigTask;
	private TextView cityTextView;
	private EditText mobileEditText;
	private ViewGroup fieldsLayout;
	/**
	 * Current configuration and the source of the city code, the terms URL and the form section; a
	 * city change replaces it.
	 */
	private ConfigurationResponse registrationFlowResponse;
	/**
	 * Maps each rendered config field to its view: the EditText for editable_text and secure
	 * fields, or the whole row for dictionary fields, whose tag holds the chosen key and is null
	 * until one is picked. Validation, button state, analytics and the extra lists all read values
	 * back from here.
	 */
	private HashMap<ConfigurationField, View> fields = new HashMap<ConfigurationField, View>();
	/**
	 * Parallel lists filled by populateExtraLists just before SMS verification starts, so index i
	 * of extraKeys is the server key for index i of extraValues.
	 */
	private ArrayList<String> extraKeys = new ArrayList<String>();
	private ArrayList<String> extraValues = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a configuration there is nothing to render, so the activity closes before any
		// view or receiver is set up.
		registrationFlowResponse = getIntent().getParcelableExtra("extra_config");
		if (registrationFlowResponse == null) {
			Log.e(TAG, "No registration response received");
			finish();
			return;
		} else {
			setContentView(2130903245);
			setToolbarTitle(R.string.registration);
			setToolbarButtonText(R.string.done);
			// Stays hidden until enableDoneButton finds every required field filled.
			setToolbarButtonVisible(false);
			cityTextView = (TextView) findViewById(R.id.tv_city);
			fieldsLayout = (ViewGroup) findViewById(R.id.rl_fields);
			TextView termsAndConditions = (TextView) findViewById(R.id.tv_terms_and_conditions);
			termsAndConditions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(
							new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(registrationFlowResponse
											.getTermsAndConditionsURL())));
				}
			});
			cityTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The city picker is built from the params of the "hob" field in the "cities"
					// section. Keys and values are copied into parallel arrays in the same
					// iteration, so index i of each refers to the same city; the choice comes back
					// in onActivityResult under request code 2.
					ConfigurationSection citySection = registrationFlowResponse
							.getSection("cities");
					if (citySection != null) {
						ConfigurationField hobField = citySection.getField("hob");
						if (hobField != null) {
							Map<String, String> cities = hobField.getParams();
							if (cities != null) {
								String[] keys = new String[cities.size()];
								String[] values = new String[cities.size()];
								int i = 0;
								for (Map.Entry<String, String> item : cities.entrySet()) {
									keys[i] = item.getKey();
									values[i] = item.getValue();
									i++;
								}
								startActivityForResult(new Intent(getApplicationContext(), ListSelectionActivity.class)
									.putExtra("com.renmelia.driver.activities.configurable.KEYS_EXTRA", keys)
									.putExtra("com.renmelia.driver.activities.configurable.VALUES_EXTRA", values), 
									2);
							}
						}
					}
				}
			});
			parseFields((ConfigurationResponse) getIntent().getParcelableExtra(
					"extra_config"));
			setToolbarButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null result means the form passed, and the text of the phone field found
					// by parseFields is sent.
					String errorDescription = validateFields();
					if (errorDescription == null) {
						requestSMS(mobileEditText.getText().toString());
					} else {
						DialogUtils.showOkDialog(getSupportFragmentManager(),
								getString(R.string.error), errorDescription, null, null, true);
					}
				}
			});
			// Registering under the per-class unique action names keeps broadcasts from other
			// flows' tasks away from this screen; onDestroy removes both receivers.
			localBroadcastManager.registerReceiver(registrationConfigReciever, new IntentFilter(
					LOAD_REGISTRATION_CONFIG_UNIQUE_BROADCAST));
			localBroadcastManager.registerReceiver(requestSmsCodeReceiver, new IntentFilter(
					REQUEST_SMS_UNIQUE_BROADCAST));
		}
	}

	/**
	 * Returns the message for the first invalid field, or null when all pass or there are no
	 * fields. The fields map is a HashMap, so when several fields fail, the reported one does not
	 * follow screen order. A text field without validation rules fails only when it is empty and
	 * required, and every text field also goes through validateField, whose non-empty result is
	 * turned into display text through ResourceCache. A dictionary field fails when it is required
	 * and still has no tag.
	 */
	private String validateFields() {
		if (fields == null || fields.size() == 0) {
			return null;
		}
		for (ConfigurationField configField : fields.keySet()) {
			if ("editable_text".equals(configField.getType())
					|| "secure".equals(configField.getType())) {
				String response = ((TextView) fields.get(configField)).getText()
						.toString();
				if (!configField.hasValidationRules()) {
					if ((response == null || response.length() == 0) && !configField.isOptional()) {
						return getString(R.string.not_enough_chars);
					}
				}
				String validatedError = configField.validateField(response);
				if (validatedError != null && validatedError.length() > 0) {
					return ResourceCache.getString(app, validatedError);
				}
			} else if ("dictionary".equals(configField.getType())){
				if (fields.get(configField).getTag() == null && !configField.isOptional()) {
					return getString(R.string.please_add_missing_info);
				}
			}
		}
		return null;
	}

	/**
	 * Rebuilds the form from a configuration. If the cities section or its "hob" field is missing,
	 * or there is no "form" section, it shows a server error dialog whose OK button finishes the
	 * activity. Otherwise it clears the previous views, the fields map and mobileEditText, then
	 * adds one view per form field in the order getFieldsKeySet yields.
	 */
	private void parseFields(ConfigurationResponse registrationFlowResponse) {
		ConfigurationSection citySection = registrationFlowResponse.getSection("cities");
		ConfigurationField hobField = null;
		if (citySection == null || (hobField = citySection.getField("hob")) == null) {
			Log.e(TAG, "Got cities section:" + citySection + " hob:" + hobField);
			DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
					R.string.error_server, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}, null, false);
		} else {
			ConfigurationSection customFields = registrationFlowResponse
					.getSection("form");
			if (customFields == null) {
				Log.e(TAG, "Got no custom fields, proceeding without any badges");
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
						R.string.error_server, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}, null, false);
				return;
			}
			cityTextView.setText(registrationFlowResponse.getCityName());
			fieldsLayout.removeAllViews();
			fields.clear();
			// Resetting this lets the check after the loop detect a configuration that lacks a
			// phone field.
			mobileEditText = null;
			int id = 1234;
			for (String key : customFields.getFieldsKeySet()) {
				final ConfigurationField field = customFields.getField(key);
				if ("editable_text".equals(field.getType())
						|| "secure".equals(field.getType())) {
					View view = LayoutInflater.from(this).inflate(2130903160,
							null);
					// A title with no matching string resource (id -1) is shown as the raw title.
					int titleStringId = ResourceCache.getStringId(field.getTitle());
					((TextInputLayout) view).setHint(titleStringId == -1 ? field.getTitle()
							: getString(titleStringId));
					EditText editable = (EditText) view.findViewById(R.id.editable_field);
					editable.setInputType(field.getKeyboard());
					addTextChangeListener(editable);
					fieldsLayout.addView(view);
					fields.put(field, editable);
					// The field whose server key is "phone" supplies the number for requestSMS,
					// and its hint shows the raw title rather than a looked-up string.
					if ("phone".equals(field.getServerKey())) {
						mobileEditText = editable;
						((TextInputLayout) view).setHint(field.getTitle());
					}
					// For the password field this replaces the keyboard type from the
					// configuration with the no-suggestions flag alone.
					if ("password".equals(field.getServerKey())) {
						editable.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
				} else if ("dictionary".equals(field.getType())){
					final View customView = LayoutInflater.from(this).inflate(2130903161, null);
					TextView dictionaryTitle = ((TextView) customView.findViewById(R.id.tv_dictionary_title));
					dictionaryTitle.setText(ResourceCache.getString(app, field.getTitle()));
					final TextView dictionaryValue = ((TextView) customView.findViewById(R.id.tv_dictionary_value));
					dictionaryValue.setText(R.string.select);
					fieldsLayout.addView(customView);
					fields.put(field, customView);
					final Map<String, String> options = field.getParams();
					// A dictionary with a single option is preselected, which sets the row's tag
					// and rechecks the done button.
					if (options.size() == 1) {
						String key2 = options.keySet().iterator().next();
						updateDictionaryView(customView, dictionaryValue, key2, options.get(key2));
					}
					customView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Keys and localized labels go to the dialog as parallel arrays; the
							// selected key comes back through the listener and becomes the row's
							// tag.
							String[] keys = options.keySet().toArray(new String[options.keySet().size()]);
							String[] values = new String[keys.length];
							for (int i = 0; i < keys.length; i++) {
								values[i] = ResourceCache.getString(app, options.get(keys[i]));
							}
							DialogFragmentListSingleSelection listDialog = 
									new DialogFragmentListSingleSelection();
							Bundle b = new Bundle();
							b.putStringArray("extra_values_array", values);
							b.putStringArray("extra_keys_array", keys);
							b.putString("extra_title", ResourceCache.getString(
									app, field.getTitle()));
							listDialog.setArguments(b);
							listDialog.show(getSupportFragmentManager(),
									"dictionary_dialog");
							listDialog.setListener(new DialogFragmentListSingleSelection.ListSelectionListener() {
								
								@Override
								public void onItemSelected(String key) {
									updateDictionaryView(customView, dictionaryValue, key, options.get(key));
								}
							});
						}
					});
				}
				id++;
			}
			// A form without a phone field cannot request an SMS, so the activity shows an error
			// and closes.
			if (mobileEditText == null) {
				Log.e(TAG, "No phone field was received");
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
						R.string.error_server, null, null, true);
				finish();
			}
		}
	}

	/**
	 * Stores the chosen option key as the row's tag, the value that validation, analytics and
	 * populateExtraLists read. It then shows the option's localized label and re-evaluates the
	 * done button.
	 */
	private void updateDictionaryView(View customView, TextView dictionaryValue, String key,
			String value) {
		customView.setTag(key);
		dictionaryValue.setText(ResourceCache.getString(app, value));
		enableDoneButton();
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(requestSmsCodeReceiver);
		localBroadcastManager.unregisterReceiver(registrationConfigReciever);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The working dialog is dismissed on start only when neither task is running; otherwise
		// the matching broadcast receiver removes it.
		if ((registerPhoneTask == null || registerPhoneTask.getStatus() != HailoAsyncTask.Status.RUNNING)
				&& (getRegistrationFlowConfigTask == null || getRegistrationFlowConfigTask
						.getStatus() != HailoAsyncTask.Status.RUNNING)) {
			DialogUtils.removeWorkingDialog(this);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including those triggered by error dialogs and by successful verification,
		// plays the same exit transition.
		overridePendingTransition(2130968601, 2130968606);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the SMS verification screen, and its OK result closes registration as well.
		// Code 2 is the city list, and the selected city code triggers a configuration reload.
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			case 2:
				if (resultCode == RESULT_OK && data != null) {
					getRegistrationConfig(data.getStringExtra("com.renmelia.driver.activities.configurable.SELECTED_EXTRA"));
				}
				break;
		}
	}

	/**
	 * Shows the working dialog and requests the configuration for the chosen city. Latitude,
	 * longitude and accuracy are sent as strings from the last known location, or all as null when
	 * none is known; the result comes back through registrationConfigReciever.
	 */
	private void getRegistrationConfig(String cityCode) {
		DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
		Location location = app.getHailoLocationClient().getLastLocation();
		getRegistrationFlowConfigTask = new GetRegistrationFlowConfigTask(app,
				LOAD_REGISTRATION_CONFIG_UNIQUE_BROADCAST, (location != null ? String.valueOf(location.getLatitude()) : null),
						(location != null ? String.valueOf(location.getLongitude()) : null),
						(location != null ? String.valueOf(location.getAccuracy()) : null), cityCode);
		getRegistrationFlowConfigTask.execute();
	}

	/**
	 * Copies field values into the analytics user profile. Only fields tagged with a "crm"
	 * attribute name are sent: text fields by their text, dictionary fields by their selected key.
	 * The names email, phone and name use the dedicated user setters, and any other name becomes a
	 * custom attribute. The city code is then sent as "hob", unless the method returned early
	 * because there are no fields or no current user.
	 */
	private void sendAppboyEvents() {
		if (fields == null || fields.size() == 0){
			return;
		}
		ConfigurationSection customFields = registrationFlowResponse
				.getSection("form");
		if (customFields != null) {
			AppboyUser user = app.getAppboy().getCurrentUser();
			if (user == null) {
				return;
			}
			for (String key : customFields.getFieldsKeySet()) {
				final ConfigurationField field = customFields.getField(key);
				String attributeName = field.getTags().get("crm");
				if (attributeName != null) {
					String fieldValue = null;
					if ("editable_text".equals(field.getType())
							|| "secure".equals(field.getType())) {					
						fieldValue = ((TextView) fields.get(field)).getText().toString();
					} else if ("dictionary".equals(field.getType())) {
						fieldValue = (String) fields.get(field).getTag();
					} else {
						continue;
					}
					if ("email".equals(attributeName)) {
						user.setEmail(fieldValue);
					} else if ("phone".equals(attributeName)) {
						user.setPhoneNumber(fieldValue);
					} else if ("name".equals(attributeName)) {
						user.setFirstName(fieldValue);
					} else {
						AppboyUtils.setAttribute(app, attributeName, fieldValue);
					}
				}
			}
		}
		AppboyUtils.setAttribute(app, "hob",
				registrationFlowResponse.getCityCode());
	}

	private void requestSMS(String mobileNumber) {
		sendAppboyEvents();
		String preferredHob = null;
		// Analytics are sent first, and the preferred hob is passed as null alongside the
		// configuration's city code.
		registerPhoneTask = new PhoneRegisterTask(app, REQUEST_SMS_UNIQUE_BROADCAST, mobileNumber,
				registrationFlowResponse.getCityCode(), preferredHob);
		registerPhoneTask.execute();
		DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
	}

	private BroadcastReceiver requestSmsCodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received code broadcast:" + intent.getAction());
			DialogUtils.removeWorkingDialog(RegistrationActivity.this);
			// A missing error extra defaults to -1 and is reported as an error; only 0 counts as
			// success.
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			if (errorCode == 0) {
				// Form values are flattened into the extra lists right before launch, and request
				// code 1 makes a successful verification finish this screen too.
				populateExtraLists();
				startActivityForResult(new Intent(getApplicationContext(), 
						SmsVerificationActivity.class).putStringArrayListExtra("extra_key_keys_list", extraKeys)
						.putStringArrayListExtra("extra_key_values_list", extraValues)
						.putExtra("extra_key_city", registrationFlowResponse.getCityCode())
						.putExtra("extra_verify_driver_registered", true),
						1);
				overridePendingTransition(2130968605, 2130968601);
			} else {
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
						ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
			}
		}
	};

	private BroadcastReceiver registrationConfigReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A response is applied only when it is present with error code 0; it replaces
			// registrationFlowResponse before the form is rebuilt, so later city codes and
			// analytics use the new configuration.
			if (LOAD_REGISTRATION_CONFIG_UNIQUE_BROADCAST.equals(intent.getAction())) {
				ConfigurationResponse configurationResponse = intent
						.getParcelableExtra("broadcast_object_key");
				int errorCode = intent.getIntExtra("broadcast_error_key",
						-1);
				if (configurationResponse != null && errorCode == 0) {
					parseFields(registrationFlowResponse = configurationResponse);
				} else {
					DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
							ErrorCodes.getErrorDescriptionResource(errorCode),
							null, null, true);
				}
				DialogUtils.removeWorkingDialog(RegistrationActivity.this);
			}
		}
	};
	
	/**
	 * Shows the done button only when every required field has input. The first required text
	 * field that is empty, or required dictionary row without a tag, makes it return with the
	 * button hidden, while optional text fields and null keys are skipped. Example: with phone
	 * required and empty and email optional and filled, the button stays hidden; typing one digit
	 * into phone makes the next call show it.
	 */
	private void enableDoneButton() {
		for (ConfigurationField field : fields.keySet()) {
			if (field == null) {
				continue;
			}
			setToolbarButtonVisible(false);
			if ("editable_text".equals(field.getType())
					|| "secure".equals(field.getType())) {
				if (field.isOptional()) {
					continue;
				}
				if (((TextView) fields.get(field)).length() == 0) {
					return;
				}
			} else if ("dictionary".equals(field.getType())) {
				if (fields.get(field).getTag() == null && !field.isOptional()) {
					return;
				}
			}
		}
		setToolbarButtonVisible(true);
	}
	
	/**
	 * Each text change re-runs enableDoneButton, so the button tracks the current input.
	 */
	private void addTextChangeListener(EditText text) {
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				enableDoneButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	/**
	 * Rebuilds both lists from scratch, so a repeated SMS request adds no duplicates. Text fields
	 * contribute their text and dictionary fields their selected key, in map iteration order, and
	 * "hob" with the city code is always appended last.
	 */
	private void populateExtraLists() {
		extraKeys.clear();
		extraValues.clear();
		for (ConfigurationField field : fields.keySet()) {
			if ("editable_text".equals(field.getType())
					|| "secure".equals(field.getType())) {
				extraKeys.add(field.getServerKey());
				extraValues.add(((TextView) fields.get(field)).getText().toString());
			}
			if ("dictionary".equals(field.getType())) {
				extraKeys.add(field.getServerKey());
				extraValues.add((String) fields.get(field).getTag());
			}
		}
		extraKeys.add("hob");
		extraValues.add(registrationFlowResponse.getCityCode());
	}
}
