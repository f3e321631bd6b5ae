/*
 * Shows the driver's stats as tabs over a swipeable pager, with one page per StatsPage. Pages come
 * from the launching intent's "extra_stats"; when that is absent the screen starts empty and asks
 * GetStatsTask for them, and statsReceiver replaces the pages and rebuilds the tabs when the reply
 * arrives. Tabs and pager stay in step both ways: each tab's tag holds its page index for
 * selection, and a page-change listener moves the tab strip. A toolbar button opens job history.
 */
package com.renmelia.driver.activities.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renmelia.animations.ZoomOutPageTransformer;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.jobs_list.JobsHistoryActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.fragments.job.StatsFragment;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.StatsPage;
import com.renmelia.driver.persistence.responses.GetStatsResponse;
import com.renmelia.driver.services.blocking_tasks.GetStatsTask;

import java.util.ArrayList;
import java.util.UUID;

public class StatsActivity extends BaseActivitySecure {

    /**
     * The random suffix is computed once per class load, so every instance in the process listens
     * on the same action.
     */
    private static final String UNIQUE_STATS_BROADCAST = BroadcastActions.GET_STATS + UUID.randomUUID().toString();
    private TabLayout tabLayout;
    private ViewPager pager;
    private StatsPagerAdapter adapter;
    private ArrayList<StatsPage> statsPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        pager = (ViewPager) findViewById(R.id.pager);
        setToolbarTitle(R.string.stats);

        // A null extra means stats were not passed in and must be fetched.
        statsPages = getIntent().getParcelableArrayListExtra("extra_stats");

        if (statsPages == null) {
            // An empty list lets setupTabs build a pager with zero pages until the reply arrives.
            statsPages = new ArrayList<>();
            new GetStatsTask(app, driver.getDriverId(), UNIQUE_STATS_BROADCAST).execute();
        }

        setToolbarButtonText(R.string.jobs_history);
        setToolbarButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MixPanelUtils.sendEvent(app, "View Jobs", null);
                startActivity(new Intent(StatsActivity.this, JobsHistoryActivity.class));
            }
        });

        setupTabs();

        localBroadcastManager.registerReceiver(statsReceiver, new IntentFilter(UNIQUE_STATS_BROADCAST));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(statsReceiver);
    }

    private BroadcastReceiver statsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GetStatsResponse getStatsResponse = intent.getParcelableExtra("broadcast_object_key");

            // A null response keeps the current pages and tabs.
            if (getStatsResponse != null) {
                statsPages = getStatsResponse.getStats();
                setupTabs();
            }
        }
    };

    /**
     * Rebuilds the tabs from statsPages on each call; each tab's tag is its index as a string,
     * parsed back when the tab is selected.
     */
    private void setupTabs() {

        tabLayout.removeAllTabs();



        for (int i = 0; i < statsPages.size(); i++) {
            StatsPage page = statsPages.get(i);
            tabLayout.addTab(
                    tabLayout.newTab()
                            .setText(ResourceCache.getString(app, page.getName()))
                            .setTag(String.valueOf(i))
            );
        }


        // Replaces the previous listener, so repeated calls leave only one selection handler.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(Integer.parseInt((String) tab.getTag()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The adapter and pager listeners are set up once; later calls only hand the new list to
        // the adapter and notify it.
        if (adapter == null) {
            adapter = new StatsPagerAdapter(getSupportFragmentManager(), statsPages);
            pager.setAdapter(adapter);
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
        } else {
            adapter.setData(statsPages);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds one StatsFragment per page from the list it holds; setData swaps that list for a new
     * reply.
     */
    private class StatsPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<StatsPage> statsPages;

        public StatsPagerAdapter(FragmentManager fm, ArrayList<StatsPage> statsPages) {
            super(fm);
            this.statsPages = statsPages;
        }

        public void setData(ArrayList<StatsPage> data) {
            this.statsPages = data;
        }

        @Override
        public Fragment getItem(int position) {
            // Every page gets the same error code from the launching intent, with 11 used when the
            // extra is missing.
            int errorCode = getIntent().getIntExtra("extra_error_code", 11);
            return StatsFragment.createFragment(
                    statsPages.get(position),
                    errorCode,
                    position
            );
        }

        @Override
        public int getCount() {
            return statsPages.size();
        }
    }
}
