/*
 * Presents a three-page swipeable tour of the migration, with a page indicator and three actions
 * below it. Migrating now opens the terms screen, passing along the saved free/busy state and flow
 * source. Finding out more opens a city-specific web page, and the later button goes off shift
 * under hard migration and then restores jobs. Back is disabled, so these buttons are the only way
 * to leave, and each analytics event records the 1-based tour page currently shown.
 */
package com.renmelia.driver.activities.migration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.renmelia.adapters.MigrationPagerAdapter;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.ui.PageIndicator;
import com.renmelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationInfoActivity extends BaseActivitySecure {

	/**
	 * Each page pairs an image, a title and a body text with one more int value passed to the
	 * adapter; the order here is the order shown.
	 */
	private static final MigrationPagerAdapter.Page[] PAGES = {
			new MigrationPagerAdapter.Page(R.drawable.migration_tour_1, R.string.we_re_becoming_mytaxi,
					R.string.and_we_are_here_to_help_migrate_your_hailo_account_to_mytaxi,
					2131558535),
			new MigrationPagerAdapter.Page(R.drawable.migration_tour_2, R.string.we_are_in_this_together,
					R.string.you_can_get_jobs_on_mytaxi_while_still_using_hailo_tap_lets_migrate_to_begin, 2131558481),
			new MigrationPagerAdapter.Page(R.drawable.migration_tour_3, R.string.get_behind_the_wheel,
					R.string.you_can_start_using_mytaxi_today_and_get_extra_fares_from_mytaxi_customers, 2131558485) };

	private ViewPager pager;
	private String flowSource;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flowSource = getIntent().getStringExtra("extra_migration_flow_source");

		setContentView(R.layout.activity_migration_info);

		// The pager must exist before the first analytics call, which reads its current page.
		setupViewPager();
		setupListeners();

		SystemEventUtils.sendMigrationEvent(app, "viewMigrationTour");
		sendMixpanelEvent("View Migration Tour");
	}

	private void setupListeners() {
		findViewById(R.id.migration_info_migrate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Migrate Now Button Pressed");
				final Intent termsIntent = new Intent(MigrationInfoActivity.this,
						MigrateTCActivity.class);
				// Forwarded unchanged so that later screens can restore the driver's job state.
				termsIntent.putExtra("extra_free_busy_state",
						getIntent().getStringExtra("extra_free_busy_state"));
				termsIntent.putExtra("extra_migration_flow_source", flowSource);
				startActivity(termsIntent);
				finish();
			}
		});

		// The find out more button
		final View findOutMoreButton = findViewById(R.id.migration_info_find_out_button);
		findOutMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("mytaxi More Button Pressed");

				// The URL comes from the current city's settings.
				final String visitUrl = I18nManager.getCity().getMigrationMoreUrl();
				MiscUtils.openUrl(app, visitUrl);
			}
		});

		// The remind me later button
		final TextView remindLaterButton = ((TextView) findViewById(R.id.migration_info_later_button));
		remindLaterButton.setText(driver.isHardMigration(app) ? R.string.go_off_duty
				: R.string.remind_me_later);
		remindLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMixpanelEvent("Migrate Later Button Pressed");
				// Under hard migration both hard and soft off-shift run, and the home screen is
				// started before this activity closes.
				if (driver.isHardMigration(app)) {
					DriverUtils.goOffShiftHard(app, driver);
					DriverUtils.goOffShiftSoft(app, driver, true);

					// Send the user to the homescreen
					Intent homeaActivity = new Intent(MigrationInfoActivity.this,
							HomeActivity.class);
					startActivity(homeaActivity);
				}

				// Restore free/busy state
				String freeBusyGwState = getIntent().getStringExtra(
						"extra_free_busy_state");
				// This restore runs in either mode: a missing or empty state turns jobs on,
				// otherwise jobs go off with the saved state.
				if (TextUtils.isEmpty(freeBusyGwState)) {
					JobUtils.onHailoJobsOn(app);
				} else {
					JobUtils.onHailoJobsOff(app, freeBusyGwState);
				}

				finish();
			}
		});
	}

	private void setupViewPager() {
		pager = ((ViewPager) findViewById(R.id.migration_info_view_pager));

		final MigrationPagerAdapter adapter = new MigrationPagerAdapter(this,
				getSupportFragmentManager(), pager, PAGES);
		pager.setAdapter(adapter);

		final PageIndicator pageIndicator = (PageIndicator) findViewById(R.id.migration_info_indicator);
		pageIndicator.setup(pager, adapter.getCount());
		// The indicator takes the page listener, so each callback is passed on to the adapter as
		// well; a newly selected page also sends a tour view event for that page.
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				sendMixpanelEvent("View Migration Tour");
				adapter.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				adapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				adapter.onPageScrollStateChanged(state);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Do nothing.
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable back button
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Consuming the back key here, with onBackPressed doing nothing, keeps the tour on
			// screen until a button is used.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendMixpanelEvent(String eventName) {
		try {
			final JSONObject prop = MixPanelUtils.getMixpanelSourceFlowMigrationTypeProperties(
					flowSource, app);
			// getCurrentItem is 0-based, so for example the second page is reported as 2.
			prop.put("Tour Page", pager.getCurrentItem() + 1);
			MixPanelUtils.sendEvent(app, eventName, prop);
		} catch (JSONException e) {
			// A JSON error only logs, and the event is dropped.
			Log.e(TAG, "Failed to create mixpanel event", e);
		}
	}
}
