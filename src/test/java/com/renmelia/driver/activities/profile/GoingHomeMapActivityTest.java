/*
 * Sets the driver's going-home location by tapping the map in GoingHomeMapActivity, which is
 * opened from the profile after a location fix at King's Cross. The tapped point is converted to
 * coordinates with the map's projection before the touch, so the test knows what the app should
 * save. Leaving with back then saves that place to the server profile and marks the cached driver.
 * Without a tap, nothing is saved.
 */
package com.renmelia.driver.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoingHomeMapActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void tappedPlaceIsSavedAsHome() {
        GoingHomeMapActivity map = openAtKingsCross();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap googleMap = fragment.getMap();
        // The camera starts at the fix that openAtKingsCross set.
        assertEquals(51.5308, googleMap.getCameraPosition().target.latitude, 1e-6);

        View view = fragment.getView();
        // 40 px right of and 60 px above the view's centre, which is east and north of the camera
        // target, so the saved latitude and longitude must both exceed the fix.
        Point tap = new Point(view.getWidth() / 2 + 40, view.getHeight() / 2 - 60);
        LatLng home = googleMap.getProjection().fromScreenLocation(tap);
        // A down then an up at one point makes a tap for the map's click handling.
        touch(view, MotionEvent.ACTION_DOWN, tap);
        touch(view, MotionEvent.ACTION_UP, tap);
        map.onBackPressed();

        assertTrue(map.isFinishing());
        assertTrue(home.latitude > 51.5308 && home.longitude > -0.1238);
        // Saving happens asynchronously after leaving; the wait is on the longitude, then both
        // values are checked.
        StandIn.runUntil(() -> standIn.server.profileValue("1001", "going_home_longitude") != null);
        assertEquals(String.valueOf(home.latitude), standIn.server.profileValue("1001", "going_home_latitude"));
        assertEquals(String.valueOf(home.longitude), standIn.server.profileValue("1001", "going_home_longitude"));
        assertTrue(standIn.app.getCache().getDriver().isHomeLocationSet());
    }

    @Test
    public void leavingWithoutATapSavesNothing() {
        GoingHomeMapActivity map = openAtKingsCross();
        map.onBackPressed();
        assertTrue(map.isFinishing());
        // Without a tap, no value reaches the server and the cached driver has no home set.
        assertNull(standIn.server.profileValue("1001", "going_home_latitude"));
        assertFalse(standIn.app.getCache().getDriver().isHomeLocationSet());
    }

    private GoingHomeMapActivity openAtKingsCross() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        // The fix arrives before the map opens, and the camera centres on it.
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        profile.findViewById(R.id.going_home).performClick();
        GoingHomeMapActivity map = (GoingHomeMapActivity) standIn.openStarted();
        return map;
    }

    private static void touch(View view, int action, Point at) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same and the meta state is 0; the event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, at.x, at.y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
