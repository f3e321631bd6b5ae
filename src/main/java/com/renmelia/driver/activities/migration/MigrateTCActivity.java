package com.renmelia.driver.activities.migration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.utils.Log;

import org.json.JSONException;

/**
 * Terms screen for the migration. Agreeing leads to car selection when the profile lacks a make or
 * model; otherwise it goes straight to MigrateActivity. Either way this screen finishes.
 */
public class MigrateTCActivity extends BaseActivitySecure {
	private Button continueButton;
	private String flowSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flowSource = getIntent().getStringExtra("extra_migration_flow_source");

		setContentView(R.layout.activity_migrate_tc);

		continueButton = ((Button) findViewById(R.id.migration_tc_continue));
		continueButton.setText(R.string.agree_and_migrate);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Start Migration Terms Button Pressed");
				if (!hasCarMakeModel()) {
					final Intent migrateIntent = new Intent(MigrateTCActivity.this,
							CarSelectionActivity.class);
					migrateIntent.putExtra("extra_migration_flow_source",
							flowSource);
					// The free/busy state is forwarded so a later screen can restore it when the
					// driver leaves the flow.
					migrateIntent.putExtra("extra_free_busy_state", getIntent()
							.getStringExtra("extra_free_busy_state"));
					startActivity(migrateIntent);
				} else {
					final Intent migrateIntent = new Intent(MigrateTCActivity.this,
							MigrateActivity.class);
					// Only the stored ids are passed, so MigrateActivity gets null for the make
					// and model name extras.
					migrateIntent.putExtra("extra_car_model_id",
							driver.getProfileItem("model").getValue());
					migrateIntent.putExtra("extra_car_make_id",
							driver.getProfileItem("manufacturer").getValue());
					migrateIntent.putExtra("extra_free_busy_state", getIntent()
							.getStringExtra("extra_free_busy_state"));
					migrateIntent.putExtra("extra_migration_flow_source", flowSource);
					startActivity(migrateIntent);
				}
				MigrateTCActivity.this.finish();
			}
		});

		// Build migration term link
		final TextView migrationText = (TextView) findViewById(R.id.migration_message);
		final City city = I18nManager.getCity();
		migrationText.setText(Html.fromHtml(getString(R.string.migration_terms_and_cond_links_migrate,
				city.getMigrationTermsUrl(), city.getMigrationPrivacyUrl())));

		// Without LinkMovementMethod, the links in the HTML text would not respond to taps.
		migrationText.setMovementMethod(LinkMovementMethod.getInstance());

		// Set the 'Remind me later' button text based on whether he's using hard
		// mode or not
		final TextView remindMeLaterButton = (TextView) findViewById(R.id.migrate_tc_cancel);
		remindMeLaterButton.setText(driver.isHardMigration(app) ? R.string.go_off_duty
				: R.string.remind_me_later);
		remindMeLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Migrate Later Terms Button Pressed");

				// Under hard migration the driver goes off shift; otherwise the earlier free/busy
				// state is restored.
				if (driver.isHardMigration(app)) {
					// If he's in hard mode, he goes off shift
					DriverUtils.goOffShiftSoft(app, driver, true);
				} else {
					String freeBusyGwState = getIntent().getStringExtra("extra_free_busy_state");
					if (TextUtils.isEmpty(freeBusyGwState)) {
						JobUtils.onHailoJobsOn(app);
					} else {
						JobUtils.onHailoJobsOff(app, freeBusyGwState);
					}
				}

				MigrateTCActivity.this.finish();
			}
		});

		sendMixpanelEvent("View mytaxi Terms Page");
		SystemEventUtils.sendMigrationEvent(app, "viewTermsPage");
	}

	private void sendMixpanelEvent(String eventName) {
		try {
			MixPanelUtils.sendEvent(app, eventName, MixPanelUtils
					.getMixpanelSourceFlowMigrationTypeProperties(flowSource, app));
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create mixpanel event", e);
		}
	}

	/**
	 * True only when both the manufacturer and model values are non-empty.
	 */
	private boolean hasCarMakeModel() {
		return !(TextUtils.isEmpty(driver.getProfileItem("manufacturer").getValue()) || TextUtils
				.isEmpty(driver.getProfileItem("model").getValue()));
	}
}
