/*
 * Takes an accepted job through the running-job screen: arrival, a chosen destination with its
 * fare and map route, and passenger on board. It also covers calling the customer, cancelling at
 * the customer's request, a server scrub during the destination search, and the debug geocoding
 * limit. Each test starts the shift and accepts a job via OnShift, advances the job with
 * buttonNextState, and waits on the server's job state. searchDestination opens the search screen
 * from the map's search button. routes reads GoogleMap's private polylines field by reflection to
 * see which route was drawn.
 */
package com.renmelia.driver.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.debug.DebugActivity;
import com.renmelia.driver.activities.home.JobScrubActivity;
import com.renmelia.driver.activities.job.SearchDestinationActivity;
import com.renmelia.driver.activities.survey.SurveyActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JobRunningFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    private final OnShift driver = new OnShift(standIn);

    @Test
    public void arrivedPassengerOnBoardWithTheDestinationChosen() throws Exception {
        driver.start();
        String order = driver.acceptedJob();

        // The first press of the next-state button marks the driver as arrived.
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-arrived".equals(standIn.server.jobState(order)));
        assertEquals(standIn.app.getString(R.string.active_job_waiting), text(R.id.textviewTimeLabel));

        SearchDestinationActivity search = searchDestination();
        ((TextView) search.findViewById(R.id.searchDestinationEdit)).setText("Tower");
        ListView results = (ListView) search.findViewById(R.id.serachDestinationList);
        // Search results fill the adapter asynchronously after the text changes.
        StandIn.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("Tower of London"));
        // With a null view and id 0, this selects the first result row.
        results.performItemClick(null, 0, 0);
        View confirm = search.findViewById(R.id.buttonConfirmFare);
        // Confirm is enabled only once the fare for the picked place has come back.
        StandIn.runUntil(confirm::isEnabled);
        String fare = ((TextView) search.findViewById(R.id.jobFare)).getText().toString();

        // The route from the pickup to the chosen place is drawn on the map.
        List<Polyline> routes = routes(((SupportMapFragment) search.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap());
        // routes is the map's own list, so polling sees lines added after it was fetched.
        StandIn.runUntil(() -> !routes.isEmpty());
        List<LatLng> route = routes.get(0).getPoints();
        // The route runs from the Euston pickup to the chosen place, latitude 51.5081.
        assertEquals(OnShift.EUSTON_LAT, route.get(0).latitude, 1e-4);
        assertEquals(51.5081, route.get(route.size() - 1).latitude, 1e-4);

        confirm.performClick();
        StandIn.runUntil(search::isFinishing);
        JSONObject job = standIn.server.job(order);
        // The fare shows as a pound sign and fixed_fare to two decimals, so 12.5 appears as
        // "£12.50".
        assertEquals("£" + String.format("%.2f", job.getDouble("fixed_fare")), fare);
        assertTrue(job.getJSONObject("destination").getString("address").startsWith("Tower of London"));

        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-pob".equals(standIn.server.jobState(order)));
        StandIn.runUntil(() -> text(R.id.textviewAddress).startsWith("Tower of London"));
        // After passenger on board, the next-state button reads take_payment in upper case.
        assertEquals(standIn.app.getString(R.string.take_payment).toUpperCase(), text(R.id.buttonNextState));
    }

    @Test
    public void optionsCallTheCustomer() throws Exception {
        driver.start();
        driver.acceptedJob("customer", "Dan", "phone", "+447700900123");

        driver.click(R.id.btnOptions);
        View options = StandIn.dialog(driver.home, "dialog_job_options_layout").getView();
        options.findViewById(R.id.buttonCallPassenger).performClick();
        // The call button starts a tel: intent whose scheme-specific part is the customer's
        // number.
        Intent call = shadowOf(standIn.app).getNextStartedActivity();
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+447700900123", call.getData().getSchemeSpecificPart());

        // A device without a phone shows the number to call instead.
        TelephonyManager phone = (TelephonyManager) standIn.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the same button opens call_customer_dialog inside the options
        // dialog's child manager instead.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        options.findViewById(R.id.buttonCallPassenger).performClick();
        View dialog = StandIn.dialog(driver.home.getSupportFragmentManager()
                .findFragmentByTag("dialog_job_options_layout").getChildFragmentManager(), "call_customer_dialog").getView();
        assertEquals("Dan", ((TextView) dialog.findViewById(R.id.textViewCustomerName)).getText().toString());
        assertEquals("+447700900123", ((TextView) dialog.findViewById(R.id.textViewCustomerPhoneNumber)).getText().toString());
    }

    @Test
    public void jobCancelledOnTheCustomersRequest() throws Exception {
        driver.start();
        String order = driver.acceptedJob();

        driver.click(R.id.btnOptions);
        View options = StandIn.dialog(driver.home, "dialog_job_options_layout").getView();
        options.findViewById(R.id.buttonCancelJob).performClick();
        android.support.v4.app.FragmentManager inOptions = driver.home.getSupportFragmentManager()
                .findFragmentByTag("dialog_job_options_layout").getChildFragmentManager();
        StandIn.dialog(inOptions, "four_buttons_dialog").getView().findViewById(R.id.group_vertical_buttons)
                .findViewById(R.id.button_two).performClick();
        StandIn.dialog(inOptions, "standard_two_buttons_dialog").getView().findViewById(R.id.button_one).performClick();

        StandIn.runUntil(() -> "driver-scrub".equals(standIn.server.jobState(order)));
        assertEquals("5007", standIn.server.records("scrub").get(0).getString("reason"));
        assertNull(driver.job());
        StandIn.runUntil(() -> driver.top() instanceof DriverStateNoJobFragment);
        // Cancelling also opens the survey screen.
        assertEquals(SurveyActivity.class, standIn.openStarted().getClass());
    }

    @Test
    public void jobTheServerEndsWhileTheDestinationIsChosen() throws Exception {
        driver.start();
        String order = driver.acceptedJob();
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-arrived".equals(standIn.server.jobState(order)));
        SearchDestinationActivity search = searchDestination();

        // The system-scrub is pushed before a result is picked, so the fare request for that pick
        // fails.
        standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "system-scrub").put("orderId", order));
        ((TextView) search.findViewById(R.id.searchDestinationEdit)).setText("Paddington");
        ListView results = (ListView) search.findViewById(R.id.serachDestinationList);
        StandIn.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        results.performItemClick(null, 0, 0);

        // The search screen shows the failure; then JobScrubActivity opens with the system scrub
        // message and the job is cleared.
        View error = StandIn.dialog(search, "one_ok_dialog").getView();
        assertEquals(standIn.app.getString(R.string.error_invalid_job_argument),
                ((TextView) error.findViewById(R.id.tv_body)).getText().toString());
        Activity scrubbed = standIn.openStarted();
        assertEquals(JobScrubActivity.class, scrubbed.getClass());
        View told = StandIn.dialog(scrubbed, "one_ok_dialog").getView();
        assertEquals(standIn.app.getString(R.string.system_scrub_body),
                ((TextView) told.findViewById(R.id.tv_body)).getText().toString());
        assertNull(driver.job());
    }

    @Test
    public void theDebugGeocodingLimitSendsTheSearchToTheOtherGeocoder() throws Exception {
        driver.start();
        String order = driver.acceptedJob();
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-arrived".equals(standIn.server.jobState(order)));
        // The debug screen's switch sets the geocoding limit, so the search below uses the other
        // geocoder.
        standIn.openFromDrawer(driver.home, R.id.navdraw_item_debug, DebugActivity.class)
                .findViewById(R.id.debug_google_geocoding_limit).performClick();

        SearchDestinationActivity search = searchDestination();
        ((TextView) search.findViewById(R.id.searchDestinationEdit)).setText("Wharf Lane");
        ListView results = (ListView) search.findViewById(R.id.serachDestinationList);
        StandIn.runUntil(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0);
        assertEquals("Wharf Lane, London", results.getAdapter().getItem(0));
        // Once the limit is on, the app stops trying the Google API.
        assertFalse(standIn.app.getGocodingUtils().shouldTryToUseGoogleApi());
    }

    /** The running job's search button on the map opens the destination search. */
    private SearchDestinationActivity searchDestination() {
        View button = driver.home.findViewById(R.id.image_view_search_destination);
        // Waits until the map's search button becomes visible before tapping it.
        StandIn.runUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        return (SearchDestinationActivity) standIn.openStarted();
    }

    private String text(int id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Polyline> routes(GoogleMap map) throws Exception {
        // The map keeps drawn lines in a private field, which reflection opens here.
        Field lines = GoogleMap.class.getDeclaredField("polylines");
        lines.setAccessible(true);
        return (List<Polyline>) lines.get(map);
    }
}
