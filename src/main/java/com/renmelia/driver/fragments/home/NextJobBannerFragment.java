/*
 * Shows a one-line banner with the pickup time of a pre-booked job passed in at creation. Tapping
 * the banner logs an analytics event and opens the accepted-job details screen for that same job,
 * and each time the view is built a second event records that the banner was shown.
 */
package com.renmelia.driver.fragments.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.jobs_list.AcceptedPreBookedJobDetailsActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.utils.DateTimeUtils;

public class NextJobBannerFragment extends BaseFragmentSecure {

	private PreBookedJob preBookedJob;

	/**
	 * Stores the job in the arguments bundle under "key_job", which onCreateView reads back, so
	 * the fragment must be built through this method for getArguments() to hold the job.
	 */
	public static NextJobBannerFragment create(PreBookedJob preBookedJob) {
		Bundle args = new Bundle();
		args.putParcelable("key_job", preBookedJob);
		NextJobBannerFragment fragment = new NextJobBannerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_next_pre_booked_job, container, false);
		preBookedJob = getArguments().getParcelable("key_job");

		TextView pickupTimeText = (TextView) view.findViewById(R.id.pickup_time);
		pickupTimeText.setText(DateTimeUtils.getShortTime(app, preBookedJob.getPickup().getTime()));

		view.findViewById(R.id.next_job_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MixPanelUtils.sendEvent(app, "Click banner", null);
				startActivity(new Intent(getActivity(), AcceptedPreBookedJobDetailsActivity.class).putExtra(
						"extra_job_details_key", preBookedJob));
			}
		});

		MixPanelUtils.sendEvent(app, "Show banner", null);

		return view;
	}

}
