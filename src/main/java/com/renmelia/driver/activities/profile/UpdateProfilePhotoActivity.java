/*
 * Shows one photo-type profile field in a PhotoConfigFieldFragment and submits the driver's
 * replacement as a blocking profile update. The fragment reports through its listener whether data
 * is filled, which toggles the toolbar button. Pressing the button calls nextStep, and the
 * fragment's result map then starts the update task behind a working dialog. The outcome arrives
 * as a local DRIVER_PROFILE_UPDATE broadcast, handled by a receiver registered in onCreate and
 * unregistered in onDestroy. Fragment state is saved in onSaveInstanceState and reapplied in
 * onResume.
 */
package com.renmelia.driver.activities.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.configuration.BaseConfigFieldFragment;
import com.renmelia.driver.fragments.configuration.PhotoConfigFieldFragment;
import com.renmelia.driver.fragments.configuration.ProfileData;
import com.renmelia.driver.model.DriverProfileItem;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.services.blocking_tasks.UpdateProfileValueBlockingTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class UpdateProfilePhotoActivity extends BaseActivitySecure {

	private static final String TAG = UpdateProfilePhotoActivity.class.getSimpleName();
	private PhotoConfigFieldFragment frag;
	private Bundle savedInstance;

	/**
	 * Closes the working dialog and reads the result code. Only 0 counts as success, and a missing
	 * extra reads as -1, which takes the error path. On error, pressing OK finishes without
	 * setting a result.
	 */
	private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.DRIVER_PROFILE_UPDATE.equals(intent.getAction())) {
				DialogUtils.removeWorkingDialog(UpdateProfilePhotoActivity.this);

				int errorCode = intent.getIntExtra("broadcast_error_key", -1);
				if (errorCode == 0) {
					UpdateProfilePhotoActivity.this.setResult(RESULT_OK);
					finish();
				} else {
					DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
							ErrorCodes.getErrorDescriptionResource(errorCode), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							}, null, false);
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile_photo_layout);
		ConfigurationField configField = getIntent().getParcelableExtra(
				"extra_config_field_key");
		// Only fields of type "photo" are handled. Anything else, including a missing field, is
		// logged and the activity finishes.
		if(configField != null && "photo".equals(configField.getType())){
			setToolbarButtonText(R.string.replace);
			String title = getIntent().getStringExtra("extra_activity_title");
			if(title != null){
				setToolbarTitle(title);
			}
			Bundle data = new Bundle();
			// The fragment is seeded with a one-entry map of the stored item's key and value, plus
			// the item's status under "extra_image_state".
			DriverProfileItem item = driver.getProfileItem(configField.getServerKey());
			data.putString("extra_image_state", item.getStatus());
			HashMap<String, String> profileData = new HashMap<String, String>();
			profileData.put(item.getKey(), item.getValue());
			// On recreation the fragment manager has already put the fragment back in the
			// container, so it is reused and a new one is added only when none is found, which
			// avoids stacking two fragments.
			PhotoConfigFieldFragment restored = (PhotoConfigFieldFragment) getSupportFragmentManager().findFragmentById(R.id.activity_update_photo_profile_container);
			frag = restored != null ? restored : (PhotoConfigFieldFragment) BaseConfigFieldFragment.create(null, configField, new ProfileData(profileData), data);
			// Kept so the fragment's saved state is reapplied in onResume rather than here.
			savedInstance = savedInstanceState;
			if (restored == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.activity_update_photo_profile_container, frag).commitAllowingStateLoss();
			}
			// The listener is set on every onCreate pass, whether the fragment is new or reused.
			frag.setListener(new BaseConfigFieldFragment.Listener() {
				
				@Override
				public void onDataReady(Map<String, String> result) {
					DialogUtils.showWorkingDialog(UpdateProfilePhotoActivity.this, R.string.updating_profile);
					new UpdateProfileValueBlockingTask(app, BroadcastActions.DRIVER_PROFILE_UPDATE, driver.getDriverId(), result).execute();
				}
				
				@Override
				public void onDataFilled() {
					setToolbarButtonVisible(true);
				}
				
				@Override
				public void onDataNotFilled() {
					setToolbarButtonVisible(false);
				}
			});
			
			setToolbarButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					frag.nextStep();
				}
			});
			app.getLocalBroadcastManager().registerReceiver(profileUpdateReceiver, new IntentFilter(BroadcastActions.DRIVER_PROFILE_UPDATE));
		} else {
			Log.e(TAG, "Unexpectedly - there is no configField or config of non-photo type:"+configField);
			finish();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared after use so that later resumes do not reapply the same saved state.
		if(savedInstance != null){
			frag.restoreFragmentState(savedInstance.getBundle("extra_fragment_state"));
			savedInstance = null;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so no broadcast reaches this activity after it
		// is destroyed.
		app.getLocalBroadcastManager().unregisterReceiver(profileUpdateReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onResume reads back through savedInstance.
		outState.putBundle("extra_fragment_state", frag.getFragmentState());
	}
}
