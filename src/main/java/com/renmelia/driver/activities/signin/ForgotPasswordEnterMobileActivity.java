/*
 * Asks for a mobile number and sends it with the last known location in a SendSMSCodeTask, whose
 * outcome arrives as a local broadcast on the SEND_CODE action. On status 0 the receiver opens
 * ForgotPasswordActivity for a result, passing the number under EXTRA_MOBILE; otherwise it shows
 * the error for that status. When the reset screen returns RESULT_OK this activity finishes too.
 * The receiver is registered from onCreate to onDestroy, and location updates run only while
 * resumed.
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
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.services.blocking_tasks.SendSMSCodeTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

/**
 * Activity which prompts for a mobile number for retrieving a password.
 */
public class ForgotPasswordEnterMobileActivity extends BaseActivity {

	/**
	 * Matched in onActivityResult to recognise the reply from ForgotPasswordActivity.
	 */
	private static final int REQ_CODE_RESET_PASSWORD = 1;

	private EditText phonenumberEdit;

	/**
	 * Kept so onResume can clear the working dialog once a created task is no longer running.
	 */
	private SendSMSCodeTask sendSmsCodeTask;

	private BroadcastReceiver requestSmsCodeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Received broadcast:" + intent.getAction());
			DialogUtils.removeWorkingDialog(ForgotPasswordEnterMobileActivity.this);

			int status = intent.getIntExtra("broadcast_error_key", -1);
			if (status == 0) {
				// The number is read from the field again when the broadcast arrives, and sent
				// under the key ForgotPasswordActivity reads.
				startActivityForResult(new Intent(getApplicationContext(), ForgotPasswordActivity.class)
						.putExtra(EXTRA_MOBILE, phonenumberEdit.getText().toString()), REQ_CODE_RESET_PASSWORD);
			} else {
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
						ErrorCodes.getErrorDescriptionResource(status), null, null, false);
			}
		}
	};

	/**
	 * Package-private so ForgotPasswordActivity can read the number with the same key.
	 */
	static final String EXTRA_MOBILE = "extra_key_mobile_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password_number_activity);

		setToolbarTitle(R.string.reset_password);
		setToolbarButtonVisible(false);
		setToolbarButtonText(R.string.reset_uppercase);

		phonenumberEdit = (EditText) findViewById(R.id.editTextMobile);
		phonenumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text shows the button; no format check is made here.
				setToolbarButtonVisible(phonenumberEdit.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setToolbarButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPressed();
			}
		});

		localBroadcastManager.registerReceiver(requestSmsCodeReceiver, new IntentFilter(
				BroadcastActions.SEND_CODE));
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(requestSmsCodeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no task created yet nothing is removed; a running task keeps its dialog until the
		// receiver removes it.
		if (sendSmsCodeTask != null && sendSmsCodeTask.getStatus() != HailoAsyncTask.Status.RUNNING) {
			DialogUtils.removeWorkingDialog(this);
		}

		// Paired with removeUpdates in onPause using the same listener instance.
		LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(), locationListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocationUtils.removeUpdates(getApplicationContext(), locationListener);
	}

	private void sendPressed() {
		String mobileNumber = phonenumberEdit.getText().toString();

		// Only emptiness is checked before the request is sent.
		if (mobileNumber.length() > 0) {
			Location l = app.getHailoLocationClient().getLastLocation();
			if (l == null) {
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
						R.string.unable_to_detect_city_switch_gps, null, null, true);
			} else {
				// Stays up until requestSmsCodeReceiver removes it on the SEND_CODE broadcast.
				DialogUtils.showWorkingDialog(this, R.string.sending_code);
				sendSmsCodeTask = new SendSMSCodeTask(app, BroadcastActions.SEND_CODE, mobileNumber, l);
				sendSmsCodeTask.execute();
			}
		} else {
			DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.invalid_mobile,
					R.string.please_enter_valid_mobile, null, null, false);
		}
	}

	/**
	 * Ignores each fix; sendPressed reads the last known location from the app's location client
	 * instead.
	 */
	private HailoLocationListener locationListener = new HailoLocationListener() {

		@Override
		public void onLocationChanged(Location location) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_RESET_PASSWORD:
			// Only a successful reset closes this screen; any other result leaves the user here to
			// try again.
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
		}
	}
}
