/*
 * Exercises the available pre-bookings list reached from the home drawer, mostly its filters. Each
 * filter round trip opens the filters screen from the list's filter label and picks an option. The
 * results are then handed back screen by screen until the list reloads, and availableRows waits
 * for the new answer before reading the pickup and any shown fare of each job row. Place searches
 * are answered by feeding a result intent for the autocomplete request, and the driver's position
 * comes from a fix set before the filter needs it.
 */
package com.renmelia.driver.activities.jobs_list;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.jobs_list.Prebooks.HEATHROW;
import static com.renmelia.driver.activities.jobs_list.Prebooks.KINGS_CROSS;
import static com.renmelia.driver.activities.jobs_list.Prebooks.availableRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.profile.GoingHomeMapActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** Available pre-bookings: the list the drawer opens, and its filters. */
@RunWith(RobolectricTestRunner.class)
public class PreBookJobsActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void drawerOpensTheAvailablePrebookings() {
        Activity screen = Prebooks.openList(standIn);

        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tabLayout);
        assertEquals("Available", tabs.getTabAt(0).getText().toString());
        assertEquals("Accepted", tabs.getTabAt(1).getText().toString());
        // The open pre-bookings of the driver's city, soonest first, with the fixed fare.
        assertEquals(Arrays.asList(KINGS_CROSS, HEATHROW), availableRows(screen));
        // With no filter picked, the filter label reads All jobs.
        assertEquals("All jobs", text(screen, R.id.get_prebook_jobs));
    }

    @Test
    public void urgentPrebookingsComeFirstUnderTheirHeader() throws Exception {
        // A pre-booking four hours out, marked urgent and priority by the extra query parameters
        // appended to the control call.
        Prebooks.addPrebook(standIn, 240, "&status=URGENT&priority=true");
        Activity screen = Prebooks.openList(standIn);
        // Called only to wait for the list's answer; the rows are then read directly, since a
        // header row is not a job.
        availableRows(screen);
        ListView list = (ListView) screen.findViewById(R.id.jobs_list);
        // Row 0 is the urgent header, and row 1 is the urgent job, flagged with the priority icon.
        assertEquals("URGENT PREBOOKS", text(list.getAdapter().getView(0, null, list), R.id.textViewDate));
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.priorityImage).getVisibility());
    }

    @Test
    public void filtersNarrowTheList() {
        Activity screen = Prebooks.openList(standIn);
        availableRows(screen);

        // Airports: the server said there are airport jobs, so the filter is offered.
        Activity filters = openFilters(screen);
        // filter2 is the airports filter, which keeps only the Heathrow job.
        filters.findViewById(R.id.filter2).performClick();
        standIn.returnResult(filters, screen);
        assertEquals(Arrays.asList(HEATHROW), availableRows(screen));
        assertEquals("Airports", text(screen, R.id.get_prebook_jobs));

        // A place searched for: the jobs within reach of it.
        searchPlace(screen, "Paddington Station", 51.5154, -0.1755);
        // Coordinates near Paddington keep the King's Cross job and drop Heathrow, and the label
        // takes the place's name.
        assertEquals(Arrays.asList(KINGS_CROSS), availableRows(screen));
        assertEquals("Paddington Station", text(screen, R.id.get_prebook_jobs));

        // Near me: the current fix.
        standIn.locate(51.4700, -0.4543);
        filters = openFilters(screen);
        filters.findViewById(R.id.filter3).performClick();
        standIn.returnResult(filters, screen);
        assertEquals(Arrays.asList(HEATHROW), availableRows(screen));
        assertEquals("Near me", text(screen, R.id.get_prebook_jobs));

        // The place searched for before is a recent one now, picked from the search screen's list.
        filters = openFilters(screen);
        filters.findViewById(R.id.filter4).performClick();
        Activity search = standIn.openStarted();
        ListView recents = (ListView) search.findViewById(R.id.list);
        // The recents list fills in only after the screen opens, hence the wait for its adapter.
        StandIn.runUntil(() -> recents.getAdapter() != null);
        // Exactly one recent place, the Paddington search from above; Near me adds none.
        assertEquals(1, recents.getAdapter().getCount());
        View recent = recents.getAdapter().getView(0, null, recents);
        assertEquals("Paddington Station", text(recent, R.id.name));
        recents.performItemClick(recent, 0, 0);
        // Results go back from search to filters, then from filters to the list, which reloads.
        standIn.returnResult(search, filters);
        standIn.returnResult(filters, screen);
        assertEquals(Arrays.asList(KINGS_CROSS), availableRows(screen));
    }

    @Test
    public void nearMyHomeFilterUsesTheGoingHomePlace() {
        // Set before the list opens, so the fix is already there when the home map needs it.
        standIn.locate(51.4700, -0.4543);
        Activity screen = Prebooks.openList(standIn);
        availableRows(screen);

        // No home yet: the driver sets it on the map (a tap where the map opens, at the fix).
        Activity filters = openFilters(screen);
        filters.findViewById(R.id.filter5).performClick();
        Activity homeMap = standIn.openStarted();
        assertEquals(GoingHomeMapActivity.class, homeMap.getClass());
        View map = ((FragmentActivity) homeMap).getSupportFragmentManager().findFragmentById(R.id.map_container).getView();
        // The map is laid out only after it opens; tapping before it has a size would land at 0,0.
        StandIn.runUntil(() -> map.getWidth() > 0);
        // Tapping the centre sets home at the fix near Heathrow.
        tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
        homeMap.onBackPressed();
        standIn.returnResult(homeMap, filters);
        standIn.returnResult(filters, screen);

        assertEquals(Arrays.asList(HEATHROW), availableRows(screen));
        assertEquals("Near my home", text(screen, R.id.get_prebook_jobs));
        // The home place reaches the driver profile on the server only after a while; its latitude
        // is checked to within 0.01 of the fix.
        StandIn.runUntil(() -> standIn.server.profileValue("1001", "going_home_latitude") != null);
        assertEquals(51.47, Double.parseDouble(standIn.server.profileValue("1001", "going_home_latitude")), 0.01);
    }

    @Test
    public void filterWithoutJobsOffersAllJobs() {
        Activity screen = Prebooks.openList(standIn);
        availableRows(screen);

        // Coordinates far from every London pickup leave the list empty.
        searchPlace(screen, "Trinity College", 53.3438, -6.2546);
        assertEquals(Collections.emptyList(), availableRows(screen));
        assertEquals("There are no jobs for this filter.", text(screen, R.id.error_message));
        assertTrue(screen.findViewById(R.id.filterlayout_no_jobs).isShown());

        // Show all jobs clears the filter and reloads the full list.
        screen.findViewById(R.id.show_all_jobs).performClick();
        assertEquals(Arrays.asList(KINGS_CROSS, HEATHROW), availableRows(screen));
        assertEquals("All jobs", text(screen, R.id.get_prebook_jobs));
    }

    @Test
    public void unansweredRefreshShowsAnError() {
        Activity screen = Prebooks.openList(standIn);
        availableRows(screen);

        // With the server stopped, the refresh gets no answer and the list reports a connectivity
        // error.
        standIn.server.stop();
        shadowOf(screen).clickMenuItem(R.id.menu_refresh);
        DialogFragment dialog = StandIn.dialog(screen, "one_ok_dialog");
        assertEquals("Error", text(dialog.getView(), R.id.tv_title));
        assertEquals(screen.getString(R.string.error_connectivity), text(dialog.getView(), R.id.tv_body));
    }

    private Activity openFilters(Activity screen) {
        // The filter label doubles as the button to the filters screen.
        screen.findViewById(R.id.get_prebook_jobs).performClick();
        Activity filters = standIn.openStarted();
        assertEquals(PreBookFiltersActivity.class, filters.getClass());
        return filters;
    }

    /** Filters by a place searched for, the place search answered as the Play services screen would. */
    private void searchPlace(Activity screen, String name, double lat, double lon) {
        Activity filters = openFilters(screen);
        filters.findViewById(R.id.filter4).performClick();
        Activity search = standIn.openStarted();
        search.findViewById(R.id.toolbar_action_icon).performClick();
        // Robolectric records the autocomplete intent instead of running it, so the test takes it
        // from the started queue.
        Intent placeSearch = shadowOf(standIn.app).getNextStartedActivity();
        assertEquals(PlaceAutocomplete.ACTION_SEARCH_PLACE, placeSearch.getAction());
        // Answered with OK, the given name as both the name and the address, and the place's
        // LatLng.
        shadowOf(search).receiveResult(placeSearch, Activity.RESULT_OK, new Intent()
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_NAME, name)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_ADDRESS, name)
                .putExtra(PlaceAutocomplete.EXTRA_PLACE_LAT_LNG, new LatLng(lat, lon)));
        standIn.returnResult(search, filters);
        standIn.returnResult(filters, screen);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart and sharing the down time, so the map sees a
        // single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
