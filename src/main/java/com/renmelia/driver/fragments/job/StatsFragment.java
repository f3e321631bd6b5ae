/*
 * Shows one page of driver statistics inside a swipe-to-refresh screen, either as a two-column
 * table of items or as an error panel. The factory packs the page, an error code and the page's
 * position into the arguments, and onCreateView draws from them. Later refreshes run a
 * GetStatsTask, and this fragment receives results as local broadcasts on
 * BroadcastActions.GET_STATS. The receiver picks the page at statsIndex out of the full response
 * and redraws through the same refreshUi path, so argument data and broadcast data are rendered
 * the same way.
 */
package com.renmelia.driver.fragments.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.StatsPage;
import com.renmelia.driver.persistence.responses.GetStatsResponse;
import com.renmelia.driver.services.blocking_tasks.GetStatsTask;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;

public class StatsFragment extends BaseFragmentSecure {

	private static final String EXTRA_STATS_CONFIG = "extra_stats_config";
	private static final String EXTRA_ERROR_CODE = "extra_error_code";
	private static final String EXTRA_STATS_INDEX = "extra_stats_index";
	
	private View statsLayout;
	private View errorLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Position of this fragment's page in the response's stats list; read from the arguments in
	 * onCreateView and used by the receiver to pick its page out of each refreshed response.
	 */
	private int statsIndex;

	/**
	 * statsIndex must match the page's position in the list a refresh returns, since refreshes
	 * select the page by that index alone.
	 */
	public static StatsFragment createFragment(StatsPage stats, int errorCode, int statsIndex) {
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_STATS_CONFIG, stats);
		args.putInt(EXTRA_ERROR_CODE, errorCode);
		args.putInt(EXTRA_STATS_INDEX, statsIndex);

