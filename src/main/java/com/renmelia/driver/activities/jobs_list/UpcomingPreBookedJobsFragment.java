/*
 * Lists the driver's accepted prebooked jobs and opens a details screen when one is tapped. With
 * no jobs, it shows an empty view with a button that calls the listener. Loading is asynchronous:
 * retrieveListOfJobs shows the refresh spinner and starts a task that ends with a local
 * ACCEPTED_JOBS broadcast. The receiver stops the spinner and schedules the next job reminder. On
 * success it reads the jobs from the driver object and fills the list grouped by date. A refresh
 * runs on every resume and on swipe-down; the receiver is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.adapters.AvailablePreBookJobsAdapter;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.services.blocking_tasks.GetAcceptedPreBookJobsTask;
import com.renmelia.driver.utils.ColorUtils;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.ListUtils;

import java.util.List;

public class UpcomingPreBookedJobsFragment extends BaseFragmentSecure {

    public interface UpcomingPrebookedJobsListener {
        void onAvailableJobsSelected();
    }

    /**
     * Set by the hosting pager; while it is null, the empty-view button does nothing.
     */
    private UpcomingPrebookedJobsListener listener;
    private ListView jobsListView;
    private View noJobsView;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upcoming_prebooked_jobs, container, false);

        this.jobsListView = (ListView) view.findViewById(R.id.jobsList);
        this.noJobsView = view.findViewById(R.id.noJobsFound);

        View availableJobsButton = view.findViewById(R.id.startAcceptingPrebookedJobs);
        availableJobsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAvailableJobsSelected();
                }
            }
        });

        jobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only Parcelable items open the details screen; other rows of the grouped adapter
                // are ignored.
                if (item instanceof Parcelable) {
                    Parcelable parcelableExtra = (Parcelable) item;
                    getActivity().startActivity(new Intent(getActivity(), AcceptedPreBookedJobDetailsActivity.class)
                            .putExtra("extra_job_details_key", parcelableExtra));
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        ColorUtils.setSwipeToRefreshColors(swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveListOfJobs();
            }
        });

        app.getLocalBroadcastManager().registerReceiver(acceptedJobsReceiver, new IntentFilter(BroadcastActions.ACCEPTED_JOBS));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        retrieveListOfJobs();
    }

    @Override
    public void onDestroyView() {
        localBroadcastManager.unregisterReceiver(acceptedJobsReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver acceptedJobsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment is detached, when views and the child
            // fragment manager can no longer be used, so it is dropped.
            if (!isAdded()) {
                return;
            }
            swipeRefreshLayout.setRefreshing(false);

            // A missing extra reads as -1 and is handled like any non-zero error code.
            int error = intent.getIntExtra("broadcast_error_key", -1);

            app.scheduleNextJobReminder();

            if (error == 0) {
                // The job list is read from driver, not from the intent.
                setJobs(driver.getAcceptedPrebookedJobs());
            } else {
                DialogUtils.showOkDialog(app, getChildFragmentManager(),
                        R.string.error, ErrorCodes.getErrorDescriptionResource(error), null, null, false);
            }
        }
    };

    private void retrieveListOfJobs() {
        // Posted to the view's queue so the spinner is set once the view is attached, including
        // when called from onResume.
        swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
        });

        new GetAcceptedPreBookJobsTask(app, BroadcastActions.ACCEPTED_JOBS).execute();
    }

    private void setJobs(List<PreBookedJob> jobs) {
        // An empty list swaps in the no-jobs view; the hidden list keeps its previous adapter.
        if (jobs.isEmpty()) {
            noJobsView.setVisibility(View.VISIBLE);
            jobsListView.setVisibility(View.GONE);

        } else {
            noJobsView.setVisibility(View.GONE);
            jobsListView.setVisibility(View.VISIBLE);
            // A new adapter is built on every update instead of refreshing the old one.
            jobsListView.setAdapter(new AvailablePreBookJobsAdapter(app, ListUtils.groupByDate(jobs)));
        }
    }

    public void setListener(UpcomingPrebookedJobsListener listener) {
        // PreBookJobsActivity sets this when its pager builds the accepted page; a listener set
        // later only affects clicks made after that.
        this.listener = listener;
    }
}
