/*
 * Lets the driver change the password through a two-field masked form and a background
 * ChangePasswordTask. The toolbar button appears only while the fragment reports both fields
 * filled. Pressing it shows a working dialog and starts the task with the current and new
 * password. The task answers with a local broadcast on CHANGE_PASSWORD, which the receiver turns
 * into either a success dialog that closes the screen or an error dialog. The receiver stays
 * registered from onCreate to onDestroy, so a result arriving while the activity is paused is
 * still handled.
 */
package com.renmelia.driver.activities.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.reusable.MaskedFieldsFragment;
import com.renmelia.driver.services.blocking_tasks.ChangePasswordTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;

public class ChangePasswordActivity extends BaseActivity {

	private MaskedFieldsFragment fieldsFragment;
	private ChangePasswordTask changePasswordTask;

	private BroadcastReceiver changePasswordReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			DialogUtils.removeWorkingDialog(ChangePasswordActivity.this);

			// A missing extra yields -1 and takes the error path; only 0 counts as success.
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			if (errorCode == 0) {

				// Dismissing the success dialog finishes the activity; the error dialog has no
				// listener, so the form stays open for another try.
				DialogUtils.showOkDialog(app, getSupportFragmentManager(),
						R.string.password_changed, R.string.never_tell_password,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						}, null, false);

			} else {

				DialogUtils.showOkDialog(app, getSupportFragmentManager(),
						R.string.change_password,
						ErrorCodes.getErrorDescriptionResource(errorCode),
						null, null, true);

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);

		setToolbarButtonText(R.string.done_uppercase);

		setToolbarTitle(R.string.change_password);

		FragmentManager fm = getSupportFragmentManager();
		fieldsFragment = (MaskedFieldsFragment) fm.findFragmentById(R.id.fields_frag);
		// After recreation the fragment manager already holds the fragment, so a new one is added
		// only on first creation, which avoids duplicates.
		if (fieldsFragment == null) {
			fieldsFragment = MaskedFieldsFragment.newInstance(getString(R.string.current_password),
					   InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
					   getString(R.string.new_password),
					   InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			fm.beginTransaction().add(R.id.fields_frag,fieldsFragment).commit();
		}
		fieldsFragment.setMaskedFieldsListener(new MaskedFieldsFragment.MaskedFieldsListener()
		{
			@Override
			public void onEmptyField()
			{
				setToolbarButtonVisible(false);
			}

			@Override
			public void onCompletedFields()
			{
				setToolbarButtonVisible(true);
			}
		});

		setToolbarButtonClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// Change password
		localBroadcastManager.registerReceiver(changePasswordReceiver,
				new IntentFilter(BroadcastActions.CHANGE_PASSWORD));
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(changePasswordReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Make sure dialog is hidden unless the task is still running
		if (changePasswordTask == null || changePasswordTask.getStatus() != HailoAsyncTask.Status.RUNNING) {
			DialogUtils.removeWorkingDialog(this);
		}
	}

	private void submit() {

		final String[] values = fieldsFragment.getValues();

		// Values come back in the order the fragment was created with: current password first, new
		// password second.
		final String curPassword = values[0];
		final String newPassword = values[1];

		DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);

		changePasswordTask = new ChangePasswordTask(app,
				BroadcastActions.CHANGE_PASSWORD, curPassword, newPassword, driver.getDriverId());
		changePasswordTask.execute();
	}
}
