package com.renmelia.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.signin.SignInActivity;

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
        standIn.signIn("+447700900001", "alice-pass");
        Activity screen = standIn.launch();
        assertEquals(HomeActivity.class, screen.getClass());
    }
}
