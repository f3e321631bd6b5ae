/*
 * Puts an on-shift driver in front of job offers from the scripted server and checks the outcomes:
 * one is accepted, one declined, one left to run out, later ones queued while another is shown,
 * check-in jobs, and offers the server ends. OnShift starts the shift and dispatches offers,
 * taking key/value overrides such as "expires" in seconds. Server replies and fragment swaps
 * happen asynchronously, so the tests poll with StandIn.runUntil. At the end, helpers push
 * pre-booking offers directly, find the server's decline record for an order, and read view text
 * and the first notification's text.
 */
package com.renmelia.driver.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobOfferFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    private final OnShift driver = new OnShift(standIn);

    @Test
    public void offerRingsShowsTheTripAndIsAccepted() throws Exception {
        driver.start();
        // The shift notification's text changes once a job is accepted, so it is checked both
        // before and after.
        assertEquals(standIn.app.getString(R.string.notification_hailo_jobs), notificationText());

        String order = driver.offer();

        assertEquals("Euston", text(R.id.job_offer_pickup_line_1));
        // From King's Cross, where the driver is.
        assertEquals("0.74 km", text(R.id.job_offer_distance));
        assertEquals("London Eye", text(R.id.job_offer_dest_line_1));
        // One ack shows the app received and confirmed the pushed offer.
        assertEquals(1, standIn.server.acks(OnShift.DRIVER).size());
        AudioManager audio = (AudioManager) standIn.app.getSystemService(Context.AUDIO_SERVICE);
        // The ring is set up asynchronously: audio focus on the ring stream, then the volume at
        // 75% of the maximum, truncated, so a maximum of 7 gives 5.
        StandIn.runUntil(() -> shadowOf(audio).getLastAudioFocusRequest() != null);
        assertEquals(AudioManager.STREAM_RING, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.75f),
                audio.getStreamVolume(AudioManager.STREAM_RING));

        driver.click(R.id.job_offer_take_this_job_btn);
        // Accepting swaps the top fragment to JobRunningFragment once the server confirms.
        StandIn.runUntil(() -> driver.top() instanceof JobRunningFragment);

        assertEquals("driver-accept", standIn.server.jobState(order));
        assertEquals(standIn.server.jobId(order), driver.job().getJobId());
        assertEquals("Euston", text(R.id.textviewAddress));
        assertEquals(standIn.app.getString(R.string.notification_not_hailo_jobs), notificationText());
    }

    @Test
    public void declinedOfferIsReportedAndTheDriverWaitsForTheNext() throws Exception {
        driver.start();
        String order = driver.offer();

        driver.click(R.id.job_offer_cancel_btn);

        StandIn.runUntil(() -> "declined".equals(standIn.server.jobState(order)));
        // A decline by hand is reported with auto_decline set to the string "false".
        assertEquals("false", standIn.server.records("decline").get(0).getString("auto_decline"));
        StandIn.runUntil(() -> driver.top() instanceof DriverStateNoJobFragment);
        assertNull(driver.job());
        assertEquals(standIn.app.getString(R.string.notification_hailo_jobs), notificationText());
    }

    @Test
    public void unansweredOfferClosesWhenItsTimeRunsOut() throws Exception {
        driver.start();
        driver.offer("expires", "15");

        // With the offer expiring in 15 s, moving 16000 ms of app time ahead passes it with a
        // second to spare.
        OnShift.run(16000);

        assertTrue(driver.top() instanceof DriverStateNoJobFragment);
        // An offer that runs out unanswered adds one to the driver's ignored jobs.
        assertEquals(1, standIn.app.getCache().getDriver().getIgnoredJobs());
        assertEquals(standIn.app.getString(R.string.notification_hailo_jobs), notificationText());
    }

    @Test
    public void offersThatComeWhileOneIsShownWaitTheirTurnOrRunOut() throws Exception {
        driver.start();
        String shown = driver.offer();
        // Both offers arrive while the first is on screen, so they wait rather than show.
        String shortLived = driver.dispatch("expires", "2");
        String waiting = driver.dispatch("expires", "60", "customer", "Bob");

        // The first to run out is declined for the driver, with the reason it could not be shown.
        StandIn.runUntil(() -> "declined".equals(standIn.server.jobState(shortLived)));
        // The short-lived offer produced the only decline so far, so it sits at index 0.
        JSONObject decline = standIn.server.records("decline").get(0);
        assertEquals("true", decline.getString("auto_decline"));
        assertEquals("offer_screen", decline.getString("auto_decline_reason"));
        assertEquals("offered", standIn.server.jobState(waiting));

        // Declining the shown offer brings the one still waiting.
        driver.click(R.id.job_offer_cancel_btn);
        StandIn.runUntil(() -> "declined".equals(standIn.server.jobState(shown)));
        // Declining starts the next offer's screen; deliverStarted hands that started activity to
        // the app so the offer fragment appears.
        standIn.deliverStarted();
        StandIn.runUntil(() -> driver.top() instanceof JobOfferFragment);
        driver.click(R.id.job_offer_take_this_job_btn);
        StandIn.runUntil(() -> driver.top() instanceof JobRunningFragment);
        assertEquals("driver-accept", standIn.server.jobState(waiting));
        assertEquals("Bob", text(R.id.textviewPassengerName));
    }

    @Test
    public void aWaitingOfferTheCustomerCancelsIsNotShownInItsTurn() throws Exception {
        driver.start();
        driver.offer();
        String waiting = driver.dispatch("expires", "60");
        // The scrub is sent only once the offer is queued as pending, so it hits a waiting offer
        // and not one still arriving.
        StandIn.runUntil(() -> standIn.app.getCache().getDriver().getPendingHms(waiting) != null);
        // The customer cancels the waiting one.
        String scrub = standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "early-scrub")
                .put("orderId", waiting));
        // The ack for the push shows the app handled the scrub.
        StandIn.runUntil(() -> standIn.server.acks(OnShift.DRIVER).contains(scrub));

        // Declining the shown offer brings the waiting one's turn: it is declined, not shown.
        driver.click(R.id.job_offer_cancel_btn);
        // When its turn comes the scrubbed offer leaves the pending list without becoming the
        // offering order, and is declined with previously_scrubbed.
        StandIn.runUntil(() -> standIn.app.getCache().getDriver().getPendingHMSes().isEmpty());
        assertFalse(waiting.equals(standIn.app.getPreferences().getOfferingJobOrderId()));
        StandIn.runUntil(() -> declineOf(waiting) != null);
        assertEquals("previously_scrubbed", declineOf(waiting).getString("auto_decline_reason"));
        assertTrue(driver.top() instanceof DriverStateNoJobFragment);
    }

    @Test
    public void onABreakASecondPreBookingOfferWaitsBehindTheOneShown() throws Exception {
        driver.start();
        driver.click(R.id.hailoJobsOffButton);
        // Going on break records driver_on_break as the reason to auto-reject offers.
        assertEquals("driver_on_break", standIn.app.getPreferences().getAutoRejectOffersReason());
        String shown = preBookingOffer("PB1");
        standIn.deliverStarted();
        StandIn.runUntil(() -> driver.top() instanceof JobOfferFragment);

        String second = preBookingOffer("PB2");
        StandIn.runUntil(() -> standIn.app.getCache().getDriver().getPendingHms(second) != null);
        // The second pre-booking offer stays pending, and the one on screen is still the offering
        // order.
        assertEquals(shown, standIn.app.getPreferences().getOfferingJobOrderId());
    }

    @Test
    public void checkInStartsAJobWithThePassengerOnBoard() throws Exception {
        driver.start();
        String order = driver.dispatch("type", "checkin", "customer", "Carol");

        standIn.deliverStarted();
        StandIn.runUntil(() -> driver.top() instanceof JobRunningFragment);
        StandIn.runUntil(() -> !standIn.server.records("checkin-ack").isEmpty());
        assertEquals(order, standIn.server.records("checkin-ack").get(0).getString("job"));
        // A check-in job starts at driver-pob, with the passenger already on board.
        assertEquals("driver-pob", driver.job().getState());
        assertEquals("Carol", text(R.id.textviewPassengerName));
        assertEquals(standIn.app.getString(R.string.paying_by_hailo), text(R.id.textviewTimeLabel));
    }

    @Test
    public void offerTheServerNoLongerHoldsEnds() throws Exception {
        driver.start();
        // The customer cancels while the offer is on screen.
        String scrubbed = driver.offer();
        standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "early-scrub").put("orderId", scrubbed));
        // An early-scrub for the offer on screen closes it and returns the driver to the no-job
        // state.
        standIn.deliverStarted();
        StandIn.runUntil(() -> driver.top() instanceof DriverStateNoJobFragment);
        assertEquals("customer-scrub", standIn.server.jobState(scrubbed));

        // An offer accepted after its time ran out on the server.
        String expired = driver.offer("expires", "1");
        // Real time, not stepped app time, so the 1 s expiry has passed by the time the accept
        // reaches the server.
        Thread.sleep(2100);
        driver.click(R.id.job_offer_take_this_job_btn);
        View dialog = StandIn.dialog(driver.home, "one_ok_dialog").getView();
        assertEquals(standIn.app.getString(R.string.error_job_expired),
                ((TextView) dialog.findViewById(R.id.tv_body)).getText().toString());
        dialog.findViewById(R.id.button_one).performClick();
        StandIn.runUntil(() -> driver.top() instanceof DriverStateNoJobFragment);
        assertEquals("expired", standIn.server.jobState(expired));
        assertNull(driver.job());
    }

    /** Queues a pre-booking offer for the given order, from Euston, that runs out in a minute. */
    private String preBookingOffer(String order) throws Exception {
        // The expiration is an absolute time in milliseconds, now plus 60000; "ll" holds "lat,lon"
        // and "pb" marks the offer as a pre-booking.
        standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "offer-notification").put("orderId", order)
                .put("ll", OnShift.EUSTON_LAT + "," + OnShift.EUSTON_LON)
                .put("expiration", System.currentTimeMillis() + 60000).put("promETA", 5)
                .put("pu", new JSONArray().put("Euston")).put("name", "Passenger").put("pb", true));
        return order;
    }

    /** The decline that the server got for the order, or null. */
    private JSONObject declineOf(String order) {
        // Returns the first decline whose order matches, and null if there is none, which lets the
        // poll above wait on it.
        for (JSONObject decline : standIn.server.records("decline")) {
            if (order.equals(decline.optString("order"))) {
                return decline;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text extra of the first posted notification; if that extra is missing,
        // String.valueOf gives "null".
        return String.valueOf(shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence("android.text"));
    }
}
