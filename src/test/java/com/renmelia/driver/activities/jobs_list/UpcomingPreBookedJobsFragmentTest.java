/*
 * Drives the driver app under Robolectric through the life of accepted pre-bookings, using the
 * StandIn rule for the app, its fake server and clock, and the Prebooks helpers to add, accept and
 * release jobs. Each test first sets up jobs on the server, then opens screens with openStarted in
 * the order the app launched them, and checks both the screens and the server or local store. The
 * upcoming helper selects the Accepted tab and waits for its adapter. storedJobs counts the rows
 * in the app's local pre-booked jobs store, and the tests wait on that count to see when the app
 * has caught up with the server.
 */
package com.renmelia.driver.activities.jobs_list;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.jobs_list.Prebooks.availableRows;
import static com.renmelia.driver.activities.jobs_list.Prebooks.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.standin.host.SystemHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Upcoming accepted pre-bookings: their list, reminder and banner, starting one, cancelling one. */
@RunWith(RobolectricTestRunner.class)
public class UpcomingPreBookedJobsFragmentTest {

    /**
     * Address of the job that addPrebook puts on the server; the King's Cross job exists without
     * it, since other tests accept it without adding anything. Rows read as the address followed
     * by the fare.
     */
    private static final String PADDINGTON = "Paddington Station";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own app, server and
     * clock.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void acceptedPrebookingIsRemindedOfAndStarted() throws Exception {
        // Accepted on another phone of hers; its pickup is less than half an hour away.
        String id = Prebooks.addPrebook(standIn, 29);
        // The acceptance is made only on the server, so this app learns of the job when the list
        // is opened and asks; the assertions below then expect one row in the tab and one in the
        // store.
        Prebooks.acceptedElsewhere(standIn, "+447700900001", "alice-pass", id);
        Activity list = Prebooks.openList(standIn);
        Prebooks.goOnShift(standIn);
        assertEquals(Arrays.asList(PADDINGTON + " £30"), Prebooks.rows(upcoming(list)));
        assertEquals(1, storedJobs());

        // Within half an hour of the pickup (the reminder the server gave), the home screen reminds her.
        Activity home = standIn.openStarted();
        assertEquals(HomeActivity.class, home.getClass());
        DialogFragment reminder = StandIn.dialog(home, "pre_book_confirmation_dialog_fragment");
        assertEquals(PADDINGTON, text(reminder.getView(), R.id.address));
        // The pickup was 29 minutes ahead when it was added; depending on how long the steps
        // before took, the remaining time reads 27 or 28 minutes, so the pattern accepts either.
        assertTrue(text(reminder.getView(), R.id.time_to_go).matches("2[78] mins to go"));
        assertEquals("Fixed fare £30", text(reminder.getView(), R.id.fixed_fare));
        press(reminder, "OK");

        // On shift, the home screen shows it as her next job; the banner opens it, and she starts it.
        View[] banner = new View[1];
        // The banner is looked up inside the condition because it may not exist yet; the
        // one-element array carries the found view out of the lambda, which can capture only
        // effectively final locals.
        StandIn.runUntil(() -> (banner[0] = home.findViewById(R.id.next_job_layout)) != null && banner[0].isShown());
        banner[0].performClick();
        Activity accepted = standIn.openStarted();
        assertEquals(AcceptedPreBookedJobDetailsActivity.class, accepted.getClass());
        assertEquals("Activate prebook", text(accepted, R.id.prebooked_job_submit));
        accepted.findViewById(R.id.prebooked_job_submit).performClick();
        // The screen finishes once activation has gone through; after that, the server state and
        // the cached current job reflect it.
        StandIn.runUntil(accepted::isFinishing);
        assertEquals("driver-accept", standIn.server.jobState(id));
        assertNotNull(standIn.app.getCache().getDriver().getCurrentJob());
        // Removing the started job from the local store happens asynchronously, hence the wait
        // rather than an assertion.
        StandIn.runUntil(() -> storedJobs() == 0);

        // Back on the Accepted tab, which asks again: the started one is no longer upcoming.
        standIn.resume(list);
        // Resuming makes the tab ask the server again; with its only job started, the empty-state
        // view is shown.
        StandIn.runUntil(list.findViewById(R.id.noJobsFound)::isShown);
    }

    @Test
    public void acceptedPrebookingsOfADayComeSoonestFirst() throws Exception {
        // Ten minutes before King's Cross (180), so that both fall on one day at nearly any hour.
        Prebooks.addPrebook(standIn, 170);
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Prebooks.accept(standIn, list, "King's Cross Station");
        Prebooks.accept(standIn, list, PADDINGTON);
        ListView upcoming = upcoming(list);
        StandIn.runUntil(() -> Prebooks.rows(upcoming).size() == 2);
        // Paddington was accepted second but is listed first because its pickup, 170 minutes out,
        // is before King's Cross at 180.
        assertEquals(Arrays.asList(PADDINGTON + " £30", Prebooks.KINGS_CROSS), Prebooks.rows(upcoming));
    }

