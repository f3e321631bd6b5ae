/*
 * Drives the jobs history screen end to end under Robolectric. Each test signs a driver in through
 * the StandIn rule and fills the history in one of two ways: it takes a dispatched job through the
 * accept, arrived, pob, end and settle API calls, or it seeds ended jobs through a control call.
 * It then reaches the history from the home drawer by way of the stats screen. Rows are read by
 * building each adapter view afresh and collecting its texts. Times sent to the server are whole
 * seconds, while the app's date formatter takes milliseconds.
 */
package com.renmelia.driver.activities.jobs_list;

import static com.renmelia.driver.StandIn.texts;
import static com.renmelia.driver.StandIn.dialog;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.job.StatsActivity;
import com.renmelia.utils.DateTimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JobsHistoryActivityTest {

    /**
     * Seconds in one day, 86400, so seeded jobs can be placed whole days before now() in the same
     * unit.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void endedJobsAreListedByDay() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // A card job picked up at King's Cross today, settled at 1250 plus 150 pence, which the
        // list shows as £14.00.
        driveToSettle("1250", "150");
        // A cash job accepted one day ago at 8 pounds, so it groups under Yesterday.
        ended(now() - DAY, "Paddington Station", "Tower of London", "8", "cash", "driver-clear");
        long cancelledAt = now() - 3 * DAY;
        // Three days back, a job in the customer-scrub state, which the list shows as cancelled.
        ended(cancelledAt, "King's Cross Station", "Tower of London", "0", "card", "customer-scrub");

        ListView list = openHistory().findViewById(R.id.jobsListview);

        // Three day headers plus three jobs: each day with jobs gets a header row ahead of its
        // jobs, newest day first.
        assertEquals(6, list.getAdapter().getCount());
        // A header row holds the day label and the day's total; today's total is the settled 1250
        // + 150 pence.
        assertEquals(Arrays.asList("Today", "£14.00"), row(list, 0));
        assertEquals("King's Cross", row(list, 1).get(0));
        // Item 1 of a job row is not checked; items 2 and 3 are the amount and the payment type.
        assertEquals(Arrays.asList("£14.00", "card"), row(list, 1).subList(2, 4));
        assertEquals(Arrays.asList("Yesterday", "£8.00"), row(list, 2));
        assertEquals(Arrays.asList("Paddington Station", "£8.00", "cash"), Arrays.asList(row(list, 3).get(0),
                row(list, 3).get(2), row(list, 3).get(3)));
        // Days older than yesterday are labelled by medium date; cancelledAt is in seconds, so it
        // is multiplied by 1000 for the formatter's milliseconds. The cancelled job adds nothing,
        // so the total is £0.00.
        assertEquals(Arrays.asList(DateTimeUtils.getMediumDate(cancelledAt * 1000), "£0.00"), row(list, 4));
        // A cancelled job says who cancelled, with neither amount nor payment type.
        assertEquals(Arrays.asList("King's Cross Station", "Passenger cancelled"), row(list, 5));
    }

    @Test
    public void aDaySummaryTotalsTheDayByPaymentType() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        driveToSettle("1250", "150");
        ended(now(), "Paddington Station", "Tower of London", "8", "cash", "driver-clear");
        ListView list = openHistory().findViewById(R.id.jobsListview);

        // Row 0 is today's header, and tapping a header opens the day's summary rather than a job.
        Activity summary = click(list, 0);

        assertEquals(DaySummaryActivity.class, summary.getClass());
        assertEquals(Arrays.asList("Card", "App jobs", "£14.00"), texts(summary.findViewById(R.id.hailocard)));
        assertEquals(Arrays.asList("Cash", "App jobs", "£8.00"), texts(summary.findViewById(R.id.hailocash)));
        assertEquals(Arrays.asList("FastPay", "£0.00"), texts(summary.findViewById(R.id.fastpay)));
        // London has no cancellation charges.
        assertEquals(View.GONE, summary.findViewById(R.id.customerCancellationCharges).getVisibility());
    }

    @Test
    public void aJobsDetailsShowItsFareAndRouteAndOpenItsMap() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // No settled job in this test, so today holds only this seeded job, and its row sits right
        // after the header at index 1.
        String job = ended(now(), "Paddington Station", "Tower of London", "8", "cash", "driver-clear");
        ListView list = openHistory().findViewById(R.id.jobsListview);

        Activity details = click(list, 1);

        assertEquals(JobHistoryDetailsActivity.class, details.getClass());
        assertTrue(text(details, R.id.pickup_date_time).startsWith("Today at "));
        assertEquals("£8.00", text(details, R.id.fare));
        assertEquals("Metered fare", text(details, R.id.fare_type));
        assertEquals("Paddington Station", text(details, R.id.pickup_address));
        assertEquals("Tower of London", text(details, R.id.dropoff_address));
        assertEquals("Job ID: " + job, text(details, R.id.job_id));

        // The preview overlay opens the full map, where the overlay itself is hidden.
        details.findViewById(R.id.map_overlay).performClick();
        Activity map = standIn.openStarted();
        assertEquals(JobHistoryDetailsMapActivity.class, map.getClass());
        assertEquals(View.GONE, map.findViewById(R.id.map_overlay).getVisibility());
    }

    @Test
    public void reportingAProblemSendsTheJobAndTheDriversText() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        String job = driveToSettle("1250", "150");
        // Row 1 is the settled card job, under today's header.
        Activity details = click(openHistory().findViewById(R.id.jobsListview), 1);
        details.findViewById(R.id.toolbar_action).performClick();
        Activity report = standIn.openStarted();
        assertEquals(JobHistoryReportActivity.class, report.getClass());
        assertEquals(job, text(report, R.id.jobNumber));
        assertEquals("£14.00", text(report, R.id.fareAmount));
        // The send action stays hidden until the driver has typed a report.
        assertEquals(View.GONE, report.findViewById(R.id.toolbar_action).getVisibility());

        ((EditText) report.findViewById(R.id.reportEditText)).setText("The tip is missing");
        report.findViewById(R.id.toolbar_action).performClick();

        // Sending does not finish at once, so the test waits until the server holds a feedback
        // record before reading it.
        StandIn.runUntil(() -> !standIn.server.records("feedback").isEmpty());
        String comment = standIn.server.records("feedback").get(0).getString("comment");
        // The comment begins with the job id and then the fare, written here with one decimal,
        // unlike the list's £14.00.
        assertTrue(comment, comment.startsWith("Hailo Job Id: #" + job + "\nTotal Fare: £14.0\n"));
        assertTrue(comment, comment.contains("The tip is missing"));
        View dialog = dialog(report, "one_ok_dialog").getView();
        assertEquals("Your report has been sent.", ((TextView) dialog.findViewById(R.id.tv_body)).getText().toString());
        // Dismissing the confirmation closes the report screen.
        dialog.findViewById(R.id.button_one).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void clearingTheHistoryEmptiesItOnTheServer() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        driveToSettle("1250", "150");
        FragmentActivity history = openHistory();

        shadowOf(history).clickMenuItem(R.id.action_delete_all);
        // The confirmation dialog lives in the child fragment manager of the fragment in the
        // container, not in the activity's own manager.
        FragmentManager fragments = history.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager();
        // button_one confirms the deletion.
        dialog(fragments, "standard_two_buttons_dialog").getView().findViewById(R.id.button_one).performClick();

        // The list empties only after the server answers, so the test waits for the empty layout
        // instead of checking at once.
        StandIn.runUntil(() -> history.findViewById(R.id.noJobsSwipeRefresh).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, history.findViewById(R.id.jobsSwipeRefresh).getVisibility());
        // Asks the history endpoint directly, proving the jobs were removed on the server and not
        // just hidden.
        assertEquals(0, standIn.api("/job/history").getJSONArray("payload").length());
    }

    @Test
    public void anEmptyHistoryShowsItsOwnLayoutAndAnErrorAnswerSaysTheConnectionFailed() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // With no jobs, openHistory returns once the empty layout shows and has stopped
        // refreshing.
        FragmentActivity history = openHistory();

        assertEquals(View.VISIBLE, history.findViewById(R.id.noJobsSwipeRefresh).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.jobsSwipeRefresh).getVisibility());

        // A path of no API version: the stand-in answers it with an error.
        standIn.app.getPreferences().setApiEndpoint(standIn.server.hmsUrl() + "/v0");
        shadowOf(history).clickMenuItem(R.id.action_refresh);
        FragmentManager fragments = history.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getChildFragmentManager();
        assertEquals("Connection failed. Please try again.",
                text(dialog(fragments, "one_ok_dialog").getView(), R.id.tv_body));
    }

    /** Home, then the drawer's stats item, then the stats screen's jobs history button; waits for the history. */
    private FragmentActivity openHistory() {
        // Launches home, opens stats from the drawer, then the stats toolbar action starts the
        // history.
        Activity stats = standIn.openFromDrawer(standIn.launch(), R.id.navdraw_item_stats, StatsActivity.class);
        stats.findViewById(R.id.toolbar_action).performClick();
        FragmentActivity history = (FragmentActivity) standIn.openStarted();
        assertEquals(JobsHistoryActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.jobsListview);
        // && binds before ||, so this is done when the list has an adapter, or when the empty
        // layout is visible and its refresh has stopped; an empty history is thus not mistaken for
        // one still loading.
        StandIn.runUntil(() -> list.getAdapter() != null
                || history.findViewById(R.id.noJobsSwipeRefresh).getVisibility() == View.VISIBLE
                && !((SwipeRefreshLayout) history.findViewById(R.id.noJobsSwipeRefresh)).isRefreshing());
        return history;
    }

    /** Taps the list's row and opens the screen it starts. */
    private Activity click(ListView list, int position) {
        // A fresh row built by the adapter is passed as the clicked view, so the item listener
        // receives a real row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        return standIn.openStarted();
    }

    /** The texts of the row's shown text views, in order. */
    private static List<String> row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** Offers Alice a card job and drives it through the API to settle with the fare and tip (pence). */
    private String driveToSettle(String fare, String tip) throws Exception {
        // Offers driver 1001 a job from King's Cross to Buckingham Palace through the server; the
        // returned order id is what the accept call takes.
        String order = standIn.server.dispatchOffer("1001", 51.5308, -0.1238, "King's Cross", 51.5014, -0.1419,
                "Buckingham Palace");
        // Later steps reuse the job id from the accept answer, and the calls follow the job's
        // order: accept, arrived, pob, end, then settle.
        String job = standIn.api("/job/accept", "order", order).getJSONObject("payload").getString("job");
        standIn.api("/job/arrived", "job", job);
        standIn.api("/job/pob", "job", job);
        standIn.api("/job/end", "job", job, "location_address", "Buckingham Palace");
        // Fare and tip are in pence, so 1250 and 150 settle at £14.00, paid by card.
        standIn.api("/job/settle", "job", job, "fare", fare, "tip", tip, "payment_type", "card");
        return job;
    }

    /** Seeds a job of Alice's, accepted at the time given (seconds), that has ended; returns its id. */
    private String ended(long at, String pickup, String destination, String fare, String payment, String state)
            throws Exception {
        // Seeds the job straight into the server for driver 1001, with the accept time in seconds,
        // the pickup, the destination, the fare in pounds, the payment and the state; the answer
        // carries the new job id.
        return standIn.control("/control/ended", "driver", "1001", "at", String.valueOf(at), "pickup", pickup,
                "dest", destination, "fare", fare, "payment", payment, "state", state).getString("job");
    }

    private static long now() {
        // Whole seconds since the epoch, the unit that ended() and DAY use.
        return System.currentTimeMillis() / 1000;
    }
}
