/*
 * Checks the stats screen's tabs against jobs the server holds for driver 1001. Jobs are seeded in
 * two ways: through the job API calls accept, pob, end and settle, or already ended through the
 * control endpoint with ended. openStats opens the screen from the drawer, and page picks the view
 * of the visible tab. The second test sends the drawer's request to a path that is answered with
 * an error, restores the API URL, and expects retry to load the stats.
 */
package com.renmelia.driver.activities.job;

import static com.renmelia.driver.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.fragments.job.StatsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    /**
     * 86400 seconds, used to date seeded jobs in epoch seconds.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theStatsPagesFollowFromTheEndedJobs() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        String order = standIn.server.dispatchOffer("1001", 51.5308, -0.1238, "King's Cross", 51.5014, -0.1419,
                "Buckingham Palace");
        // Accepting the offer yields the job id that pob, end and settle then use, called in the
        // order the job moves through.
        String job = standIn.api("/job/accept", "order", order).getJSONObject("payload").getString("job");
        standIn.api("/job/pob", "job", job);
        standIn.api("/job/end", "job", job);
        // Settle takes pence: fare 1250 plus tip 150 makes 1400, shown as £14.00 earnings with
        // £1.50 of it as tips.
        standIn.api("/job/settle", "job", job, "fare", "1250", "tip", "150", "payment_type", "card");
        // Two more ended jobs, 3 and 20 days old, with fares in pounds; neither counts for Today.
        ended(3, "8");
        ended(20, "20");

        FragmentActivity stats = openStats();

        TabLayout tabs = stats.findViewById(R.id.tab_layout);
        StandIn.runUntil(() -> tabs.getTabCount() == 3);
        assertEquals(Arrays.asList("Today", "Last 7 days", "All time"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        View today = page(stats);
        assertEquals(Arrays.asList("Today", "1 job", "£", "14.00", "Jobs", "1", "Earnings", "£14.00", "Tips", "£1.50",
                "Time on jobs", "0h 0m", "Time on shift", "0h 0m"), texts(today.findViewById(R.id.stats_layout)));

        tabs.getTabAt(2).select();
        View allTime = page(stats);
        // All time adds the seeded fares, 14 + 8 + 20 = 42 over three jobs, while tips stay at
        // £1.50 from the one settled job; only the first twelve texts are compared.
        assertEquals(Arrays.asList("All time", "3 jobs", "£", "42.00", "Jobs", "3", "Earnings", "£42.00", "Tips", "£1.50",
                "Time on jobs", "0h 40m"), texts(allTime.findViewById(R.id.stats_layout)).subList(0, 12));
    }

    @Test
    public void aFailedAnswerShowsTheErrorPanelAndTryAgainFetchesTheStats() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // The job is one day old, so Today shows 0 jobs after the retry.
        ended(1, "8");
        Activity home = standIn.launch();
        // A path of no API version: the stand-in answers the drawer's request with an error.
        standIn.app.getPreferences().setApiEndpoint(standIn.server.hmsUrl() + "/v0");
        home.findViewById(R.id.navdraw_item_stats).performClick();
        StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        standIn.app.getPreferences().setApiEndpoint(standIn.server.apiUrl());
        FragmentActivity stats = (FragmentActivity) standIn.openStarted();

        StandIn.runUntil(() -> ((TabLayout) stats.findViewById(R.id.tab_layout)).getTabCount() == 3);
        View page = page(stats);
        // The failed load hides the stats layout and shows the generic error text.
        assertEquals(View.GONE, page.findViewById(R.id.stats_layout).getVisibility());
        assertEquals(stats.getString(R.string.error_something_went_wrong),
                ((TextView) page.findViewById(R.id.error_text)).getText().toString());

        // Retry fetches again through the restored URL; the stats appear and the error panel
        // hides.
        page.findViewById(R.id.retry_btn).performClick();
        StandIn.runUntil(() -> page.findViewById(R.id.stats_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.error_layout).getVisibility());
        assertEquals("0 jobs", ((TextView) page.findViewById(R.id.sub_title)).getText().toString());
    }

    /** Home, then the drawer's stats item. */
    private FragmentActivity openStats() {
        return standIn.openFromDrawer(standIn.launch(), R.id.navdraw_item_stats, StatsActivity.class);
    }

    /** The view of the page in front. */
    private static View page(FragmentActivity stats) {
        // Waits for a StatsFragment that is marked visible to the user and has a view; when
        // several match, the last one scanned wins.
        View[] page = new View[1];
        StandIn.runUntil(() -> {
            for (Fragment fragment : stats.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof StatsFragment && fragment.getUserVisibleHint() && fragment.getView() != null) {
                    page[0] = fragment.getView();
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    /** Seeds a card job of Alice's, ended the given number of days ago with the fare (pounds). */
    private void ended(int daysAgo, String fare) throws Exception {
        // The timestamp is now in epoch seconds minus daysAgo days; for example 3 days is 259200 s
        // earlier, and daysAgo * DAY is computed as a long, so it cannot overflow an int.
        standIn.control("/control/ended", "driver", "1001", "at", String.valueOf(System.currentTimeMillis() / 1000 - daysAgo * DAY),
                "pickup", "Paddington Station", "dest", "Tower of London", "fare", fare);
    }
}
