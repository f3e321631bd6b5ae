/*
 * Collects the SMS code and a new password, checks them, and starts a ResetPasswordTask for the
 * mobile number passed in by ForgotPasswordEnterMobileActivity. The task's outcome comes back as a
 * local broadcast on the RESET_PASSWORD action, which requestCodeReceiver turns into a success or
 * error dialog. The receiver lives from onCreate to onDestroy, while location updates run only
 * between onResume and onPause. On success the activity sets RESULT_OK and finishes, which lets
 * the calling screen close as well.
 */
package com.renmelia.driver.activities.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.services.blocking_tasks.ResetPasswordTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

/**
 * Activity which prompts for an SMS Code and a NEW password.
 */
public class ForgotPasswordActivity extends BaseActivity {

	private EditText smsCodeText;
	private EditText passwordText;
	private CheckBox passwordClearText;

	/**
	 * The same instance is passed to the request in onResume and the removal in onPause, so the
	 * removal matches the registration.
	 */
	private HailoLocationListener locationListener = new HailoLocationListener.DummyHailoLocationListener();

	/**
	 * Kept so onResume can tell whether a reset request is still in flight before clearing the
	 * working dialog.
	 */
	private ResetPasswordTask resetPasswordTask;

	private BroadcastReceiver requestCodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "Received broadcast:" + intent.getAction());

			DialogUtils.removeWorkingDialog(ForgotPasswordActivity.this);

			// -1 is the fallback when the broadcast has no status; it and every other non-zero
			// value go to the error dialog.
			int status = intent.getIntExtra("broadcast_error_key", -1);
			if (status == 0) {

				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.password_reset,
						R.string.password_has_been_successfully_reset, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// ForgotPasswordEnterMobileActivity finishes itself only when it
								// gets RESULT_OK for its reset request, so this result closes both
								// screens.
								ForgotPasswordActivity.this.setResult(RESULT_OK);
								finish();
							}
						}, null, false);
			} else {
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
						ErrorCodes.getErrorDescriptionResource(status), null, null, false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reset_password);

		setToolbarTitle(R.string.verify);
		setToolbarButtonVisible(false);

		smsCodeText = (EditText) findViewById(R.id.codeEdit);
		passwordText = (EditText) findViewById(R.id.passwordEdit);
		passwordClearText = (CheckBox) findViewById(R.id.clearCheckBox);
		setListeners();
		// Registered in onCreate rather than onResume so a result that arrives while the activity
		// is paused still dismisses the working dialog.
		localBroadcastManager.registerReceiver(requestCodeReceiver,
				new IntentFilter(BroadcastActions.RESET_PASSWORD));
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(requestCodeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// A working dialog left over with no reset running is removed; while the task is RUNNING
		// the dialog stays until the broadcast arrives.
		if (resetPasswordTask == null || resetPasswordTask.getStatus() != HailoAsyncTask.Status.RUNNING) {
			DialogUtils.removeWorkingDialog(this);
		}
		LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(), locationListener);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocationUtils.removeUpdates(getApplicationContext(), locationListener);
	}

	private void setListeners() {
		addTextChangeListener(smsCodeText);
		addTextChangeListener(passwordText);

		setToolbarButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: verifyText, then the five-character minimum, then location.
				// For example, code "1234" with password "abc" passes verifyText (-1) and then
				// hits the toast, since 3 < 5.
				int errorMessageId = verifyText();
				if (errorMessageId != -1) {
					DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry, errorMessageId,
							null, null, false);
				} else {
					if (passwordText.length() < 5) {
						Toast.makeText(ForgotPasswordActivity.this, R.string.password_more_chars,
								Toast.LENGTH_SHORT).show();
					} else {
						// Shown before the location check, so the null-location branch must remove
						// it again because no task will broadcast.
						DialogUtils.showWorkingDialog(ForgotPasswordActivity.this, R.string.loading);

						// Uses the last known location from the app's client instead of waiting
						// for a fix; null stops the request with a prompt to switch on GPS.
						Location l = app.getHailoLocationClient().getLastLocation();
						if (l == null) {
							DialogUtils.removeWorkingDialog(ForgotPasswordActivity.this);
							DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
									R.string.unable_to_detect_city_switch_gps, null, null, true);
						} else {
							// launch blocking task
							resetPasswordTask = new ResetPasswordTask(app, BroadcastActions.RESET_PASSWORD,
									getIntent().getStringExtra(ForgotPasswordEnterMobileActivity.EXTRA_MOBILE),
									smsCodeText.getText().toString(), passwordText.getText().toString(), l);

							// No result is returned here; it arrives later through the
							// RESET_PASSWORD broadcast handled by requestCodeReceiver.
							resetPasswordTask.execute();
						}
					}
				}
			}
		});

		passwordClearText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				toggleInputType(isChecked);
			}
		});
	}

	private void toggleInputType(boolean checked) {
		if (checked) {
			// Both variations keep TYPE_CLASS_TEXT; the visible-password variation shows the typed
			// characters and the password variation masks them.
			passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// This is a hack to move cursor to the end of text
		passwordText.setSelection(passwordText.getText().length());
	}

	private void addTextChangeListener(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The same watcher sits on both fields, so whichever one changes, the button shows
				// only when both are non-empty.
				setToolbarButtonVisible(smsCodeText.length() > 0 && passwordText.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Verify if fields have been entered correctly.
	 * 
	 * @return Error resource id or -1 if no errors found
	 */
	private int verifyText() {
		// The password is checked first, so with both fields empty the empty-password message
		// wins; codes of one or two characters give invalid_code, three or more pass.
		int rc = -1;
		if (passwordText.length() == 0) {
			rc = R.string.error_empty_password;
		} else if (smsCodeText.length() < 3) {
			rc = R.string.invalid_code;
		}
		return rc;
	}

}
