/*
 * Fetches the SIE list with a GetSIETask and waits for its GET_SIE local broadcast. On status 0
 * the GetSIEResponse carried in the intent goes to onSieReceived; any other status, including the
 * -1 fallback, shows an error dialog.
 */
package com.renmelia.driver.activities.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.renmelia.activities.AbstractSelectSIEActivity;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.services.blocking_tasks.GetSIETask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.persistance.responses.GetSIEResponse;

/**
 * Fetches the available SIE list and lets the user select one.
 */
public class SelectSIEActivity extends AbstractSelectSIEActivity {
	/**
	 * Both are set in onCreate; the receiver uses app to show its error dialog.
	 */
	private HailoDriverApplication app;
	private LocalBroadcastManager localBroadcastManager;

	private BroadcastReceiver sieReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("broadcast_error_key", -1);
			if (status == 0) {
				// The response travels as a Parcelable under the broadcast object key.
				onSieReceived((GetSIEResponse) intent.getParcelableExtra("broadcast_object_key"));
			} else {
				DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, ErrorCodes.getErrorDescriptionResource(status), null, null, true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((HailoDriverApplication)getApplicationContext());
		localBroadcastManager = app.getLocalBroadcastManager();
		// The receiver is registered before the task is executed so the result broadcast has a
		// receiver in place.
		localBroadcastManager.registerReceiver(sieReceiver, new IntentFilter(BroadcastActions.GET_SIE));
		new GetSIETask(app, BroadcastActions.GET_SIE).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; since the task also starts in onCreate, each
		// new instance fetches the list again.
		localBroadcastManager.unregisterReceiver(sieReceiver);
	}
}
