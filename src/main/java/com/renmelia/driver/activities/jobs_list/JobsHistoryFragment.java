/*
 * Shows the driver's past jobs grouped by day, with pull-to-refresh and a menu to refresh or
 * delete the whole history. Two SwipeRefreshLayouts, one holding the list and one for the empty
 * state, are swapped by showJobsLayout, and currentSwipeRefresh points at whichever is visible.
 * refreshListOfJobs starts GetJobHistoryTask, whose result arrives as a JOB_HISTORY local
 * broadcast. That result is grouped into day summaries and set on a new adapter. Delete all asks
 * for confirmation, then starts ClearJobsHistoryTask, whose CLEAR_JOB_HISTORY broadcast switches
 * to the empty layout. Both receivers live from onCreateView to onDestroyView.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.adapters.JobsHistoryAdapter;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.model.jobhistory.DaySummary;
import com.renmelia.driver.persistence.responses.JobsHistoryResponse;
import com.renmelia.driver.services.blocking_tasks.ClearJobsHistoryTask;
import com.renmelia.driver.services.blocking_tasks.GetJobHistoryTask;
import com.renmelia.driver.utils.ColorUtils;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class JobsHistoryFragment extends BaseFragmentSecure {

    private ListView jobsListview;
    private SwipeRefreshLayout currentSwipeRefresh;
    private SwipeRefreshLayout jobsSwipeRefresh;
    private SwipeRefreshLayout noJobsSwipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	 
    	super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jobs_history_fragment, container, false);
        jobsListview = ((ListView) view.findViewById(R.id.jobsListview));
		jobsListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The cast requires every adapter item to be Parcelable; activityFor then picks
				// the screen from the item's class.
				startActivity((Parcelable) adapter.getItemAtPosition(position));
			}
		});
        
        // Registered per view and unregistered in onDestroyView, so a recreated view registers
        // again without leaving duplicates behind.
        localBroadcastManager.registerReceiver(jobHistoryReceiver, new IntentFilter(
                BroadcastActions.JOB_HISTORY));
        
        localBroadcastManager.registerReceiver(clearJobHistoryReceiver,
                new IntentFilter(BroadcastActions.CLEAR_JOB_HISTORY));
        
        jobsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.jobsSwipeRefresh);
        ColorUtils.setSwipeToRefreshColors(jobsSwipeRefresh);
        jobsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                refreshListOfJobs();
            }
        });
        
        noJobsSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.noJobsSwipeRefresh);
        ColorUtils.setSwipeToRefreshColors(noJobsSwipeRefresh);
        noJobsSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                refreshListOfJobs();
            }
        });
        
        // Must run before refreshListOfJobs, because showRefreshing reads currentSwipeRefresh,
        // which is only assigned here.
        showJobsLayout(false);
        refreshListOfJobs();
		return view;
    }
    
    private void showJobsLayout(boolean show) {
        jobsSwipeRefresh.setVisibility(show ? View.VISIBLE : View.GONE);
        noJobsSwipeRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
        currentSwipeRefresh = show ? jobsSwipeRefresh : noJobsSwipeRefresh;
    }
    
    private void refreshListOfJobs() {
        // With no driver, no request is sent and no spinner is shown.
        if (driver != null) {
            showRefreshing(true);
            // The result comes back as a JOB_HISTORY broadcast, which stops the spinner in
            // jobHistoryReceiver.
            new GetJobHistoryTask(app, BroadcastActions.JOB_HISTORY, -1L, -1L, 10000, -1).execute();
		}
	}
    
    private void showRefreshing(final boolean refreshing) {
        // Captured now, so the posted runnable acts on the layout that was current at call time
        // even if showJobsLayout swaps layouts before it runs.
        final SwipeRefreshLayout swipeRefreshLayout = currentSwipeRefresh;
        // Posting runs the change after pending view work, and the menu is invalidated only after
        // the refresh state changes, so onPrepareOptionsMenu reads the new state.
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(refreshing);
                final FragmentActivity activity = getActivity();
                // The runnable can run after the fragment is detached or its activity is
                // finishing, so the menu is only invalidated while both are live.
                if (isAdded() && activity != null && !activity.isFinishing()) {
                    activity.supportInvalidateOptionsMenu();
                }
            }
        });
    }
    
    private final BroadcastReceiver jobHistoryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stopped first, on the layout that started spinning, before showJobsLayout may switch
            // to the other one.
            showRefreshing(false);
			int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			JobsHistoryResponse jobsHistoryResponse = intent.getParcelableExtra("broadcast_object_key");
			// Success needs both a 0 code and a response; a missing code reads as -1.
			if (errorCode == 0 && jobsHistoryResponse != null) {
			    final List<HistoricJob> jobs = jobsHistoryResponse.getJobs();
			    boolean jobsExist = !jobs.isEmpty();
                // An empty list shows the empty layout and leaves any earlier adapter on the
                // hidden list.
                showJobsLayout(jobsExist);
			    if (jobsExist) {
                    jobsListview.setAdapter(new JobsHistoryAdapter(app, summaryOf(jobs)));
                    getActivity().supportInvalidateOptionsMenu();
			    }
            }
            else {
                // Every failure shows the same connection message, whatever the error code was.
                DialogUtils.showOkDialog(app, getChildFragmentManager(),
                        R.string.error, R.string.connection_failed, null, null, false);
                
            }
            
        }
    };
	
    private final BroadcastReceiver clearJobHistoryReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Removes the working dialog shown when the deletion was confirmed in deleteAll.
            DialogUtils.removeWorkingDialog(getActivity());
            
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            
            if (errorCode == 0) {
            	  // After a successful clear, the empty layout is shown without fetching again,
            	  // and the menu is rebuilt so delete all disappears.
            	  showJobsLayout(false);
                  getActivity().supportInvalidateOptionsMenu();
            }
            else {
                DialogUtils.showOkDialog(app, getChildFragmentManager(),
                        R.string.error, ErrorCodes.getErrorDescriptionResource(errorCode),
                        null, null, true);
            }
            
        }
    };

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        localBroadcastManager.unregisterReceiver(jobHistoryReceiver);
        localBroadcastManager.unregisterReceiver(clearJobHistoryReceiver);

    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.jobs_history_optionsmenu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The refresh item is hidden while the current layout is spinning.
        menu.findItem(R.id.action_refresh).setVisible(!currentSwipeRefresh.isRefreshing());
        // Delete all shows only when the list layout is visible, its adapter has at least one row
        // and the city enables history deletion.
        menu.findItem(R.id.action_delete_all).setVisible(
                jobsSwipeRefresh.getVisibility() == View.VISIBLE 
                && jobsListview.getAdapter() != null
                && jobsListview.getAdapter().getCount() > 0
                && I18nManager.getCity().isJobsHistoryDeleteEnabled());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.action_refresh:
            refreshListOfJobs();
            break;
        case R.id.action_delete_all:
            deleteAll();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    
    private void deleteAll()
    {
    	// Only the confirm button has a listener; cancel just closes the dialog.
    	DialogUtils.showTwoButtonsDialog(app, getChildFragmentManager(), R.string.caution,  R.string.delete_all_jobs, R.string.delete_all, R.string.cancel, new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				DialogUtils.showWorkingDialog(getActivity(), R.string.please_wait);
				new ClearJobsHistoryTask(app, BroadcastActions.CLEAR_JOB_HISTORY).execute();
			}}, null, true, false);
    }
    
    private void startActivity(Parcelable clickedItem)
    {
		// The clicked item is passed under the same key that JobHistoryReportActivity reads for
		// its job.
		final Intent intent = new Intent(getActivity().getApplicationContext(), activityFor(clickedItem))
				.putExtra("extra_job_key", clickedItem);
		startActivity(intent);
	}
    
    private Class<?> activityFor(Parcelable clickedItem) 
    {
		// Any item that is not a HistoricJob, such as a DaySummary, opens DaySummaryActivity.
		return clickedItem instanceof HistoricJob ? JobHistoryDetailsActivity.class
				: DaySummaryActivity.class;
	}
    
	// Groups consecutive jobs created on the same day into one summary per day
	private List<DaySummary> summaryOf(List<HistoricJob> jobs) {
	    // Summaries keep the input order, so same-day jobs separated by a job from another day
	    // land in separate summaries.
	    final List<DaySummary> summaries = new ArrayList<DaySummary>();
	    int previousDay = -1;
	    int previousYear = -1;
	    DaySummary previousDaySummary = null;
	    
	    final Calendar todayCal = Calendar.getInstance();
	    // Days are compared by DAY_OF_YEAR and YEAR. Two consecutive jobs on, for example, day 42 of
	    // different years get one summary each.
	    final int today = todayCal.get(Calendar.DAY_OF_YEAR);
	    final int todayYear = todayCal.get(Calendar.YEAR);
	    // Subtracting through Calendar rolls over month and year: on 1 January, yesterday becomes
	    // day 365 or 366 of the previous year.
	    todayCal.add(Calendar.DAY_OF_MONTH, -1);
	    final int yesterday = todayCal.get(Calendar.DAY_OF_YEAR);
	    final int yesterdayYear = todayCal.get(Calendar.YEAR);
	    
		for (int i = 0; i < jobs.size(); i++) {
			final HistoricJob job = jobs.get(i);
			
			Calendar calendar = Calendar.getInstance();
	     	// getCreated is read as seconds and converted to milliseconds; days are then taken in
	     	// the device's default time zone.
	     	calendar.setTimeInMillis(job.getCreated() * 1000L);
			int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
			// A new summary starts on the first job or when the day changes; for example, jobs at
			// 23:50 and at 00:10 the next day get two summaries.
			if (previousDay == -1 || previousDay != currentDay || previousYear != calendar.get(Calendar.YEAR)) {

				final String date;
				final int jobDay = calendar.get(Calendar.DAY_OF_YEAR);
				final int jobYear = calendar.get(Calendar.YEAR);
				// Today and yesterday get fixed labels; any other day gets a medium-format date.
				if (jobDay == today && jobYear == todayYear) {
				    date = app.getString(R.string.today);
				} else if (jobDay == yesterday && jobYear == yesterdayYear) {
				    date = app.getString(R.string.yesterday_capital);
				} else {
				    date = DateTimeUtils.getMediumDate(calendar.getTimeInMillis());
				}
				previousDay = jobDay;
				previousYear = jobYear;
				previousDaySummary = new DaySummary(date);
	        	summaries.add(previousDaySummary);
			}
			// The first job always takes the branch above, because previousDay starts at -1, so a
			// summary exists by this point.
			if (previousDaySummary != null) {
			    previousDaySummary.addJob(job);
			}
		}
		// An empty job list gives an empty summary list.
		return summaries;
	}

}
