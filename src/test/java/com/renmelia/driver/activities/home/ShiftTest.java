/*
 * Drives the driver app under Robolectric through a whole shift, checking its screens against the
 * records the server keeps. Each test signs a driver in and launches home through the standIn
 * rule. GPS fixes are fed with fix, which first moves the host clock 5 s. The tests then wait in
 * one of two ways: StandIn.runUntil for UI state, or the local runUntil, which also lets wall time
 * pass for code that reads the real clock. Server failures come from pointing the API endpoint
 * preference at an unreachable address and then restoring the saved URL, and results from started
 * screens are handed back by hand with receiveResult.
 */
package com.renmelia.driver.activities.home;

import static com.renmelia.driver.StandIn.withText;
import static com.renmelia.driver.StandIn.dialogText;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.settings.ServiceTypesActivity;
import com.renmelia.driver.activities.shift.AutoOffShiftActivity;
import com.renmelia.driver.fragments.home.GoOnShiftFragment;
import com.renmelia.driver.fragments.home.HailoMapFragment;
import com.renmelia.driver.receivers.GoOffShiftReceiver;
import com.renmelia.driver.ui.ServiceTypeView;
import com.renmelia.standin.host.SystemHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Shifts: going on shift, the location points recorded while on it, going off it. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

    /**
     * Driver ids as the server keys them. Tests signed in with the first credentials look up ALICE
     * and the others look up BOB, so each server lookup has to use the id of the account that is
     * signed in.
     */
    private static final String ALICE = "1001";
    private static final String BOB = "1002";

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void goesOnShiftWithTheChosenServiceTypesAndTracksTheDriverOnTheMap() {
        // The fix is given before sign-in and launch, so the map already has this position to
        // follow once the shift starts.
        fix(51.5308, -0.1238, 8);
        standIn.signIn("+447700900001", "alice-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        // The map shows traffic from its first show, as Alice's setting (on) says.
        assertTrue(map(home).isTrafficEnabled());
        home.findViewById(R.id.startShiftButton).performClick();
        // Waits until the top slot holds the go-on-shift fragment and the confirm button exists,
        // so the next line can search that fragment's view for the registration field.
        StandIn.runUntil(() -> top(home) instanceof GoOnShiftFragment && home.findViewById(R.id.btn_confirm) != null);
        // The registration field is the first EditText in a depth-first walk of the form, so a new
        // EditText placed earlier in the layout would be picked instead.
        EditText registration = firstEditText(top(home).getView());
        assertEquals("LX12 ABC", registration.getText().toString());
        registration.setText("LX12 XYZ");
        home.findViewById(R.id.btn_confirm).performClick();

        // Two service types are offered: the service types screen opens, both chosen; the driver
        // drops Standard.
        StandIn.runUntil(() -> started(ServiceTypesActivity.class) != null);
        // started only peeks at the queue, so this lookup leaves the Intent in place, and it is
        // kept to pair the result with its request later.
        Intent request = started(ServiceTypesActivity.class);
        ServiceTypesActivity types = (ServiceTypesActivity) standIn.openStarted();
        // The first child of each column is one service type: Standard is expected first in column
        // 1 and XL first in column 2.
        ServiceTypeView standard = (ServiceTypeView) ((ViewGroup) types.findViewById(R.id.service_type_column_1)).getChildAt(0);
        ServiceTypeView xl = (ServiceTypeView) ((ViewGroup) types.findViewById(R.id.service_type_column_2)).getChildAt(0);
        assertTrue(standard.isSelected() && xl.isSelected());
        // With none chosen the server refuses, and the screen stays.
        standard.performClick();
        xl.performClick();
        types.onBackPressed();
        StandIn.runUntil(() -> dialogText().contains(types.getString(R.string.error)));
        assertFalse(types.isFinishing());
        // Choosing only XL makes the choice valid again, and going back now finishes the screen.
        xl.performClick();
        types.onBackPressed();
        StandIn.runUntil(types::isFinishing);
        // Robolectric does not deliver activity results on its own, so the service types screen's
        // result code and Intent go to home together with the original request Intent.
        shadowOf(home).receiveResult(request, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        // The null check comes first because the on-shift view may not exist yet when the wait
        // begins.
        StandIn.runUntil(() -> home.findViewById(R.id.driver_state_on_shift) != null
                && home.findViewById(R.id.driver_state_on_shift).getVisibility() == View.VISIBLE);

        assertEquals(standIn.app.getCache().getDriver().getShiftId(), standIn.server.shiftId(ALICE));
        // The server holds the edited registration and only the type left chosen, stored as xl.
        assertEquals("LX12 XYZ", standIn.server.profileValue(ALICE, "vehicle_reg"));
        assertEquals("xl", standIn.server.profileValue(ALICE, "service_type"));

        // The map follows the driver and shows the driver's dot.
        GoogleMap map = map(home);
        // The first camera target is the fix given before launch; near allows 1e-6 degrees on each
        // axis.
        StandIn.runUntil(() -> near(map.getCameraPosition().target, 51.5308, -0.1238));
        // A second fix 5 s later moves the camera, because following is on.
        fix(51.5200, -0.1000, 8);
        StandIn.runUntil(() -> near(map.getCameraPosition().target, 51.5200, -0.1000));
        assertEquals(51.5200, MapProbe.myLocation(map).getLatitude(), 1e-6);
        // A drag by the driver stops the following.
        drag(home.findViewById(R.id.home_map));
        LatLng dragged = map.getCameraPosition().target;
        fix(51.5100, -0.0900, 8);
        // Waiting for the location dot first confirms the new fix was handled before the camera
        // target is compared with the dragged one.
        StandIn.runUntil(() -> MapProbe.myLocation(map).getLatitude() == 51.5100);
        assertEquals(dragged, map.getCameraPosition().target);

        // The drawer offers going off duty and shows the priority progress.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        StandIn.runUntil(() -> true);
        // The off duty item is visible only while on shift; the off-shift test checks that it goes
        // to GONE.
        assertEquals(View.VISIBLE, home.findViewById(R.id.navdraw_item_offduty).getVisibility());
        assertEquals("Alice", text(home, R.id.navdraw_name));
        assertEquals("0", text(home, R.id.navdraw_priority_donejobs));
        assertEquals("5", text(home, R.id.navdraw_priority_requiredjobs));
    }

    @Test
    public void fixesOnShiftAreCleanedStoredAndSentAndTheHeatmapShowsDemand() throws Exception {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);
        // Saved so the shift id attached to each uploaded point can be checked.
        String shift = standIn.server.shiftId(BOB);

        // The recording service stores the last fix each 5 s; the cleaner needs five steady points
        // before it vouches for one. A fix 100 m inaccurate is refused.
        fix(51.5308, -0.1238, 8);
        // Six points cover the four with confidence 0.0, the fifth at index 4 with 1.0, and one
        // beyond it.
        runUntil(() -> standIn.server.points(BOB).size() >= 6);
        // While the server can't be reached the points wait in the database, then go.
        String api = standIn.server.apiUrl();
        // With the endpoint unreachable the uploads fail, so new points pile up in the database
        // instead.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:1/v1");
        int sent = standIn.server.points(BOB).size();
        // stored counts the rows waiting in the database; two of them show that at least two
        // rounds were held back.
        runUntil(() -> stored() >= 2);
        assertEquals(sent, standIn.server.points(BOB).size());
        standIn.app.getPreferences().setApiEndpoint(api);
        // Once the saved URL is restored the queued points are sent, so the server gains at least
        // the two that were stored.
        runUntil(() -> standIn.server.points(BOB).size() >= sent + 2);

        // A fix with 100 m accuracy is refused by the cleaner, so its point carries confidence
        // 0.0.
        fix(51.5300, -0.1200, 100);
        // Waiting for a point with accuracy 100 confirms the inaccurate fix reached the server
        // before the list is read.
        runUntil(() -> last(standIn.server.points(BOB)).optDouble("accuracy") == 100);
        List<JSONObject> points = standIn.server.points(BOB);
        // Points 0 to 3 carry 0.0 while the cleaner gathers its five steady points; point 4 is the
        // first it vouches for, with 1.0, the exact fix coordinates and the shift id.
        assertEquals("0.0", points.get(3).getString("confidence"));
        assertEquals("1.0", points.get(4).getString("confidence"));
        assertEquals(51.5308, points.get(4).getDouble("lat"), 1e-9);
        assertEquals(-0.1238, points.get(4).getDouble("lon"), 1e-9);
        assertEquals(shift, points.get(4).getString("shift"));
        assertEquals("0.0", last(points).getString("confidence"));

        // The heat map shows the demand that the server counts by cell.
        home.findViewById(R.id.image_view_heatmap).performClick();
        GoogleMap map = map(home);
        StandIn.runUntil(() -> !MapProbe.polygons(map).isEmpty());
        assertEquals(4, MapProbe.polygons(map).size());
    }

    @Test
    public void onShiftBeforeAnyFixTheDriverCanStillStartTheMapFollowing() throws Exception {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);
        // No fix yet, so the map can't follow: the button that starts it stays.
        long later = SystemClock.uptimeMillis() + 1000;
        StandIn.runUntil(() -> SystemClock.uptimeMillis() > later);
        View myLocation = home.findViewById(R.id.image_view_my_location);
        assertEquals(View.VISIBLE, myLocation.getVisibility());

        fix(51.5308, -0.1238, 8);
        // Waiting until the location client holds the fix means the click below has a position to
        // move the camera to.
        StandIn.runUntil(() -> standIn.app.getHailoLocationClient().getLastLocation() != null);
        myLocation.performClick();
        GoogleMap map = map(home);
        StandIn.runUntil(() -> near(map.getCameraPosition().target, 51.5308, -0.1238));
    }

    @Test
    public void goingOnShiftReportsTheServersRefusals() {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        String api = standIn.server.apiUrl();

        // The go-on-shift form can't be fetched.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:1/v1");
        home.findViewById(R.id.startShiftButton).performClick();
        StandIn.runUntil(() -> dialogText().contains(home.getString(R.string.error_connectivity)));
        assertTrue(dialogText().contains(home.getString(R.string.sorry)));

        // The shift start is refused: the session has ended on the server.
        standIn.app.getPreferences().setApiEndpoint(api);
        home.findViewById(R.id.startShiftButton).performClick();
        StandIn.runUntil(() -> home.findViewById(R.id.btn_confirm) != null);
        // Swapping the token after the form has loaded makes only the shift start request fail,
        // with the session-expired error.
        standIn.app.getPreferences().setApiToken("ended-session");
        home.findViewById(R.id.btn_confirm).performClick();
        StandIn.runUntil(() -> dialogText().contains(home.getString(R.string.error_session_expired)));
        // A refused start leaves no shift on the server, and the app drops its token.
        assertNull(standIn.server.shiftId(BOB));
        assertNull(standIn.app.getPreferences().getApiToken());
    }

    @Test
    public void goesOffShiftFromTheDrawerAndTheServicesStop() throws Exception {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);
        fix(51.5308, -0.1238, 8);
        // The local runUntil waits until a first point reaches the server, so recording is known
        // to be running before going off duty.
        runUntil(() -> !standIn.server.points(BOB).isEmpty());
        // Being on shift means an alarm aimed at GoOffShiftReceiver is scheduled.
        assertTrue(offShiftAlarmSet());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        StandIn.runUntil(() -> true);

        // Off duty while the server can't be reached: the driver stays on shift.
        String api = standIn.server.apiUrl();
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:1/v1");
        // Going off duty while the endpoint is unreachable fails, and the cached shift id stays
        // non-zero; "0" is how the cache marks no shift.
        goOffDuty(home);
        StandIn.runUntil(() -> dialogText().contains(home.getString(R.string.error_connectivity)));
        assertNotEquals("0", standIn.app.getCache().getDriver().getShiftId());

        standIn.app.getPreferences().setApiEndpoint(api);
        // With the URL restored the same steps succeed: the server ends the shift and home
        // switches to the off-shift state.
        goOffDuty(home);
        StandIn.runUntil(() -> standIn.server.shiftId(BOB) == null);
        StandIn.runUntil(() -> home.findViewById(R.id.driver_state_off_shift).getVisibility() == View.VISIBLE);
        assertEquals("0", standIn.app.getCache().getDriver().getShiftId());
        assertEquals(View.GONE, home.findViewById(R.id.navdraw_item_offduty).getVisibility());

        // No alarm and no points any more.
        assertFalse(offShiftAlarmSet());
        int sent = standIn.server.points(BOB).size();
        // A new fix followed by 20 s of uptime, four 5 s recording rounds and 80 rounds of the
        // local runUntil, must add no points once off shift.
        fix(51.5300, -0.1200, 8);
        long later = SystemClock.uptimeMillis() + 20000;
        runUntil(() -> SystemClock.uptimeMillis() > later);
        assertEquals(sent, standIn.server.points(BOB).size());
    }

    @Test
    public void goesOffShiftWhenTheShiftTimeRunsOut() {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);
        // London's shifts end on their own after 180 minutes.
        SystemHost.skip(TimeUnit.MINUTES.toMillis(180));
        StandIn.runUntil(() -> started(AutoOffShiftActivity.class) != null);
        Activity notice = standIn.openStarted();
        StandIn.runUntil(() -> standIn.server.shiftId(BOB) == null);
        assertEquals("0", standIn.app.getCache().getDriver().getShiftId());
        assertTrue(dialogText().contains(notice.getString(R.string.auto_off_shift_body_duty)));
        // Tapping OK on the notice starts home again.
        tapInDialog(notice.getString(R.string.button_ok));
        StandIn.runUntil(() -> started(HomeActivity.class) != null);
    }

    /**
     * Taps the drawer's off duty item, waits for the confirmation title and confirms with yes; the
     * drawer has to be open first, as both callers ensure.
     */
    private static void goOffDuty(HomeActivity home) {
        home.findViewById(R.id.navdraw_item_offduty).performClick();
        StandIn.runUntil(() -> dialogText().contains(home.getString(R.string.going_off_shift_confirmation_title)));
        tapInDialog(home.getString(R.string.yes));
    }

    /**
     * Scans every alarm the shadow alarm manager holds and reports whether any PendingIntent's
     * saved Intent targets GoOffShiftReceiver; returns false when no alarm is scheduled.
     */
    private boolean offShiftAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((android.app.AlarmManager)
                standIn.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (GoOffShiftReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the view whose text matches label inside the most recently shown dialog, so it always
     * acts on the dialog that opened last.
     */
    private static void tapInDialog(String label) {
        View button = withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        button.performClick();
    }

    /**
     * Peeks at the next started Activity without removing it. Returns its Intent only when it
     * targets the given screen, and null when nothing was started or another screen is next, so a
     * wait on it keeps going.
     */
    private Intent started(Class<? extends Activity> screen) {
        Intent next = shadowOf(standIn.app).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
    }

    /**
     * Runs the app with its clock going five times faster, for the recording service's 5 s rounds
     * (at least a second of wall time apart, as the cleaner reads the wall clock).
     */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition, then moves the host clock 250 ms and sleeps 50 ms, the
        // fivefold rate. The 600-round cap allows about 150 s of host time and 30 s of sleep
        // before the assertion fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting on the app", i < 600);
            SystemHost.step(250);
            Thread.sleep(50);
        }
    }

    /**
     * Blocks on the database helper's future for the count of stored points. Any failure becomes
     * an AssertionError, so the call can sit inside a BooleanSupplier, which cannot throw checked
     * exceptions.
     */
    private long stored() {
        try {
            return standIn.app.getDriverPointsDBHelper().getDriverPointsCount().get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The list must not be empty, since the index would then be -1.
     */
    private static JSONObject last(List<JSONObject> points) {
        return points.get(points.size() - 1);
    }

    /**
     * The fragment now in home's top slot, or null when the slot is empty.
     */
    private static Fragment top(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.top_fragment);
    }

    /**
     * The map arrives through a callback; the one-element array lets the lambda store it, since
     * lambdas capture only effectively final locals, and the wait ends once the callback has run.
     */
    private GoogleMap map(HomeActivity home) {
        GoogleMap[] map = new GoogleMap[1];
        ((HailoMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.home_map)).getMapAsync(m -> map[0] = m);
        StandIn.runUntil(() -> map[0] != null);
        return map[0];
    }

    /**
     * True when both coordinates are within 1e-6 degrees; for example 51.5308 against 51.53080005
     * passes.
     */
    private static boolean near(LatLng position, double lat, double lon) {
        return Math.abs(position.latitude - lat) < 1e-6 && Math.abs(position.longitude - lon) < 1e-6;
    }

    /** A drag across the map view, as the driver's finger does it. */
    private static void drag(View view) {
        // Visits every child first, so each MapCanvasView anywhere under view gets the gesture,
        // however deeply the map nests it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            drag(((ViewGroup) view).getChildAt(i));
        }
        if (view.getClass().getSimpleName().equals("MapCanvasView")) {
            // The three events share one down time and move 100 px right and 150 px down over 20
            // ms, from (100,100) to (200,250).
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 250, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 250, 0));
        }
    }

    /** A fix from the GPS, 5 s after the last (the app asks for one each 5 s). */
    private void fix(double lat, double lon, float accuracy) {
        // Moving the host clock 5 s before each fix spaces fixes one recording round apart.
        SystemHost.step(5000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // The fix time comes from the wall clock and the elapsed time from SystemClock, so code
        // reading either sees a fresh fix.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) standIn.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Depth-first, pre-order search that includes view itself and returns the first EditText
     * found, or null when the tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
