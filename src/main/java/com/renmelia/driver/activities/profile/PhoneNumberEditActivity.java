/*
 * Lets the driver change the phone number and confirm it with an SMS code. The submit button and
 * hint text appear only while the edited number is non-empty and differs from the current one.
 * Submitting shows a working dialog and runs a PhoneRegisterTask that answers on a broadcast
 * action unique to this class. On success the receiver opens SmsVerificationActivity in phone-only
 * mode; when that returns RESULT_OK, this screen passes RESULT_OK on and finishes. The receiver is
 * registered only between onStart and onStop, so a result sent while the screen is stopped is not
 * received here.
 */
package com.renmelia.driver.activities.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.signin.SmsVerificationActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.blocking_tasks.PhoneRegisterTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;

import java.util.ArrayList;
import java.util.UUID;

public class PhoneNumberEditActivity extends BaseActivitySecure
{
	/**
	 * A random UUID is appended once per class load, which keeps this screen's task results apart
	 * from other listeners of the plain REQUEST_SMS action.
	 */
	private static final String REQUEST_SMS_UNIQUE_BROADCAST = BroadcastActions.REQUEST_SMS
			+ UUID.randomUUID().toString();
	
	
	
	private EditText phoneEdit;
	private PhoneRegisterTask requestSmsTas;
	private TextView verifyPhoneText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_number_edit);
		setToolbarTitle(R.string.phone_title);
		setToolbarButtonText(R.string.submit);
		setToolbarButtonVisible(false);

		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		final String initialPhone = driver.getPhoneNumber();
		// The text is set before the watcher is added, so loading the current number does not
		// trigger it.
		phoneEdit.setText(initialPhone);
		
		TextInputLayout textInputLayout=((TextInputLayout)findViewById(R.id.text_input));
		textInputLayout.setHint(getString(R.string.phone_title));
		
		phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Example: typing the number back to its original value hides the button again,
				// and so does clearing the field.
				boolean enabled=!s.toString().equals(initialPhone) && s.toString().length()!=0;
				setToolbarButtonVisible(enabled);
				// verifyPhoneText is assigned below, but the watcher fires only on later edits,
				// after onCreate has set it.
				verifyPhoneText.setVisibility(enabled ? View.VISIBLE:View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});			
		verifyPhoneText=(TextView) findViewById(R.id.verify_phone_text);
		verifyPhoneText.setText(R.string.phone_subtitle);
		verifyPhoneText.setVisibility(View.GONE);

		setToolbarButtonClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogUtils.showWorkingDialog(PhoneNumberEditActivity.this,
						R.string.request_code);
				requestSmsTas = new PhoneRegisterTask(app,
						REQUEST_SMS_UNIQUE_BROADCAST, phoneEdit.getText().toString(),
						I18nManager.getCity().getCityNameShort(), driver.getDriverId());
				requestSmsTas.execute();
			}
		});

	}

	@Override
	protected void onStop()
	{		
		localBroadcastManager.unregisterReceiver(requestCodeReceiver);
		super.onStop();
	}

	@Override
	protected void onStart()
	{		
		// Clears a working dialog left behind unless the request is still running.
		if (requestSmsTas == null
				|| requestSmsTas.getStatus() != HailoAsyncTask.Status.RUNNING)
		{
			DialogUtils.removeWorkingDialog(this);
		}
		localBroadcastManager.registerReceiver(requestCodeReceiver, new IntentFilter(
				REQUEST_SMS_UNIQUE_BROADCAST));

		super.onStart();
	}

	private BroadcastReceiver requestCodeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

			DialogUtils.removeWorkingDialog(PhoneNumberEditActivity.this);

			// A missing error extra reads as -1 and shows the error dialog; only 0 proceeds to
			// verification.
			final int errorCode = intent.getIntExtra("broadcast_error_key", -1);

			if (errorCode == 0)
			{
			

			        // The verification screen takes parallel key and value lists; here the single
			        // pair is "phone" and the number currently in the field.
			        final ArrayList<String> keys=new ArrayList<String>();
			        final ArrayList<String> values=new ArrayList<String>();
			        keys.add("phone");
			        values.add(phoneEdit.getText().toString());				
				// Request code 1 is the value onActivityResult checks to pass the verification
				// result on.
				startActivityForResult(new Intent(getApplicationContext(), SmsVerificationActivity.class)
						.putExtra("extra_key_keys_list", keys)
						.putExtra("extra_key_values_list", values)
						.putExtra("extra_key_city", I18nManager.getCity().getCityNameShort())
						.putExtra("extra_verify_phone_only", true)
						.putExtra("extra_driver_id", driver.getDriverId())
						, 1);				
			}
			else
			{
				DialogUtils.showOkDialog(
						app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);				
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
		// Only a successful verification closes this screen with RESULT_OK; any other result
		// leaves the driver here to edit again.
		if(requestCode==1 && resultCode==RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
		else
		{			
			super.onActivityResult(requestCode, resultCode, data);
		}			
	}	
}
