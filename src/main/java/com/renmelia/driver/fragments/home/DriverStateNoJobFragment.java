/*
 * Home-screen panel for a driver without a job. It switches the host activity between its on-shift
 * and off-shift sections, lets the driver turn jobs on or off, start a shift, or follow a
 * migration hint. onCreateView binds views and wires clicks. onResume refreshes and registers two
 * local broadcast receivers, which onPause unregisters, so updates arrive only while resumed. All
 * display state comes from updateUi, which rereads the driver from the cache each time. Clicks are
 * reported through DriverStateNoJobListener.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.migration.MigrationInfoActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.driver.utils.ViewUtils;

/**
 * Fragment displayed when driver isn't in a job.
 */
public class DriverStateNoJobFragment extends BaseFragmentSecure implements FragmentSizeInterface,
		RefreshUiInterface {

	/**
	 * Host callback, set through setDriverStateNoJobListener.
	 */
	private DriverStateNoJobListener listener;

    private TextView hailoJobsOnButton;
    private TextView hailoJobsOffButton;
    private ImageView hailoJobsOnImage;

	private View hailoJobsOnLayout;
	private TextView peakTimeText;
	private View peakTimeLayout;

	/**
	 * Kept so onDestroyView can cancel a tooltip fade still in progress. It is cleared when that
	 * fade ends.
	 */
	private Animation goingHomeAnimation;

	private View migrationLayout;
	private TextView migrationText;
	private TextView migrationLink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_driver_state_no_job, container, false);
        hailoJobsOnButton = (TextView) v.findViewById(R.id.hailoJobsOnButton);
        hailoJobsOffButton = (TextView) v.findViewById(R.id.hailoJobsOffButton);
        hailoJobsOnImage = (ImageView) v.findViewById(R.id.hailoJobsOnImage);
		hailoJobsOnLayout = v.findViewById(R.id.hailoJobsOnLayout);
		peakTimeText = (TextView) v.findViewById(R.id.peaktime);
		peakTimeLayout = v.findViewById(R.id.peaktime_layout);
		migrationLayout = v.findViewById(R.id.migration_layout);
		migrationText = (TextView) v.findViewById(R.id.migrationText);
		migrationLink = (TextView) v.findViewById(R.id.migrationLink);

		// The runnable goes through ViewUtils as a deferred action on the new view, so the
		// listener is called later rather than inside onCreateView.
		onFragmentDisplayed(v, new Runnable() {

			@Override
			public void run() {
				listener.onFragmentDisplayed();
			}
		});

		setListeners(v);

		return v;
	}

	@Override
	public void onDestroyView() {
		if (goingHomeAnimation != null) {
			goingHomeAnimation.cancel();
			goingHomeAnimation = null;
		}
		super.onDestroyView();
	}

	/**
	 * Sets up the button click listeners.
	 */
	protected void setListeners(View v) {
		// Each click rereads the driver from the cache. A disabled city shows a dialog. A verified
		// profile switches jobs on, refreshes and notifies the listener. An unverified profile
		// gets a different dialog.
		hailoJobsOnLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Driver driver = cache.getDriver();
				if (driver != null) {
					if (!I18nManager.getCity().isHailoJobsEnabled()) {
						DialogUtils.showOkDialog(app, getActivity()
								.getSupportFragmentManager(), R.string.hailo_jobs,
								R.string.hailo_jobs_disabled, null, null, false);
					} else if (driver.isDriverProfileVerified()){
                        JobUtils.onHailoJobsOn(app);
                        if ("0".equals(driver.getShiftId())) {
                            updateUi();
                        } else {
                            updateUi();
                        }

                        if(listener != null) {
                            listener.onHailoJobsOnClicked();
                        }
                    } else {
                        DialogUtils
                                .showOkDialog(app, getActivity().getSupportFragmentManager(),
                                        R.string.hailo_jobs_fares, R.string.no_hailo_jobs_msg, null,
                                        null, false);
                    }
				}
			}
		});

		// A disabled city gets the same dialog as the on button. Otherwise jobs are switched off
		// with the reason "driver_on_break", and the listener is notified before the UI refresh.
		hailoJobsOffButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Driver driver = cache.getDriver();
				if (driver != null) {
					if (!I18nManager.getCity().isHailoJobsEnabled()) {
						DialogUtils.showOkDialog(app, getActivity()
								.getSupportFragmentManager(), R.string.hailo_jobs,
								R.string.hailo_jobs_disabled, null, null, false);
					} else {
                        JobUtils.onHailoJobsOff(app, "driver_on_break");
                        if(listener != null) {
                            listener.onHailoJobsOffClicked();
                        }
						updateUi();
					}
				}
			}
		});

		v.findViewById(R.id.startShiftButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onStartShiftClicked();
				}
			}
		});

		// A migrated driver is sent to install. Otherwise the availability flag and the reason
		// extra are read before JobUtils.onHailoJobsOff is called, so they hold the state from
		// before this click. The flag is true when no auto-reject reason is set.
		migrationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MixPanelUtils.sendEvent(app, "mytaxi Later Hint Pressed", null);

				if (driver.isMigrated(app)) {
					MyTaxiUtils.installMyTaxi(app);
				} else {
					// Save current availability state
					prefs.setSavedDriverAvailability(prefs.getAutoRejectOffersReason() == null);

					Intent migrationIntent = new Intent(getActivity(), MigrationInfoActivity.class);
					migrationIntent.putExtra("extra_migration_flow_source", "Later");
					migrationIntent.putExtra("extra_free_busy_state",
							prefs.getAutoRejectOffersReason());

					// Turn off Hailo jobs
                    JobUtils.onHailoJobsOff(app, "reason_in_migration");
					getActivity().startActivity(migrationIntent);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The refresh happens before the receivers are registered, so the view is current even if
		// no broadcast follows.
		refreshUi();

		// Ensure that Hailo jobs bar is updated immediately if peak time has
		// changed
		localBroadcastManager.registerReceiver(peakTimeChangedReceiver, new IntentFilter(
				BroadcastActions.PEAK_TIME_CHANGED));

		// Migration-state updates go through refreshUi, which also guards against a missing driver
		// or a finishing activity.
		localBroadcastManager.registerReceiver(mytaxiStateChangeReceiver, new IntentFilter(
				BroadcastActions.MYTAXI_UPDATE));
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hailo jobs bar updated for peak time changes
		localBroadcastManager.unregisterReceiver(peakTimeChangedReceiver);

		localBroadcastManager.unregisterReceiver(mytaxiStateChangeReceiver);
	}

	@Override
	public void refreshUi() {

		// Driver has logged out? Just in case
		if (cache.getDriver() != null && !getActivity().isFinishing()) {
			updateUi();
		}
	}

	/**
	 * Sets the listener.
	 */
	public void setDriverStateNoJobListener(DriverStateNoJobListener listener) {
		this.listener = listener;
	}

	/**
	 * Only update when important properties change - not just when driver
	 * updated
	 */
	private BroadcastReceiver peakTimeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BroadcastActions.PEAK_TIME_CHANGED.equals(intent.getAction())) {
				updateUi();
			}
		}
	};

	/**
	 * Only update when important properties change - not just when driver
	 * updated
	 */
	private BroadcastReceiver mytaxiStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUi();
		}
	};

	private void updateUi() {
		final Driver d = cache.getDriver();

		if (d != null) {

			// A shift id of "0" means off shift. For example, "0" makes driver_state_off_shift
			// visible and hides driver_state_on_shift.
			final boolean onShift = !"0".equals(d.getShiftId());

			if (onShift) {
				// These sections live in the activity's layout, not in this fragment's view, so
				// they are found through getActivity().
				getActivity().findViewById(R.id.driver_state_on_shift).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.driver_state_off_shift).setVisibility(View.GONE);
			} else {
				getActivity().findViewById(R.id.driver_state_on_shift).setVisibility(View.GONE);
				getActivity().findViewById(R.id.driver_state_off_shift).setVisibility(View.VISIBLE);
			}

			// Configure whether user has selected a preference
			final boolean accept = onShift && TextUtils.isEmpty(prefs.getAutoRejectOffersReason())
					&& I18nManager.getCity().isHailoJobsEnabled();
			hailoJobsOnLayout.setSelected(accept);
			hailoJobsOffButton.setSelected(!accept);

			boolean gohomeEnabledVisible = false;
			// Any exception while reading the profile item, such as a missing item, leaves the
			// flag false. Boolean.parseBoolean is true only for "true", ignoring case.
			try {
				gohomeEnabledVisible = Boolean.parseBoolean(d
						.getProfileItem("going_home_enabled").getValue());
			} catch (Exception e) {
				// No-op.
			}

			boolean gohomeVisible = onShift && d.isGoingHomeActivated() && gohomeEnabledVisible;
			// This is computed before the icon visibility is changed below. It is therefore true
			// only on the update where going-home first becomes visible, which makes the tooltip a
			// one-time hint.
			boolean isGoingHomePopupVisible = gohomeVisible && hailoJobsOnImage.getVisibility() != View.VISIBLE;

			// While going-home shows, the icon replaces the button text. Its selected or
			// unselected image follows accept.
			hailoJobsOnButton.setText(gohomeVisible ? "" : getString(R.string.free_uppercase));
			hailoJobsOnImage.setVisibility(gohomeVisible ? View.VISIBLE : View.INVISIBLE);
			hailoJobsOnImage
					.setImageResource(accept ? R.drawable.ic_goinghome_selected
							: R.drawable.ic_goinghome_unselected);

			final View gohomeTooltipContainer = getView().findViewById(R.id.gohomeHint);
			// The visibility check keeps a second updateUi during the wait from posting another
			// fade. The tooltip fades out 3 * 1000 = 3000 ms after it appears.
			if (isGoingHomePopupVisible && gohomeTooltipContainer.getVisibility() != View.VISIBLE) {
				gohomeTooltipContainer.setVisibility(View.VISIBLE);
				gohomeTooltipContainer.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The animation is stored in the field so onDestroyView can cancel it. The
						// end listener hides the tooltip and clears the field.
						goingHomeAnimation = AnimationUtils.loadAnimation(app, R.anim.fadeout);
						goingHomeAnimation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// Do nothing
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// Do nothing
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								gohomeTooltipContainer.setVisibility(View.GONE);
								goingHomeAnimation = null;
							}
						});
						gohomeTooltipContainer.startAnimation(goingHomeAnimation);
					}
				}, 3 * 1000);
			} else if (!isGoingHomePopupVisible) {
				gohomeTooltipContainer.setVisibility(View.GONE);
			}

			// If driver on peaktime and not going home, show peakTimeLayout
			peakTimeLayout
					.setVisibility((!gohomeVisible
							&& onShift
							&& d.getPriorityDriversConfig() != null && d.getPriorityDriversConfig()
							.isPeakTime(app)) ? View.VISIBLE : View.GONE);
			peakTimeText.setTextColor(getResources().getColorStateList(
					accept ? R.color.job_screen_action_bar_button_selected
							: R.color.job_screen_action_bar_button_unselected));

			// Display Hailo Jobs section differently if driver is currently
			// migrating or is already migrated - show resource depending on both
			if ((d.isOnShift() && ((d.isCanMigrate(app) && !d.isMigrated(app)) || (d.isMigrated(app) && !MyTaxiUtils
					.isMyTaxiInstalled(app))))) {
				migrationLayout.setVisibility(View.VISIBLE);
				migrationText.setText(d.isMigrated(app) ? R.string.you_are_successfully_migrated
						: R.string.we_re_migrating_into_mytaxi);
				migrationLink.setText(d.isMigrated(app) ? R.string.install_my_taxi
						: R.string.find_out_more);
			} else {
				migrationLayout.setVisibility(View.GONE);
			}
		}
	}

	// Interface implementation
	@Override
	public int getTopHeight() {
		// Off shift, this returns the distance from driver_state_off_shift to the top of
		// root_layout. With no driver, or while on shift, it returns 0.
		final Driver d = cache.getDriver();
		return (d != null && "0".equals(d.getShiftId())) ? ViewUtils.getViewDistanceToTop(
				getView(), R.id.driver_state_off_shift, com.renmelia.R.id.root_layout) : 0;
	}

	@Override
	public int getBottomHeight() {
		// This panel takes no space from the bottom of the screen.
		return 0;
	}

	/** Interface for listening for button clicks */
	public interface DriverStateNoJobListener {

		/**
		 * Called from the deferred runnable posted in onCreateView.
		 */
		void onFragmentDisplayed();

		/**
		 * Called only after a verified driver has switched jobs on.
		 */
		void onHailoJobsOnClicked();

        void onHailoJobsOffClicked();

		/**
		 * Called when startShiftButton is tapped. Whatever happens next is up to the host.
		 */
		void onStartShiftClicked();
	}

}
