/*
 * Lists the available pre-booked jobs and refreshes them on pull-to-refresh, from the menu, after
 * returning from details or filters, and on a timer while the fragment is started. Each refresh
 * shows the spinner, hides the list and starts a task whose outcome comes back as an
 * AVAILABLE_JOBS local broadcast. The receiver then shows either the grouped jobs or an error
 * dialog. Two swipe-refresh containers swap between a job list and an empty state, and
 * currentSwipeRefresh tracks which one is showing so the spinner and menu follow it. The driver's
 * stored prebook filter shapes both the request and the filter button text.
 */
package com.renmelia.driver.activities.jobs_list;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.adapters.AvailablePreBookJobsAdapter;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.services.blocking_tasks.GetAvailablePreBookJobsTask;
import com.renmelia.driver.utils.ColorUtils;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.ListUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;

import java.util.List;

public class AvailablePreBookJobsFragment extends BaseFragmentSecure {

    /**
     * Registered for location updates in onCreate and removed in onDestroy, so the registration
     * spans the fragment's whole lifetime.
     */
    private HailoLocationListener locationListener = new HailoLocationListener.DummyHailoLocationListener();

    private ListView jobsListView;

    private Button filtersButton;

    private View filtersNoJobsButton;

    private View allJobsButton;

    private SwipeRefreshLayout jobsSwipeRefresh;

    private SwipeRefreshLayout noJobsSwipeRefresh;

    /**
     * Set only by showJobsLayout and null until its first call, so showRefreshing must not run
     * before then.
     */
    private SwipeRefreshLayout currentSwipeRefresh;

    private View jobsFilterLayout;

    private View noJobsFilterLayout;

    private TextView errorMessage;

    /**
     * Each message refreshes the list and then reschedules itself, giving a repeating poll on the
     * main thread. onStart starts it and onStop removes pending messages, so polling runs only
     * while the fragment is started.
     */
    private Handler refreshJobListHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // refresh list of jobs
            refreshListOfJobs();