    @Test
    public void noReminderForAPrebookingGivenUpMeanwhile() throws Exception {
        // 31 minutes ahead, just outside the half-hour reminder when the job is accepted.
        String id = Prebooks.addPrebook(standIn, 31);
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Prebooks.accept(standIn, list, PADDINGTON);

        Prebooks.releasedElsewhere(standIn, id);
        // Advancing the host clock by 90 s puts the pickup 29.5 minutes ahead, inside the half
        // hour, so a reminder would be due if the job were still hers.
        SystemHost.step(TimeUnit.SECONDS.toMillis(90));
        Activity home = standIn.openStarted();
        // Opening home lets the app sync its store with the server, which drops the released job;
        // the extra 500 ms step gives any reminder time to be posted before its absence is
        // checked.
        StandIn.runUntil(() -> storedJobs() == 0);
        SystemHost.step(500);
        assertNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("pre_book_confirmation_dialog_fragment"));
    }

    @Test
    public void cancelledPrebookingIsOpenToOthersAgain() throws Exception {
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Prebooks.accept(standIn, list, "King's Cross Station");
        // The id is read from the local store after accepting; get() unwraps getAll's result to
        // reach the list.
        String id = standIn.app.getPreBookedJobsDBHelper().getAll().get().get(0).getJobId();

        Activity cancel = openCancel(list);
        assertEquals("£62", text(cancel, R.id.value_fixed_fare));
        cancel.findViewById(R.id.cancel_prebook).performClick();
        Activity reason = standIn.openStarted();
        assertEquals(CancelJobReasonActivity.class, reason.getClass());
        reason.findViewById(R.id.personal_emergency).performClick();
        shadowOf(reason).clickMenuItem(R.id.menu_cancel);
        StandIn.runUntil(reason::isFinishing);
        // Delivers the reason screen's result to the cancel screen, which finishes when the server
        // accepts the cancellation.
        standIn.returnResult(reason, cancel);
        assertTrue(cancel.isFinishing());

        // The server reopens the job and records one scrub entry carrying the job id and the
        // reason code that the personal-emergency choice sends.
        assertEquals("OPEN", standIn.server.prebookStatus(id));
        List<JSONObject> scrubs = standIn.server.records("scrub");
        assertEquals(id, scrubs.get(0).getString("job"));
        assertEquals("5008", scrubs.get(0).getString("reason"));
        StandIn.runUntil(() -> storedJobs() == 0);
    }

    @Test
    public void cancellingAPrebookingNoLongerHersIsRefused() throws Exception {
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Prebooks.accept(standIn, list, "King's Cross Station");
        String id = standIn.app.getPreBookedJobsDBHelper().getAll().get().get(0).getJobId();
        Activity cancel = openCancel(list);
        // The release happens after the cancel screen has opened, so the screen still offers
        // cancelling but the server refuses it.
        Prebooks.releasedElsewhere(standIn, id);

        cancel.findViewById(R.id.cancel_prebook).performClick();
        Activity reason = standIn.openStarted();
        reason.findViewById(R.id.other).performClick();
        shadowOf(reason).clickMenuItem(R.id.menu_cancel);
        StandIn.runUntil(reason::isFinishing);
        standIn.returnResult(reason, cancel);
        // On refusal the cancel screen stays open and the local row is kept.
        assertFalse(cancel.isFinishing());
        assertEquals(1, storedJobs());
    }

    /** The Accepted tab's list, once its answer is in. */
    private static ListView upcoming(Activity list) {
        ((TabLayout) list.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Returns only once the list is shown and has an adapter, so callers can read rows without
        // waiting.
        ListView upcoming = (ListView) list.findViewById(R.id.pager).findViewById(R.id.jobsList);
        StandIn.runUntil(() -> upcoming.isShown() && upcoming.getAdapter() != null);
        return upcoming;
    }

    /** From the Accepted tab: the job's details, and its cancel screen. */
    private Activity openCancel(Activity list) {
        // Only the King's Cross job is tapped, which is the one the cancel tests accept.
        Prebooks.tapRow(upcoming(list), "King's Cross Station");
        Activity accepted = standIn.openStarted();
        assertEquals(AcceptedPreBookedJobDetailsActivity.class, accepted.getClass());
        // The same button read "Activate prebook" for the job half an hour out in the first test;
        // for this job, three hours out, it offers cancelling.
        assertEquals("Cancel job", text(accepted, R.id.prebooked_job_submit));
        accepted.findViewById(R.id.prebooked_job_submit).performClick();
        Activity cancel = standIn.openStarted();
        assertEquals(CancelPreBookedJobActivity.class, cancel.getClass());
        return cancel;
    }

    private int storedJobs() {
        try {
            return standIn.app.getPreBookedJobsDBHelper().getAll().get().size();
        } catch (Exception e) {
            // Checked failures of the store read are rethrown unchecked, so the helper can be used
            // inside runUntil lambdas.
            throw new AssertionError(e);
        }
    }
}
