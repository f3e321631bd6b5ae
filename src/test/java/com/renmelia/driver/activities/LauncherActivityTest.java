/*
 * Checks where LauncherActivity sends the driver in each case: the tour on a first run, sign-in
 * once the tour is skipped, and home for a driver who is signed in. It also checks that a crash is
 * sent to the server that StandIn starts, on the next start. Each test gets a fresh app and server
 * from the StandIn rule.
 */
package com.renmelia.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.signin.SignInActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void firstRunOpensTheTour() {
        Activity screen = standIn.launch();
        assertEquals(TourActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.tour_pager));
    }

    @Test
    public void skippedTourOpensSignIn() {
        standIn.app.getPreferences().setSkipTour(true);
        Activity screen = standIn.launch();
        assertEquals(SignInActivity.class, screen.getClass());
        assertNotNull(screen.findViewById(R.id.phonenumber));
    }

    @Test
    public void signedInDriverOpensHome() {
        // signIn waits until the app's cache holds the driver, so the launcher finds a signed-in
        // driver.
        standIn.signIn("+447700900001", "alice-pass");
        Activity screen = standIn.launch();
        assertEquals(HomeActivity.class, screen.getClass());
    }

    @Test
    public void aCrashIsReportedOnTheNextStart() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // A thread of its own crashes, so that what the handler hands on to leaves the test alone.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crashed on purpose");
        });
        crashing.start();
        crashing.join();

        // The crash is only seen on the server after this next launch, and runUntil waits for the
        // report to arrive.
        standIn.launch();
        StandIn.runUntil(() -> !standIn.server.records("crash").isEmpty());
        JSONObject report = standIn.server.records("crash").get(0);
        // The report names the driver signed in above.
        assertEquals("1001", report.getString("driver"));
        // The body holds the stack trace: the exception's class and message, then its frames.
        assertTrue(report.getString("body").startsWith("java.lang.IllegalStateException: crashed on purpose\n\tat "));
    }
}