            // Schedule refresh of list of jobs
            refreshListOfJobsDelayed();
        }
    };

    private BroadcastReceiver availableJobsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the fragment is detached are dropped, since getActivity
            // would return null for the dialog below.
            if (!isAdded()) {
                return;
            }

            // Called before displayJobs switches layouts, so it captures and stops the spinner of
            // the container that started refreshing.
            showRefreshing(false);
            jobsListView.setVisibility(View.VISIBLE);

            // A missing extra yields -1, which falls into the error branch; only 0 counts as
            // success, and the jobs are then read from the driver model rather than the intent.
            int errorCode =
                intent.getIntExtra("broadcast_error_key", -1);

            if (errorCode == 0) {
                displayJobs(driver.getAvailablePrebookedJobs());
            } else {
                DialogUtils.showOkDialog(app, getActivity().getSupportFragmentManager(),
                    R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode), null, null,
                    false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        LocationUtils.requestLocationUpdatesWithDefaultParams(app, locationListener);
    }

    @Override
    public void onDestroy() {
        LocationUtils.removeUpdates(app, locationListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.available_prebook_jobs_layout, container, false);

        initViewsAndListeners(view);
        // Must precede refreshListOfJobs, because that sets the spinner through
        // currentSwipeRefresh, which this call assigns.
        showJobsLayout(false);
        // Hides the empty state that showJobsLayout(false) just made visible, so no "no jobs"
        // message shows before the first result arrives.
        noJobsSwipeRefresh.setVisibility(View.GONE);
        refreshListOfJobs();
        refreshFiltersText();

        // Registered here and unregistered in onDestroyView, so each created view has one
        // registration.
        app.getLocalBroadcastManager().registerReceiver(availableJobsReceiver,
            new IntentFilter(BroadcastActions.AVAILABLE_JOBS));

        // Tracking
        MixPanelUtils.sendEvent(app, "Viewing Available", null);

        return view;
    }

    /**
     * Initialise views and listeners
     */
    public void initViewsAndListeners(View view) {
        this.jobsListView = (ListView) view.findViewById(R.id.jobs_list);

        this.jobsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only Parcelable items open the details screen; any other item is ignored.
                // Details are started for a result so that an OK result triggers a reload in
                // onActivityResult.
                if (item instanceof Parcelable) {
                    Parcelable selectedJob = (Parcelable) item;
                    Intent intent =
                        new Intent(getActivity(), PreBookedJobDetailsActivity.class).putExtra(
                            "extra_job_details_key", selectedJob);

                    // Tracking
                    MixPanelUtils.sendEvent(app, "Click through to job details", null);

                    startActivityForResult(intent, 3344);
                }
            }
        });

        jobsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        ColorUtils.setSwipeToRefreshColors(jobsSwipeRefresh);
        // Both containers reload the same way, so a pull on either the list or the empty state
        // starts refreshListOfJobs.
        jobsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshListOfJobs();
            }
        });

        noJobsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainerNoJobs);
        ColorUtils.setSwipeToRefreshColors(noJobsSwipeRefresh);
        noJobsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshListOfJobs();
            }
        });

        filtersButton = (Button) view.findViewById(R.id.get_prebook_jobs);
        filtersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilters();
            }
        });

        filtersNoJobsButton = view.findViewById(R.id.get_prebook_jobs2);
        filtersNoJobsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilters();
            }
        });

        this.jobsFilterLayout = view.findViewById(R.id.filterlayout);
        this.noJobsFilterLayout = view.findViewById(R.id.filterlayout_no_jobs);
        this.errorMessage = (TextView) view.findViewById(R.id.error_message);

        this.allJobsButton = view.findViewById(R.id.show_all_jobs);
        this.allJobsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets every filter field and saves before reloading, so refreshListOfJobs reads
                // the cleared type and the 0,0 coordinates.
                driver.setPrebookFilterType(Driver.PrebookFilterType.ALL_JOBS);
                driver.setPrebookFilterDisplayText("");
                driver.setPrebookFilterLat(0.0);
                driver.setPrebookFilterLon(0.0);
                driver.save(app);
                refreshListOfJobs();
            }
        });
    }

    public void showFilters() {
        startActivityForResult(new Intent(getActivity(), PreBookFiltersActivity.class), 3345);
    }

    /**
     * With jobs true, the list container and its filter bar show. Otherwise the empty state shows,
     * with its filter bar only if the city enables filters and a filter other than ALL_JOBS is
     * active. Example: filters enabled, NEAR_ME active and no jobs gives the no-jobs filter bar
     * and the filter-specific message.
     */
    private void showJobsLayout(boolean jobs) {
        jobsSwipeRefresh.setVisibility(jobs ? View.VISIBLE : View.GONE);
        noJobsSwipeRefresh.setVisibility(jobs ? View.GONE : View.VISIBLE);
        currentSwipeRefresh = jobs ? jobsSwipeRefresh : noJobsSwipeRefresh;

        boolean showFiltersOnJobs = I18nManager.getCity().isShowPrebookFilters() && jobs;
        boolean showFilterOnNoJobs =
            I18nManager.getCity().isShowPrebookFilters() && !jobs
                    && driver.getPrebookFilterType() != Driver.PrebookFilterType.ALL_JOBS;
        jobsFilterLayout.setVisibility(showFiltersOnJobs ? View.VISIBLE : View.GONE);
        noJobsFilterLayout.setVisibility(showFilterOnNoJobs ? View.VISIBLE : View.GONE);
        errorMessage
            .setText(showFilterOnNoJobs ? R.string.there_no_jobs_for_this_filter
                    : R.string.there_are_currently_no_available_jobs);

        refreshFiltersText();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshListOfJobsDelayed();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopRefreshListOfJobsDelayed();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.jobs_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.menu_refresh);
        // Hides the refresh item while a refresh is running; showRefreshing invalidates the menu
        // so this check runs again after each change.
        refresh.setVisible(!currentSwipeRefresh.isRefreshing());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            refreshListOfJobs();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the details request (3344) and the filters request (3345) reload the list only on
        // RESULT_OK; the filters request also updates the button text.
        if ((requestCode == 3344 || requestCode == 3345)
                && resultCode == Activity.RESULT_OK) {
            refreshListOfJobs();
            if (requestCode == 3345) {
                refreshFiltersText();
            }
        }
    }

    /**
     * Update filter Text on the Button
     */
    public void refreshFiltersText() {
        // Custom display text takes priority. Otherwise the filter type picks a fixed label, and
        // any type not listed, including ALL_JOBS, shows the all-jobs label.
        String prebookFilterDisplayText = driver.getPrebookFilterDisplayText();
        if (!TextUtils.isEmpty(prebookFilterDisplayText)) {
            filtersButton.setText(prebookFilterDisplayText);
        } else {
            switch (driver.getPrebookFilterType()) {
            case AIRPORTS:
                filtersButton.setText(R.string.airports);
                break;
            case NEAR_MY_HOME:
                filtersButton.setText(R.string.near_my_home);
                break;
            case NEAR_ME:
                filtersButton.setText(R.string.near_me);
                break;
            default:
                filtersButton.setText(R.string.all_jobs);
            }
        }
    }

    /**
     * Trigger refreshListOfJobs with delay. Delay is determined by the city
     */
    private void refreshListOfJobsDelayed() {
        // Removing any pending message first keeps a single scheduled refresh, so repeated calls
        // do not stack polls.
        stopRefreshListOfJobsDelayed();
        refreshJobListHandler.sendEmptyMessageDelayed(1, I18nManager.getCity()
            .getPrebookListPollIntervalMs());
    }

    /**
     * Stop refresh of the list of jobs
     */
    private void stopRefreshListOfJobsDelayed() {
        refreshJobListHandler.removeMessages(1);
    }

    /**
     * Request the list of available jobs; the result arrives through the available jobs broadcast
     */
    private void refreshListOfJobs() {
        showRefreshing(true);
        jobsListView.setVisibility(View.GONE);

        // May be null when no location is known; the task then gets null latitude, longitude and
        // accuracy strings.
        Location location = app.getHailoLocationClient().getLastLocation();

        // For NEAR_ME with a known location, the filter centre is the current position; otherwise
        // the stored filter coordinates are used. For example, NEAR_ME with no location falls back
        // to the saved lat/lon.
        double filterLat = driver.getPrebookFilterLat();
        if (driver.getPrebookFilterType() == Driver.PrebookFilterType.NEAR_ME && location != null) {
            filterLat = location.getLatitude();
        }
        double filterLon = driver.getPrebookFilterLon();
        if (driver.getPrebookFilterType() == Driver.PrebookFilterType.NEAR_ME && location != null) {
            filterLon = location.getLongitude();
        }
        String filterType = driver.getPrebookFilterType().getApiName();

        // Cities without prebook filters send 0,0 and an empty filter type, whatever the driver
        // has stored.
        if (!I18nManager.getCity().isShowPrebookFilters()) {
            filterLat = 0.0;
            filterLon = 0.0;
            filterType = "";
        }

        GetAvailablePreBookJobsTask task =
            new GetAvailablePreBookJobsTask(app, BroadcastActions.AVAILABLE_JOBS,
                location != null ? String.valueOf(location.getLatitude()) : null,
                location != null ? String.valueOf(location.getLongitude()) : null,
                location != null ? String.valueOf(location.getAccuracy()) : null, filterLat,
                filterLon, filterType);
        task.execute();
    }

    /**
     * Show or hide the refreshing indicator and update the options menu
     */
    private void showRefreshing(final boolean refreshing) {
        // Captured in a local so the posted runnable acts on the container that was current at
        // call time, even if showJobsLayout swaps containers before it runs.
        final SwipeRefreshLayout swipeRefreshLayout = currentSwipeRefresh;
        // Posting defers the change until the view's queue runs it. The menu is invalidated only
        // while the fragment is still attached and its activity is not finishing.
        swipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
                FragmentActivity activity = getActivity();
                if (isAdded() && activity != null && !activity.isFinishing()) {
                    activity.supportInvalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Group and set in adapter the list of jobs provided. Groups are split using the date of each
     * job
     */
    private void displayJobs(List<PreBookedJob> jobs) {
        // An empty list switches to the empty state and keeps the old adapter, which stays hidden
        // with its container.
        showJobsLayout(!jobs.isEmpty());

        if (!jobs.isEmpty()) {
            // Group jobs by date
            AvailablePreBookJobsAdapter adapter =
                new AvailablePreBookJobsAdapter(app, ListUtils.groupByDate(jobs));
            jobsListView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        app.getLocalBroadcastManager().unregisterReceiver(availableJobsReceiver);
    }
}
