/*
 * Hosts two swipeable pages of prebook jobs, available and accepted, kept in step with a two-tab
 * strip. Each tab carries an Integer tag, and selecting a tab maps that tag to a pager index.
 * Swiping the pager moves the tab selection through the page change listener. The adapter builds
 * the accepted page with a listener that selects the first tab, so that page can send the driver
 * back to available jobs. An upcoming-jobs fragment is also placed into the container view during
 * setup.
 */
package com.renmelia.driver.activities.jobs_list;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.renmelia.animations.ZoomOutPageTransformer;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;

public class PreBookJobsActivity extends BaseActivitySecure {

    // Tabs.
    private static final Integer TAB_AVAILABLE = 1;
    private static final Integer TAB_UPCOMING = 2;

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prebook);
        setToolbarTitle(R.string.prebook);
        setupTabs();
    }

    private void setupTabs() {

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.available);
        // Tab order must match pager positions: tab 0 is page 0 (available) and tab 1 is page 1.
        tab.setTag(TAB_AVAILABLE);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setText(R.string.accepted);
        tab.setTag(TAB_UPCOMING);
        tabLayout.addTab(tab);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new JobsPager(getSupportFragmentManager()));
        // Keeps the tab indicator following pager swipes; the tab listener below handles the other
        // direction.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Any tag other than TAB_AVAILABLE, including a null tag, selects page 1.
                pager.setCurrentItem((TAB_AVAILABLE.equals(tab.getTag())) ? 0 : 1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        pager.setPageTransformer(true, new ZoomOutPageTransformer());


        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new UpcomingPreBookedJobsFragment())
                .commit();
    }

    private class JobsPager extends FragmentStatePagerAdapter {

        public JobsPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            BaseFragmentSecure fragment;

            if (pos == 0) {
                fragment = new AvailablePreBookJobsFragment();
            } else {
                UpcomingPreBookedJobsFragment upcomingFragment = new UpcomingPreBookedJobsFragment();
                upcomingFragment.setListener(new UpcomingPreBookedJobsFragment.UpcomingPrebookedJobsListener() {
                    @Override
                    public void onAvailableJobsSelected() {
                        // Selecting tab 0 fires onTabSelected, which then moves the pager to page
                        // 0.
                        tabLayout.getTabAt(0).select();
                    }
                });
                fragment = upcomingFragment;
            }

            return fragment;
        }


        @Override
        public int getCount() {
            // Must stay equal to the number of tabs added in setupTabs.
            return 2;
        }
    }
}
