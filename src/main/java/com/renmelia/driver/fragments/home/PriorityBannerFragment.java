/*
 * Drives a home-screen banner that either reminds the driver of the next peak time or shows
 * priority status as a progress donut and icon, chosen from the driver's PriorityDriversConfig.
 * While resumed, it re-renders on priority, settlement and peak-time broadcasts. Tapping the
 * priority area either opens PriorityActivity directly or, when the config asks for fresh data,
 * shows a spinner and runs PriorityStatusTask. That task's result comes back on an action unique
 * to this instance and either opens the details or shows an error dialog.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.priority.PriorityActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.services.blocking_tasks.PriorityStatusTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.DateTimeUtils;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PriorityBannerFragment extends BaseFragmentSecure {

	private MagicProgressCircle progressDonut;
	private ImageView priorityIcon;
	private TextView peakTimeText;
	private View priorityBannerLayout;
	private View peakTimeLayout;
	private View priorityLayout;
	private View priorityProgressBar;
	
	/**
	 * A random UUID is appended so the status task started by this instance replies on an action
	 * that no other instance listens to.
	 */
	private final String UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER = BroadcastActions.HAILO_PRIORITY_STATUS + UUID.randomUUID().toString();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_priority_banner, container, false);

		progressDonut = (MagicProgressCircle) view.findViewById(R.id.progress_donut);
		priorityIcon = (ImageView) view.findViewById(R.id.priority_icon);
		priorityBannerLayout = view.findViewById(R.id.priority_banner_layout);
		peakTimeLayout = view.findViewById(R.id.peak_time_layout);
		peakTimeText = ((TextView) view.findViewById(R.id.peak_time_text));
		priorityLayout = view.findViewById(R.id.priority_layout);
		priorityProgressBar = view.findViewById(R.id.priority_progress_bar);

		setListeners();
		refreshInformation();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(BroadcastActions.PRIORITY_INFO_CHANGED);
		filter.addAction(BroadcastActions.JOB_SETTLE);
		filter.addAction(BroadcastActions.UPCOMING_PEAK_TIME);
		filter.addAction(BroadcastActions.PEAK_TIME_CHANGED);
		// Both receivers are active only between onResume and onPause, so broadcasts sent while
		// the fragment is paused, including a status result, are not received by it.
		localBroadcastManager.registerReceiver(priorityChangeReceiver, filter);
		
		localBroadcastManager.registerReceiver(priorityStatusReceiver, new IntentFilter(UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER));
	}

	@Override
	public void onPause() {
		super.onPause();

		localBroadcastManager.unregisterReceiver(priorityChangeReceiver);
		localBroadcastManager.unregisterReceiver(priorityStatusReceiver);
	}

	private BroadcastReceiver priorityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshInformation();
		}
	};
	
	private BroadcastReceiver priorityStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to -1 and so takes the error branch. Only 0 counts as
			// success, after which the fresh config is rendered and the details screen is opened.
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			if (errorCode == 0) {
				refreshPriorityInformation();
				showPriorityDetails();
			} else {
				refreshInformation();
				DialogUtils.showOkDialog(app, getChildFragmentManager(), R.string.sorry, ErrorCodes.getErrorDescriptionResource(errorCode),
						null, null, true);
			}
		}
	};

	private void setListeners() {

		priorityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
				if (priorityDriversConfig != null) {
					// A null config makes the tap do nothing. Otherwise the stored server time
					// offset in seconds is passed to the config to decide whether to fetch fresh
					// status before opening the details.
					if (priorityDriversConfig.mustRefreshInformation(prefs.getServerTimeDeltaSeconds())) {
						showPriorityProgressBar();
						new PriorityStatusTask(app, UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER).execute();
					} else {
						showPriorityDetails();
					}
				}
			}
		});
	}

	public void showPriorityDetails() {
		startActivity(new Intent(getActivity(), PriorityActivity.class));
	}
	
	private void showPriorityProgressBar() {
		priorityBannerLayout.setVisibility(View.VISIBLE);
		peakTimeLayout.setVisibility(View.GONE);
		priorityProgressBar.setVisibility(View.VISIBLE);
		priorityLayout.setVisibility(View.VISIBLE);
		priorityIcon.setVisibility(View.GONE);
		progressDonut.setVisibility(View.GONE);
	}
	
	private void showPriorityNoProgressBar() {
		priorityBannerLayout.setVisibility(View.VISIBLE);
		peakTimeLayout.setVisibility(View.GONE);
		priorityProgressBar.setVisibility(View.GONE);
		priorityLayout.setVisibility(View.VISIBLE);
		priorityIcon.setVisibility(View.VISIBLE);
		progressDonut.setVisibility(View.VISIBLE);
	}

	/**
	 * Picks one of three states. No config hides the whole banner, an enabled city reminder with
	 * priority coming shows the peak time, and anything else falls through to the priority view.
	 * Nothing changes while driver is null.
	 */
	private void refreshInformation() {
		if (driver != null) {
			PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
			if (priorityDriversConfig == null) {
				priorityBannerLayout.setVisibility(View.GONE);
			} else if (I18nManager.getCity().isPeakTimeReminderEnabled() && priorityDriversConfig.showPriorityIsComing(app)) {
				refreshPeakTimeInformation();
			} else {
				refreshPriorityInformation();
			}
		}
	}

	/**
	 * Unlike refreshInformation, this method dereferences the driver and its config without
	 * checks, so both must be non-null when the status receiver calls it. With neither progress
	 * nor priority, the banner is hidden. With progress, the donut shows the completed percentage
	 * next to a small on or off icon. With priority alone, the donut that
	 * showPriorityNoProgressBar made visible is hidden again and the big on icon is used.
	 */
	private void refreshPriorityInformation() {
		
		PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
		if (!priorityDriversConfig.isShowProgress() && !priorityDriversConfig.isOnPriority()) {
			priorityBannerLayout.setVisibility(View.GONE);
		} else {
			showPriorityNoProgressBar();
			if (priorityDriversConfig.isShowProgress()) {
				progressDonut.setVisibility(View.VISIBLE);
				progressDonut.setPercent(priorityDriversConfig.getCompletedPercentage());
				priorityIcon.setImageResource(priorityDriversConfig.isOnPriority() ? R.drawable.map_priority_small_on : R.drawable.map_priority_small_off);
			} else {
				progressDonut.setVisibility(View.GONE);
				priorityIcon.setImageResource(R.drawable.map_priority_big_on);
			}
		}
	}

	private void refreshPeakTimeInformation() {
		priorityBannerLayout.setVisibility(View.VISIBLE);
		peakTimeLayout.setVisibility(View.VISIBLE);
		priorityLayout.setVisibility(View.GONE);
		// The config gives the next peak time in seconds, which is converted to milliseconds
		// before formatting; for example, 1,800 s becomes 1,800,000 ms.
		peakTimeText.setText(DateTimeUtils.getShortTime(app, TimeUnit.SECONDS.toMillis(driver.getPriorityDriversConfig().getNextOnPeakTimeSec(app))));
	}

}
