/*
 * Covers the pre-booking details screen opened from the available list: the fields it shows, its
 * full map, and the accept flow with its confirmation dialogs. An accept is checked on both sides,
 * in the app's local pre-booking store and in the job's status on the server. A job another driver
 * took first is refused with a one-button dialog, and so is a job that must start at once while
 * the driver is off shift.
 */
package com.renmelia.driver.activities.jobs_list;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.jobs_list.Prebooks.HEATHROW;
import static com.renmelia.driver.activities.jobs_list.Prebooks.availableRows;
import static com.renmelia.driver.activities.jobs_list.Prebooks.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** A pre-booking's details, its map, and accepting it. */
@RunWith(RobolectricTestRunner.class)
public class PreBookedJobDetailsActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void acceptedPrebookingIsStored() throws Exception {
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Activity details = openDetails(list, "King's Cross Station");

        assertEquals("King's Cross Station", text(details, R.id.prebooked_job_pickup));
        assertEquals("Heathrow Airport Terminal 5", text(details, R.id.prebooked_job_destination));
        // The seeded King's Cross job is for two seats at £62.
        assertEquals("2 seats", text(details, R.id.prebooked_job_seating));
        assertEquals("£62", text(details, R.id.fare));

        // The map preview opens the full map, titled with the pickup time, showing both ends.
        details.findViewById(R.id.map_overlay).performClick();
        Activity map = standIn.openStarted();
        assertEquals(PrebookedJobDetailsMapActivity.class, map.getClass());
        // The map's title matches whatever the details screen shows as the pickup date.
        assertEquals(text(details, R.id.pickupDate), ((android.support.v7.app.AppCompatActivity) map).getSupportActionBar().getTitle().toString());
        GoogleMap googleMap = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager()
                .findFragmentById(R.id.mapContainer).getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Waits for the camera to zoom past 8 before reading the visible region.
        StandIn.runUntil(() -> googleMap.getCameraPosition().zoom > 8);
        LatLngBounds shown = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // The pickup at King's Cross and the destination at Heathrow must both be in view.
        assertTrue(shown.contains(new LatLng(51.5308, -0.1238)) && shown.contains(new LatLng(51.4723, -0.4880)));

        details.findViewById(R.id.prebooked_job_submit).performClick();
        DialogFragment confirm = StandIn.dialog(details, "standard_two_buttons_dialog");
        // The confirmation repeats the seat count at the end of its body.
        assertTrue(text(confirm.getView(), R.id.tv_body).endsWith("2 seats"));
        press(confirm, "Accept");
        StandIn.runUntil(details::isFinishing);
        // The details screen finishes with RESULT_OK, which is handed to the list further down.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        // Stored with the status and reminder the server gave; gone from the open ones.
        List<PreBookedJob> stored = standIn.app.getPreBookedJobsDBHelper().getAll().get();
        assertEquals(1, stored.size());
        assertEquals("King's Cross Station", stored.get(0).getPickup().getLocation());
        assertEquals(PreBookedJobStatus.ACCEPTED, stored.get(0).getStatus());
        // The server side is checked too: the pre-booking's status there is ACCEPTED.
        assertEquals("ACCEPTED", standIn.server.prebookStatus(stored.get(0).getJobId()));
        standIn.returnResult(details, list);
        // Back on the list, the accepted job is gone from the available rows.
        assertEquals(Arrays.asList(HEATHROW), availableRows(list));
    }

    @Test
    public void prebookingTakenMeanwhileIsRefused() throws Exception {
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Activity details = openDetails(list, "King's Cross Station");
        // The pre-booking's id is read from the parcel in the details screen's intent.
        String id = ((PreBookedJob) details.getIntent().getParcelableExtra("extra_job_details_key")).getJobId();

        // Another driver logs in with their own credentials and accepts the job on the server
        // first.
        Prebooks.acceptedElsewhere(standIn, "+447700900002", "bob-pass", id);
        details.findViewById(R.id.prebooked_job_submit).performClick();
        press(StandIn.dialog(details, "standard_two_buttons_dialog"), "Accept");

        DialogFragment refused = StandIn.dialog(details, "one_ok_dialog");
        assertEquals(details.getString(R.string.unable_to_accept_prebook_job_already_taken),
                text(refused.getView(), R.id.tv_body));
        press(refused, "OK");
        assertTrue(details.isFinishing());
        // A refused accept stores nothing locally.
        assertTrue(standIn.app.getPreBookedJobsDBHelper().getAll().get().isEmpty());
    }

    @Test
    public void prebookingThatMustStartIsStartedOnShift() throws Exception {
        // A Paddington pre-booking only 20 minutes out, which the app offers only as accept and
        // activate.
        String id = Prebooks.addPrebook(standIn, 20);
        Activity list = Prebooks.openList(standIn);
        availableRows(list);
        Activity details = openDetails(list, "Paddington Station");

        // Off shift: refused.
        details.findViewById(R.id.prebooked_job_submit).performClick();
        DialogFragment mustStart = StandIn.dialog(details, "standard_two_buttons_dialog");
        assertEquals("Job must start", text(mustStart.getView(), R.id.tv_title));
        press(mustStart, "Accept and activate");
        DialogFragment refused = StandIn.dialog(details, "one_ok_dialog");
        assertEquals("Go on shift before starting this job.", text(refused.getView(), R.id.tv_body));
        press(refused, "OK");
        // The refusal happens in the app, so the server still has the job open.
        assertEquals("OPEN", standIn.server.prebookStatus(id));

        // On shift: accepted and started at once; the home screen shows the job.
        Prebooks.goOnShift(standIn);
        details.findViewById(R.id.prebooked_job_submit).performClick();
        press(StandIn.dialog(details, "standard_two_buttons_dialog"), "Accept and activate");
        StandIn.runUntil(details::isFinishing);
        // The job is accepted and started: its server state is driver-accept, and the home screen
        // is started.
        assertEquals("driver-accept", standIn.server.jobState(id));
        assertEquals(HomeActivity.class.getName(), shadowOf(standIn.app).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity openDetails(Activity list, String pickup) {
        // Rows are matched by pickup location rather than by position.
        Prebooks.tapRow((ListView) list.findViewById(R.id.jobs_list), pickup);
        Activity details = standIn.openStarted();
        assertEquals(PreBookedJobDetailsActivity.class, details.getClass());
        return details;
    }
}
