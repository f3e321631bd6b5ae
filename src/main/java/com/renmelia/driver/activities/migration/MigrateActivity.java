/*
 * Runs the driver account migration step. It starts a background migrate task with the driver id
 * and car details from the launching intent, then waits for that task's result on a local
 * broadcast. The receiver records the error code and a running failure count, and stores any
 * migration status on the driver profile. It then shows one of three screens: a duplicate-driver
 * dialog, a success view with an install/open button for the target app, or a failure dialog
 * offering retry or alternatives. Both counters survive recreation through the saved instance
 * state and are attached to analytics events.
 */
package com.renmelia.driver.activities.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.profile.SendFeedbackActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.persistence.responses.DriverMigrateResponse;
import com.renmelia.driver.services.blocking_tasks.DriverMigrateTask;
import com.renmelia.driver.ui.dialogs.GenericDialogFragment;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrateActivity extends BaseActivitySecure {

	/**
	 * Error code of the most recent result broadcast, where 0 means success; the analytics helper
	 * reads it to label the retry type.
	 */
	private int lastErrorCode;
	/**
	 * Number of non-zero results received so far, including results of retries started from the
	 * failure dialog.
	 */
	private int failureCount;
	private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without this extra yields -1, which is counted as a failure like any
			// other non-zero code.
			final int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			lastErrorCode = errorCode;
			// Example: results -1, 500, 0 leave failureCount at 2, since a success adds nothing
			// and never resets it.
			failureCount = failureCount + (errorCode == 0 ? 0 : 1);

			DriverMigrateResponse response = intent.getParcelableExtra("broadcast_object_key");
			// Any status the server returned is persisted first, so the success branch below can
			// then overwrite it with the local value.
			if (response != null && response.hasMigrationStatus()) {
				driver.setProfileDetail("migration", response.getMigration());
				driver.save(app);
			}
			// 3322 opens the duplicate-driver dialog and 0 the success view; every other code
			// opens the failure dialog, which is permanent only for 3321 and temporary otherwise.
			if (errorCode == 3322) {
				showDuplicatedDriverDialog();
			} else if (errorCode == 0) {
				response = new DriverMigrateResponse();
				driver.setProfileDetail("migration", "migrated");
				driver.save(app);

				showMigratedUI();
			} else {
				showMigrationFailedDialog(errorCode != 3321);
			}
		}
	};

	private TextView message;
	private TextView installOpenButton;
	private String flowSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flow source is only passed on into analytics properties.
		flowSource = getIntent().getStringExtra("extra_migration_flow_source");

		setContentView(R.layout.activity_migrate);

		// Restores both counters after recreation; on a first launch they start at 0.
		if (savedInstanceState != null) {
			lastErrorCode = savedInstanceState.getInt("extra_last_error_code", 0);
			failureCount = savedInstanceState.getInt("extra_failure_count", 0);
		}

		message = ((TextView) findViewById(R.id.migration_message));
		installOpenButton = ((TextView) findViewById(R.id.migration_install_open_button));

		// Register for broadcasts on migration result
		localBroadcastManager.registerReceiver(migrationReceiver, new IntentFilter(
				BroadcastActions.MIGRATION));

		// This runs after the receiver is registered, so a result broadcast cannot arrive while
		// nothing is listening; it also runs again each time the activity is recreated.
		migrateDriver();

		sendMixpanelEvent("View Migration In Progress Page", false);
		SystemEventUtils.sendMigrationEvent(app, "migrationInProgress");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("extra_last_error_code", lastErrorCode);
		outState.putInt("extra_failure_count", failureCount);
	}

	/**
	 * Writes the same keys as the single-argument overload, so onCreate finds the counters
	 * whichever overload the platform calls.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putInt("extra_last_error_code", lastErrorCode);
		outState.putInt("extra_failure_count", failureCount);
	}

	/**
	 * Each call builds a new task; the car make and model names and ids come from intent extras
	 * and are null for any extra the caller did not set.
	 */
	private void migrateDriver() {
		final DriverMigrateTask task = new DriverMigrateTask(app, BroadcastActions.MIGRATION,
				driver.getDriverId(),
				getIntent().getStringExtra("extra_car_make_name"),
				getIntent().getStringExtra("extra_car_make_id"),
				getIntent().getStringExtra("extra_car_model_name"),
				getIntent().getStringExtra("extra_car_model_id"));
		task.execute();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops a result that arrives after destruction from reaching this
		// activity's views.
		localBroadcastManager.unregisterReceiver(migrationReceiver);
		super.onDestroy();
	}

	/**
	 * Displays the dialog shown when the migration fails. If tempError is true,
	 * we invite the driver to retry the migration. Otherwise we display the
	 * button to move to mytaxi.
	 */
	private void showMigrationFailedDialog(final boolean tempError) {
		// The failure count is attached only to these popup view events.
		sendMixpanelEvent(tempError ? "View Migration Failed Temporary Popup"
				: "View Migration Failed Permanent Popup", true);
		SystemEventUtils.sendMigrationEvent(app, tempError ? "migrationFailedTemp"
				: "migrationFailedPerm");

		// Top button: when the error is temporary it retries with a fresh task; when permanent it
		// opens or installs the target app and closes this screen.
		View.OnClickListener topListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tempError) {
					sendMixpanelEvent(tempError ? "Migration Failed Temporary Retry Button Pressed"
							: "Migration Failed Permanent Retry Button Pressed", false);
					migrateDriver();
				} else {
					sendMixpanelEvent(
							"Migration Failed Permanent New mytaxi Account Button Pressed", false);

					if (MyTaxiUtils.isMyTaxiInstalled(app)) {
						MyTaxiUtils.launchMyTaxi(app);
					} else {
						MyTaxiUtils.installMyTaxi(app);
					}
					finish();
				}
			}
		};

		// Middle button postpones migration, restoring shift or job state before closing.
		View.OnClickListener middleListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent(tempError ? "Migration Failed Temporary Later Button Pressed"
						: "Migration Failed Permanent Later Button Pressed", false);
				restoreApplicationState();
				finish();
			}
		};

		// Bottom button exists only for temporary errors; it opens feedback flagged as
		// migration-related and restores free/busy state without going off shift.
		View.OnClickListener bottomListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Migration Failed Temporary Report Button Pressed", false);
				final Intent intent = new Intent(MigrateActivity.this, SendFeedbackActivity.class);
				intent.putExtra("com.renmelia.driver.activities.profile.EXTRA_MIGRATION_FLAG", true);
				startActivity(intent);
				restoreFreeBusyState();
				finish();
			}
		};

		// A label of 0 with a null listener means no bottom button; the middle label depends on
		// whether hard migration applies.
		MyTaxiUtils.showFailedDialog(
				app,
				getSupportFragmentManager(),
				tempError,
				R.string.we_re_sorry_went_wrong_connection,
				R.string.for_some_reasons_couldnt_comoplete_migration,
				tempError ? R.string.try_again : R.string.new_mytaxi_account,
				driver.isHardMigration(app) ? R.string.go_off_duty : R.string.try_again_later,
				tempError ? R.string.send_us_a_report : 0, topListener, middleListener,
				tempError ? bottomListener : null);
	}

	/**
	 * Under hard migration the driver goes off shift instead of resuming jobs; otherwise the saved
	 * free/busy state is reapplied.
	 */
	private void restoreApplicationState() {
		if (driver.isHardMigration(app)) {
			// Go off shift for hard migration
			DriverUtils.goOffShiftSoft(app, driver, true);
		} else {
			restoreFreeBusyState();
		}
	}

	private void restoreFreeBusyState() {
		// Restore free/busy state
		String freeBusyGwState = getIntent().getStringExtra("extra_free_busy_state");
		// A missing or empty saved state turns jobs back on; any other value switches jobs off
		// with that state.
		if (TextUtils.isEmpty(freeBusyGwState)) {
			JobUtils.onHailoJobsOn(app);
		} else {
			JobUtils.onHailoJobsOff(app, freeBusyGwState);
		}
	}

	public void showMigratedUI() {
		message.setText(getMigratedMessage());

		// Set the install/open button
		installOpenButton.setVisibility(View.VISIBLE);
		installOpenButton.setText(getInstallOpenMyTaxiButtonLabel());
		installOpenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				installOrStartMyTaxiAndFinish();
				// Sent after finish(); finish only schedules the close, so this event still goes
				// out.
				sendMixpanelEvent("Migration Complete Open mytaxi Button Pressed", false);
			}
		});

		// The button is already visible at this point, so this event carries the install/open
		// detection property.
		sendMixpanelEvent("View Migration Complete Page", false);
		SystemEventUtils.sendMigrationEvent(app, "migrationCompleted");
	}

	public void showDuplicatedDriverDialog() {
		String body = getString(R.string.good_news_please_login_mytaxi_phone,
				driver.getPhoneNumber());
		GenericDialogFragment.Builder dialogBuilder = new GenericDialogFragment.Builder();
		dialogBuilder.withTitle(R.string.migration_not_required);
		dialogBuilder.withBody(body);
		// The dialog cannot be cancelled and has a single button, which restores state and hands
		// off to the target app.
		dialogBuilder.withCancelable(false);
		dialogBuilder.withUppercaseButtons(false);
		GenericDialogFragment.ButtonSpec.Builder buttonSpecBuilder = new GenericDialogFragment.ButtonSpec.Builder();
		buttonSpecBuilder.withLabel(getString(R.string.login_to_mytaxi));
		buttonSpecBuilder.withClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Already mytaxi User Popup Button Pressed", false);
				installOrStartMyTaxiAndFinish();
			}
		});
		dialogBuilder.addButton(buttonSpecBuilder.build());
		GenericDialogFragment dialog = dialogBuilder.build();
		dialog.show(getSupportFragmentManager(), "migrated_dialog");

		sendMixpanelEvent("View Already mytaxi User Popup", false);
		SystemEventUtils.sendMigrationEvent(app, "migrationAlreadyUser");
	}

	/**
	 * Restores the free/busy state, finishes this activity and then opens the
	 * mytaxi app, or starts its installation if it is not installed.
	 */
	public void installOrStartMyTaxiAndFinish() {
		// State is restored and the close is scheduled before the handoff, and the event sent
		// records whether the app was opened or its install started.
		restoreFreeBusyState();
		finish();
		if (MyTaxiUtils.isMyTaxiInstalled(app)) {
			MyTaxiUtils.launchMyTaxi(app);
			SystemEventUtils.sendMigrationEvent(app, "openMytaxi");
		} else {
			MyTaxiUtils.installMyTaxi(app);
			SystemEventUtils.sendMigrationEvent(app, "installMytaxi");
		}
	}

	public String getInstallOpenMyTaxiButtonLabel() {
		// Both this label and the migrated message check installation at call time, so they match
		// the state when the success view is shown.
		return MyTaxiUtils.isMyTaxiInstalled(app) ? getString(R.string.open_my_taxi) : getString(R.string.install_my_taxi);
	}

	public int getMigratedMessage() {
		return MyTaxiUtils.isMyTaxiInstalled(app) ? R.string.great_almost_done_open
				: R.string.great_almost_done_install;
	}

	private void sendMixpanelEvent(String eventName, boolean sendFailureCount) {
		try {
			final JSONObject prop = MixPanelUtils.getMixpanelSourceFlowMigrationTypeProperties(
					flowSource, app);
			// Example: lastErrorCode 0 gives None, 3321 gives Permanent, and -1 or any other code
			// gives Temporary.
			prop.put("Retry Type", lastErrorCode == 0 ? "None"
					: lastErrorCode == 3321 ? "Permanent"
							: "Temporary");
			// Install detection is reported only once the success view has made the button
			// visible.
			if (installOpenButton.getVisibility() == View.VISIBLE) {
				prop.put("Detect mytaxi",
						MyTaxiUtils.isMyTaxiInstalled(app) ? "Open" : "Install");
			}
			if (sendFailureCount) {
				prop.put("Migration Failed Count", failureCount);
			}
			MixPanelUtils.sendEvent(app, eventName, prop);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create mixpanel event", e);
		}
	}
}
