/*
 * Lets the driver edit one profile text value, described by a ConfigurationField passed in the
 * intent, and submit it to the server. The title, subtitle, hint, input type, starting value and
 * an optional maximum length come from the field and from intent extras. The submit toolbar button
 * only appears once the text differs from the starting value. On click, the value is validated, a
 * working dialog is shown and an update task runs with a one-entry map keyed by the field's server
 * key. The answer arrives as a DRIVER_PROFILE_UPDATE local broadcast, which closes the screen with
 * RESULT_OK on success or shows an error dialog.
 */
package com.renmelia.driver.activities.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.services.blocking_tasks.UpdateProfileValueBlockingTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;

public class ProfileEditTextFieldActivity extends BaseActivitySecure {
	private ConfigurationField config;
	private EditText editField;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it only handles
     * broadcasts while this activity exists.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BroadcastActions.DRIVER_PROFILE_UPDATE.equals(intent.getAction())) {
                DialogUtils.removeWorkingDialog(ProfileEditTextFieldActivity.this);
                // The default of -1 means a broadcast without the error extra counts as a failure;
                // only 0 is success.
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                if (errorCode == 0) {
                    ProfileEditTextFieldActivity.this.setResult(RESULT_OK);
                    finish();
                } else {
                    // On failure the screen stays open so the driver can retry; the dialog's click
                    // listener comes from logoutUserIfNeededOnClick.
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(errorCode),
                            logoutUserIfNeededOnClick(), null, true);
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903236);

		setToolbarButtonText(R.string.submit);

		Intent intent = getIntent();
		String title = intent.getStringExtra("extra_activity_title_key");
		if (title != null) {
			setToolbarTitle(title);
		}

		// The field extra is required, because getTitle() is called on it with no null check.
		config = intent.getParcelableExtra("extra_configuration_field");

		String descriptionTitle = config.getTitle();
		if (descriptionTitle != null && descriptionTitle.length() > 0) {
			((TextView) findViewById(R.id.field_description_title))
					.setText(descriptionTitle);
		} else {
			findViewById(R.id.field_description_title).setVisibility(View.GONE);
		}

		String descriptionSubtitle = config.getSubtitle();
		if (descriptionSubtitle != null && descriptionSubtitle.length() > 0) {
			((TextView) findViewById(R.id.field_description_subtitle))
					.setText(descriptionSubtitle);
		} else {
			findViewById(R.id.field_description_subtitle).setVisibility(
					View.GONE);
		}

		editField = (EditText) findViewById(R.id.field_value);
		// The field's keyboard value is used directly as the EditText input type.
		editField.setInputType(config.getKeyboard());

		String hint = config.getHint1();
		if (hint != null) {
			((TextInputLayout) findViewById(R.id.field_value_wrapper))
					.setHint(hint);
		}

        // Kept final for the watcher below; if the extra is absent, any text change shows the
        // submit button, because equals(null) is false.
        final String currentValue = intent.getStringExtra("extra_current_value_key");
        if (currentValue != null) {
			editField.setText(currentValue);
		}

		// The default of 0 means no length filter is applied.
		int textMaxLength = intent.getIntExtra("extra_text_max_length", 0);
		if (textMaxLength > 0) {
			editField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					textMaxLength) });
		}

		setToolbarButtonVisible(false);
		editField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence newText, int start,
					int before, int count) {
				// submit is only offered once the value differs from the current one
				setToolbarButtonVisible(!newText.toString().equals(currentValue));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

        setToolbarButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation shows its own error and returns false on bad input, in which case
				// nothing is sent.
				if (ProfileEditTextFieldActivity.this.config
						.validateFieldAndShowError(ProfileEditTextFieldActivity.this,
								getSupportFragmentManager(),
								editField.getText().toString())) {
					try {
                        // This working dialog is removed by the receiver when the update broadcast
                        // arrives.
                        DialogUtils.showWorkingDialog(ProfileEditTextFieldActivity.this, R.string.updating_profile);
						HashMap<String, String> profileItems = new HashMap<String, String>();
						profileItems.put(
								ProfileEditTextFieldActivity.this.config
										.getServerKey(), editField.getText()
										.toString());
						// The task is given the same action string that the receiver filters on,
						// which ties the result back to this screen.
						new UpdateProfileValueBlockingTask(
                                app,
                                BroadcastActions.DRIVER_PROFILE_UPDATE,
								cache.getDriver().getDriverId(), profileItems)
								.execute();
					} catch (Exception e) {
						Log.e(TAG,
								"Could not schedule update profile task", e);
						DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry, R.string.update_profile_failed,
								null, null, true);
					}
				}
			}
		});

        // Receipt goes through the local broadcast manager only, with a filter for the single
        // update action.
        localBroadcastManager.registerReceiver(profileUpdateReceiver,
                new IntentFilter(BroadcastActions.DRIVER_PROFILE_UPDATE));
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(profileUpdateReceiver);
    }
}