		StatsFragment fragment = new StatsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stats_fragment, container, false);
		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		statsLayout = view.findViewById(R.id.stats_layout);
		errorLayout = view.findViewById(R.id.error_layout);

		Bundle arguments = getArguments();
		statsIndex = arguments.getInt(EXTRA_STATS_INDEX);
		StatsPage stats = arguments.getParcelable(EXTRA_STATS_CONFIG);
		int errorCode = arguments.getInt(EXTRA_ERROR_CODE);
		refreshUi(inflater, view, stats, errorCode);
		setListeners(view);
		
		// Registered here and unregistered in onDestroyView, so updates are handled only while the
		// fragment's view exists.
		localBroadcastManager.registerReceiver(statsReceiver, 
				new IntentFilter(BroadcastActions.GET_STATS));

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		localBroadcastManager.unregisterReceiver(statsReceiver);
	}

	private BroadcastReceiver statsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() == null) {
				// The fragment may no longer be attached when the broadcast arrives.
				return;
			}
			
			// Stops the spinner started in getStats, whether the result is data or an error.
			swipeRefreshLayout.setRefreshing(false);
			
			// A missing error extra defaults to -1, which refreshUi treats as an error.
			final int errorCode = intent.getIntExtra("broadcast_error_key", -1);
			final GetStatsResponse getStatsResponse = intent.getParcelableExtra("broadcast_object_key");
			// A null response or one with too few pages gives null stats; with error code 0 that
			// still ends on the error panel through populateUi. For example, statsIndex 2 with a
			// two-page response gives null.
			refreshUi(LayoutInflater.from(getActivity()), getView(),
					getStatsResponse != null && getStatsResponse.getStats().size() > statsIndex
							? (StatsPage) getStatsResponse.getStats().get(statsIndex) : null,
					errorCode);
		}
	};

	private void refreshUi(LayoutInflater inflater, View view,
			StatsPage stats, int errorCode) {
		// Only error code 0 draws the data; any other value, including -1 from a missing extra,
		// shows the error panel.
		if (errorCode == 0) {
			populateUi(inflater, view, stats);
		} else {
			populateErrorUi(view, errorCode);
		}
	}

	private void setListeners(View view) {
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getStats();
			}
		});

		view.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getStats();
			}
		});
	}

	private void getStats() {
		// The spinner is switched on through post, so the change runs from the view's message
		// queue; statsReceiver switches it off when the result arrives.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});

		new GetStatsTask(app, driver.getDriverId(), BroadcastActions.GET_STATS).execute();
	}

	private void populateUi(LayoutInflater inflater, View view, StatsPage stats) {
		if (stats == null) {
			// Null page data is shown with error code 11, the same code used below for an empty
			// item list.
			populateErrorUi(view, 11);
		} else {
			statsLayout.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);
			
			((TextView) view.findViewById(android.support.design.R.id.title)).setText(ResourceCache.getString(app, stats.getTitle()));
			((TextView) view.findViewById(R.id.sub_title)).setText(ResourceCache.getString(app, stats.getSubTitle()));
			((TextView) view.findViewById(R.id.total_value)).setText(TextUtils.formatAmount(stats.getTotal()));
			((TextView) view.findViewById(R.id.total_currency_sign)).setText(I18nManager.getCity().getCurrencySymbol());

			final StatsPage.StatsItem[] statsItems = stats.getStats();
			if (statsItems == null || statsItems.length == 0) {
				populateErrorUi(view, 11);
			} else {
				// Inflate stats
				TableLayout statsLayout = (TableLayout) view.findViewById(R.id.stats);
				// Cleared first because this method runs again on every refresh and would
				// otherwise add new rows after the old ones.
				statsLayout.removeAllViews();
				// Inflate stats in TableRow (2 columns)
				if (statsItems.length >= 2) {
					// Fills rows with item pairs (0,1), (2,3) and so on by integer division. With
					// 5 items this makes two rows and leaves item 4 for last_item; with 1 item it
					// makes no rows.
					for (int i = 0; i < statsItems.length / 2; i += 1) {
						ViewGroup row = (ViewGroup) inflater.inflate(R.layout.stats_item_row, statsLayout, false);
						populateStatsItem((ViewGroup) row.findViewById(R.id.item_col1), statsItems[i*2]);
						populateStatsItem((ViewGroup) row.findViewById(R.id.item_col2), statsItems[i*2+1]);
						statsLayout.addView(row);
					}
				}
				// Inflate last 'odd' stat, if present
				ViewGroup lastStatsItemLayout = (ViewGroup) view.findViewById(R.id.last_item);
				// An odd count puts the final item in the separate last_item view; an even count
				// hides that view so a value from an earlier refresh does not remain.
				if (statsItems.length % 2 == 1) {
					lastStatsItemLayout.setVisibility(View.VISIBLE);
					populateStatsItem(lastStatsItemLayout, 
							statsItems[statsItems.length - 1]); //odd item is last
				} else {
					lastStatsItemLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void populateErrorUi(View view, int errorCode) {
		statsLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.error_text)).setText(ErrorCodes.getErrorDescriptionResource(errorCode));
	}

	/**
	 * Chooses how to format the value string from the item's type; unknown types fall through to
	 * the plain text branch.
	 */
	private void populateStatsItem(ViewGroup statsItemRow, final StatsPage.StatsItem statsItem) {
		((TextView) statsItemRow.findViewById(R.id.stats_item_title))
			.setText(ResourceCache.getString(app, statsItem.getTitle()));
		TextView statsItemValue = (TextView) statsItemRow.findViewById(R.id.stats_item_value);
		
		String type = statsItem.getType();
		switch (type) {
		case "currency":
			try {
				// Parses the value as a double, formats it and joins it with the current city's
				// currency symbol through currency_money; a value that doesn't parse is logged and
				// shown as empty text.
				statsItemValue.setText(getResources().getString(R.string.currency_money, 
						I18nManager.getCity().getCurrencySymbol(), 
						TextUtils.formatAmount(Double.valueOf(statsItem.getValue()))));
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Non number received in stats", nfe);
				statsItemValue.setText("");
			}
			break;

		case "elapsedTime":
			// An unparsable value is logged and treated as 0 seconds, so the item shows zero hours
			// and zero minutes.
			int seconds = 0;
			try {
				seconds = Integer.parseInt(statsItem.getValue());
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Incorrect value in seconds received", nfe);
			}
			// Splits seconds into whole hours and remaining minutes, dropping leftover seconds:
			// 3725 s gives 1 hour, then 3725 - 3600 = 125 s gives 2 minutes.
			long hours = TimeUnit.SECONDS.toHours(seconds);
			long minutes = TimeUnit.SECONDS.
					toMinutes(seconds - TimeUnit.HOURS.toSeconds(hours));
			statsItemValue.setText(getString(R.string.hour_minutes_param, hours, minutes));
			break;

		case "text":
		default:
			statsItemValue.setText(statsItem.getValue());
			break;
		}
	}
}
