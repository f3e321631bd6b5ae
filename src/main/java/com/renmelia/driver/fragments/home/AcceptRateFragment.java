/*
 * Shows a short-lived banner with the count for the driver's most recently recorded job outcome:
 * ignored, rejected or accepted. Ignored and rejected use the red background, and accepted uses
 * the green one. The banner is built only when the city allows it, the driver is on a shift, no
 * next-job banner is showing, the driver's own flag permits it and the last count type is set.
 * Otherwise the listener is told at once that the banner was dismissed. Tapping it opens the stats
 * screen where the city enables stats. After eight seconds it fades out, clears the last count
 * type, hides itself and notifies the listener.
 */
package com.renmelia.driver.fragments.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.job.StatsActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver.JobCountTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that displays counter for jobs
 */
public class AcceptRateFragment extends BaseFragmentSecure {

	/**
	 * Optional host callback. While it is null, dismissals are dropped, so it must be set before
	 * onCreateView runs to hear the immediate-dismiss case.
	 */
	private AcceptRateFragmentListener acceptRateFragmentListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_accept_rate, container, false);

		// Only display accept rate if in a supported city, driver in a shift,
		// and hasn't already received new job
		if (I18nManager.getCity().isShowAcceptRate() && !"0".equals(driver.getShiftId())
				&& !prefs.isNextJobBannerDisplayed() && driver.shouldDisplayAcceptRate()
				&& driver.getLastJobcountType() != JobCountTypes.NOT_SET) {

			// These are final because the click listener, the animation listener and the delayed
			// runnable capture them.
			final TextView acceptRateCounter = (TextView) v.findViewById(R.id.accept_rate_counter);
			final TextView acceptRateText = (TextView) v.findViewById(R.id.accept_rate_text);
			final View background = v.findViewById(R.id.accept_rate_background);

			// The three type checks are exclusive. For IGNORED with a count of 1, the counter
			// shows "1" and getQuantityString picks the plural form for one.
			if (driver.getLastJobcountType() == JobCountTypes.IGNORED) {
				int ignored = driver.getIgnoredJobs();
				acceptRateCounter.setText(String.valueOf(ignored));
				acceptRateText.setText(getResources().getQuantityString(R.plurals.ignored_jobs,
						ignored));
			}

			if (driver.getLastJobcountType() == JobCountTypes.REJECTED) {
				int rejected = driver.getRejectedJobs();
				acceptRateCounter.setText(String.valueOf(rejected));
				acceptRateText.setText(getResources().getQuantityString(R.plurals.rejected_jobs,
						rejected));
			}

			// Styling for ignored and rejected is applied once, after either branch has set its
			// text.
			if (driver.getLastJobcountType() == JobCountTypes.IGNORED
					|| driver.getLastJobcountType() == JobCountTypes.REJECTED) {
				background.setBackgroundResource(R.drawable.accept_rate_red_background);
				acceptRateCounter.setTextColor(getResources().getColor(2131558564));
				acceptRateText.setTextColor(getResources().getColor(2131558564));
			}

			if (driver.getLastJobcountType() == JobCountTypes.ACCEPTED) {
				int accepted = driver.getAcceptedJobs();
				acceptRateCounter.setText(String.valueOf(accepted));
				acceptRateText.setText(getResources().getQuantityString(R.plurals.accepted_jobs,
						accepted));
				background.setBackgroundResource(R.drawable.accept_rate_green_background);
				acceptRateCounter.setTextColor(getResources().getColor(2131558564));
				acceptRateText.setTextColor(getResources().getColor(2131558564));

			}

			background.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (I18nManager.getCity().isStatsEnabled()) {
						JSONObject paramsJson = new JSONObject();
						// A JSONException only skips the analytics event. The stats screen is
						// still opened below.
						try {
							paramsJson.put("Source", "Banner");
							MixPanelUtils.sendEvent(app, "View Stats", paramsJson);
						} catch (JSONException e) {
							// Do nothing
						}

						Intent statsIntent = new Intent(getActivity(), StatsActivity.class);
						statsIntent.putExtra("extra_error_code", 0);
						startActivity(statsIntent);
					}
				}
			});

			final View layout = v.findViewById(R.id.accept_rate_layout);

			final Animation fadeoutAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.fadeout);
			fadeoutAnim.setAnimationListener(new Animation.AnimationListener() {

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
					// Resetting the type makes the outer condition false on the next onCreateView,
					// so each recorded outcome is shown only once.
					driver.setLastJobCountType(JobCountTypes.NOT_SET);
					layout.setVisibility(View.GONE);
					notifyListener();
				}
			});

			// The fade starts after 8 * 1000 = 8000 ms, posted on the background view so it runs
			// on the UI thread.
			background.postDelayed(new Runnable() {

				@Override
				public void run() {
					background.startAnimation(fadeoutAnim);
				}
			}, 8 * 1000);

		} else {
			// The host gets the same dismissal callback as the faded path, so it proceeds the same
			// way whether or not the banner was shown.
			notifyListener();
		}

		return v;
	}

	private void notifyListener() {
		if (acceptRateFragmentListener != null) {
			acceptRateFragmentListener.onFragmentDismissed();
		}
	}

	public void setAcceptRateFragmentListener(AcceptRateFragmentListener acceptRateFragmentListener) {
		this.acceptRateFragmentListener = acceptRateFragmentListener;
	}

	/**
	 * Listener
	 */
	public static interface AcceptRateFragmentListener {

		void onFragmentDismissed();
	}

}
