/*
 * Drives the bottom strip of the home screen: a drawer button, a badge counting prebooked jobs,
 * and one child slot holding at most one banner, chosen among accept rate, next confirmed
 * prebooked job and priority driver. refreshUI decides what the slot shows. It runs on resume and
 * pause, on the shift, peak time, priority and job settle broadcasts received between onStart and
 * onStop, and when the accept rate banner is dismissed. The badge is updated through a driver
 * observer that is registered only while the fragment is resumed and only in cities with
 * prebooking enabled.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.utils.SoundUtil;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

public class HomeBottomFragment extends BaseFragmentSecure {
	
	/**
	 * Every banner is added under this tag so that getDisplayedFragment finds whichever one is
	 * showing.
	 */
	private static final String FRAGMENT_TAG = HomeBottomFragment.class.getSimpleName();

	private View navigationDrawerContainer;
	private View drawerButton;
	private View fragmentContainer;
	private TextView availableJobsCount;

	private HomeBottomListener listener;

	private BroadcastReceiver refreshUiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUI();
		}
	};

	private Driver.PrebookedJobsUpdatedObserver prebookedJobsUpdatedObserver = new Driver.PrebookedJobsUpdatedObserver() {

		@Override
		public void jobsUpdated(int jobsCount, boolean newJobsAvailable) {
			updateNumberOfJobs(jobsCount, newJobsAvailable);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home_screen_bottom, container, false);

		drawerButton = v.findViewById(R.id.drawer_button);
		fragmentContainer = v.findViewById(R.id.fragment_container);
		navigationDrawerContainer = v.findViewById(R.id.navigation_drawer_container);
		availableJobsCount = (TextView) v.findViewById(R.id.available_jobs_count);

		// call this first as a part of initial setup
		setListeners();

		// Chooses the first banner directly, without refreshUI's token, job offer and current job
		// checks.
		displayNextFragment();

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter(BroadcastActions.SHIFT_END);
		intentFilter.addAction(BroadcastActions.SHIFT_START);
		intentFilter.addAction(BroadcastActions.UPCOMING_PEAK_TIME);
		intentFilter.addAction(BroadcastActions.PEAK_TIME_CHANGED);
		intentFilter.addAction(BroadcastActions.PRIORITY_INFO_CHANGED);
		intentFilter.addAction(BroadcastActions.JOB_SETTLE);
		localBroadcastManager.registerReceiver(refreshUiReceiver, intentFilter);

	}

	@Override
	public void onStop() {
		super.onStop();
		localBroadcastManager.unregisterReceiver(refreshUiReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUI();
		if (I18nManager.getCity().isPrebookEnabled() && driver != null) {
			driver.registerPrebookedJobsUpdatedObserver(app, prebookedJobsUpdatedObserver);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		refreshUI();
		// Unregistering depends on the city flag and the driver at pause time, mirroring the
		// registration in onResume.
		if (I18nManager.getCity().isPrebookEnabled() && driver != null) {
			driver.unregisterPrebookedJobsUpdatedObserver(app, prebookedJobsUpdatedObserver);
		}
	}

	private void updateNumberOfJobs(int jobsCount, boolean newJobsAvailable) {
		// Zero hides the badge; otherwise the count is shown and a sound plays only when new jobs
		// are flagged, so (3, true) shows "3" with sound and (3, false) shows it silently.
		if (jobsCount == 0) {
			availableJobsCount.setVisibility(View.GONE);
		} else {
			availableJobsCount.setText(String.valueOf(jobsCount));
			availableJobsCount.setVisibility(View.VISIBLE);

			if (newJobsAvailable) {
				SoundUtil.playSound(app, R.raw.notification);
			}
		}
	}

	private boolean shouldDisplayAcceptRate() {
		// Accept rate is shown only if the city enables it, a driver exists, the shift id is not
		// "0", no next-job banner is flagged and the driver itself reports it should be displayed.
		boolean should = false;
		if (I18nManager.getCity().isShowAcceptRate()) {
			if (driver != null) {
				// don't show when not logged in and when off shift
				if (!"0".equals(driver.getShiftId())) {
					if (!prefs.isNextJobBannerDisplayed()) {
						if (driver.shouldDisplayAcceptRate()) {
							should = true;
						}
					}
				}
			}
		}
		return should;
	}

	private void displayNextFragment() {
		// Accept rate takes precedence; the other banners are decided only after a background
		// lookup of the next prebooked job.
		if (shouldDisplayAcceptRate()) {
			showAcceptRateFragment();
		} else {

			new HailoAsyncTask<Void, Void, PreBookedJob>(){
				@Override
				protected PreBookedJob doInBackground(Void... params) {
					PreBookedJob nextJob = null;
					try {
						// we need "next" job to be a confirmed job
						// i.e. reminder already displayed
						PreBookedJob next = app.getPreBookedJobsDBHelper().getNext().get();
						if (next != null && next.wasReminderDisplayed()) {
							nextJob = next;
						}
					} catch (Exception e) {
						Log.e(TAG, "Unable to get next confirmed job", e);
					}
					return nextJob;
				}

				@Override
				protected void onPostExecute(PreBookedJob nextJob) {
					BaseActivity activity = (BaseActivity) getActivity();
					// The lookup finishes later, so the result is dropped if the activity is
					// finishing or the fragment is detached or being removed.
					if (activity != null && !activity.isFinishing() && isAdded() && !isRemoving()) {
						if (nextJob != null) {
							showNextJobBanner(nextJob);
						} else {
							// reset next job banner flag for current task
							if (prefs.isNextJobBannerDisplayed()) {
								prefs.setNextJobBannerDisplayed(false);
							}
							// we may show priority banner if necessary
							if (driver != null && driver.isOnShift() && !driver.isOnJob() && I18nManager.getCity().isEnabledPriorityDriver()) {
								PriorityDriversConfig priorityConfig = driver.getPriorityDriversConfig();
								// Shows if the driver is on priority, progress should be shown, or
								// peak reminders are enabled and priority is coming; otherwise the
								// slot is cleared.
								if (priorityConfig != null
										&& (priorityConfig.isOnPriority() || priorityConfig.isShowProgress() || (I18nManager.getCity().isPeakTimeReminderEnabled() && priorityConfig.showPriorityIsComing(app)))) {
									showPriorityBanner();
								} else {
									clearFragment();
								}
							} else {
								clearFragment();
							}
						}
					}
				}
			}.execute();
		}
	}

	private Fragment getDisplayedFragment() {
		return getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG);
	}

	private void clearFragment() {
		Fragment displayedFragment = getDisplayedFragment();
		if (displayedFragment != null) {
			getChildFragmentManager().beginTransaction().remove(displayedFragment).commitAllowingStateLoss();
		}
		// INVISIBLE hides the slot but keeps its layout space.
		fragmentContainer.setVisibility(View.INVISIBLE);
	}
	
	private void displayFragment(BaseFragment fragment) {
		fragmentContainer.setVisibility(View.VISIBLE);
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commitAllowingStateLoss();
	}

	private void showPriorityBanner() {
		Fragment displayedFragment = getDisplayedFragment();
		// A banner of the same type that is already shown is kept, so repeated refreshes do not
		// rebuild it; for the next-job banner this holds even when the job differs.
		if (displayedFragment == null || !(displayedFragment instanceof PriorityBannerFragment)) {
			displayFragment(new PriorityBannerFragment());
		}
	}
	
	private void showNextJobBanner(PreBookedJob preBookedJob) {
		// The flag is set before the type check. It keeps the accept rate banner away until
		// displayNextFragment finds no next job and resets it.
		prefs.setNextJobBannerDisplayed(true);
		Fragment displayedFragment = getDisplayedFragment();
		if (displayedFragment == null || !(displayedFragment instanceof NextJobBannerFragment)) {
			displayFragment(NextJobBannerFragment.create(preBookedJob));
		}
	}

	private void showAcceptRateFragment() {
		Fragment displayedFragment = getDisplayedFragment();
		if (displayedFragment == null || !(displayedFragment instanceof AcceptRateFragment)) {
			AcceptRateFragment acceptRateFragment = new AcceptRateFragment();
			acceptRateFragment.setAcceptRateFragmentListener(new AcceptRateFragment.AcceptRateFragmentListener() {
				@Override
				public void onFragmentDismissed() {
					// Dismissing the accept rate banner runs the refresh again, so the slot moves
					// on to the next applicable banner.
					refreshUI();
				}
			});

			displayFragment(acceptRateFragment);
		}
	}

	public void refreshUI() {
		// Nothing changes without a non-empty token and a driver. A job offer clears the slot and
		// hides the drawer, and a current job only clears the slot.
		if (!TextUtils.isEmpty(prefs.getApiToken()) && driver != null) {
			if (prefs.isOfferingJob()) {
				clearFragment();
				onNavigationDrawerDisabled();
			} else if((driver != null && driver.getCurrentJob() != null)){
				clearFragment();
			} else{
				displayNextFragment();
			}
		}
	}

	private void setListeners() {

		drawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.drawerIconClicked();
				}
			}
		});
	}

	public void onNavigationDrawerDisabled() {
		// The view reference is set only in onCreateView, so earlier calls do nothing.
		if (navigationDrawerContainer != null) {
			navigationDrawerContainer.setVisibility(View.INVISIBLE);
		}
	}

	public void onDefaultHomeScreenDisplayed() {
		if (navigationDrawerContainer != null) {
			navigationDrawerContainer.setVisibility(View.VISIBLE);
		}
	}

	public void setListener(HomeBottomListener listener) {
		this.listener = listener;
	}

	/**
	 * The host implements this to react to drawer button taps; taps are ignored while no listener
	 * is set.
	 */
	public interface HomeBottomListener {

		public void drawerIconClicked();
	}
}
