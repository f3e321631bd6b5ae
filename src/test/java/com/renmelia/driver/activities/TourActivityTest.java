/*
 * Runs the tour screen under Robolectric, with the StandIn rule launching it before each test and
 * supplying the app, a test server and location control. One test moves the pager through its
 * indicators, checks that login starts SignInActivity, and follows register through the city list.
 * A second lets the device location choose the city, and falls back to the list for a location the
 * server cannot place. A third stops the server and expects the connectivity error dialog.
 * registrationCity waits for the started RegistrationActivity intent and reads the city code from
 * its configuration extra.
 */
package com.renmelia.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.registration.ListSelectionActivity;
import com.renmelia.driver.activities.registration.RegistrationActivity;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private TourActivity tour;

    @Before
    public void openTour() {
        // The cast fails the test at setup if the launched screen is not a TourActivity.
        tour = (TourActivity) standIn.launch();
    }

    /** The city code of the registration flow that the tour opened RegistrationActivity with. */
    private String registrationCity() {
        // A one-element array lets the lambda keep the intent it polls for; getNextStartedActivity
        // removes the intent, so the same call both waits for it and captures it.
        Intent[] next = new Intent[1];
        StandIn.runUntil(() -> (next[0] = shadowOf(standIn.app).getNextStartedActivity()) != null);
        assertEquals(RegistrationActivity.class.getName(), next[0].getComponent().getClassName());
        // The extra key must match the one the tour writes, or the cast gets null and getCityCode
        // throws.
        return ((ConfigurationResponse) next[0].getParcelableExtra("extra_config")).getCityCode();
    }

    @Test
    public void pagesThenLoginOrTheChosenCitysRegistration() {
        ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_pager);
        ViewGroup indicators = (ViewGroup) tour.findViewById(R.id.page_indicators);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, indicators.getChildCount());
        // The indicator clicks are tried only once the pager has been laid out and has a width.
        StandIn.runUntil(() -> pager.getWidth() > 0);
        // Jumping to the last page and then back to the first checks that the indicators move the
        // pager both ways.
        indicators.getChildAt(2).performClick();
        StandIn.runUntil(() -> pager.getCurrentItem() == 2);
        indicators.getChildAt(0).performClick();
        StandIn.runUntil(() -> pager.getCurrentItem() == 0);

        tour.findViewById(R.id.login_button).performClick();
        // Taking the login intent off the queue leaves the registration intent as the next one
        // that registrationCity reads.
        assertEquals(SignInActivity.class.getName(),
                shadowOf(standIn.app).getNextStartedActivity().getComponent().getClassName());

        // Without a location the city is chosen from the server's list.
        tour.findViewById(R.id.register_button).performClick();
        Activity list = standIn.openStarted();
        assertEquals(ListSelectionActivity.class, list.getClass());
        ListView cities = (ListView) list.findViewById(R.id.list_selection_items);
        assertEquals(2, cities.getCount());
        // The test does not assume the list's order: of its two items, it picks whichever position
        // holds "Dublin".
        int dublin = cities.getItemAtPosition(0).equals("Dublin") ? 0 : 1;
        assertEquals("Dublin", cities.getItemAtPosition(dublin));
        cities.performItemClick(null, dublin, dublin);
        assertTrue(list.isFinishing());
        // Robolectric does not pass results between activities, so the list's result code and
        // intent are handed to the tour here, as its onActivityResult would receive them.
        shadowOf(tour).receiveResult(list.getIntent(), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        assertEquals("DUB", registrationCity());
    }

    @Test
    public void locationPicksTheCityOrFallsBackToTheList() {
        // Waiting for the fix means the register click already sees the location, so the server
        // picks the city and no list opens.
        standIn.locateAndWaitForTheFix(53.3498, -6.2603);
        tour.findViewById(R.id.register_button).performClick();
        assertEquals("DUB", registrationCity());

        // A location outside every city: the server can't tell the city, so the list opens.
        standIn.locate(48.8566, 2.3522);
        tour.findViewById(R.id.register_button).performClick();
        assertEquals(ListSelectionActivity.class, standIn.openStarted().getClass());
    }

    @Test
    public void unreachableServerShowsTheError() {
        // With the server stopped, the request made by the register click fails, and that failure
        // is what the dialog reports.
        standIn.server.stop();
        tour.findViewById(R.id.register_button).performClick();
        assertEquals(tour.getString(R.string.error_connectivity), StandIn.okDialogText(tour));
    }
}
