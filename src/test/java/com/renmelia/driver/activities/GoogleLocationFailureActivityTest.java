/*
 * Checks that when Play services go out of date while the app is away, bringing the app back opens
 * GoogleLocationFailureActivity, and that its error dialog closes the screen once tapped. StandIn
 * sets the Play services status and drives each screen's lifecycle.
 */
package com.renmelia.driver.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renmelia.driver.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleLocationFailureActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void outOfDatePlayServicesShowTheirErrorUntilClosed() {
        Activity tour = standIn.launch();
        // Play services go out of date while the app is away: back in front, location can't connect.
        GooglePlayServicesUtil.deviceStatus = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        // This takes the tour through stop, restart and resume, as when the app comes back to the
        // front; openStarted then waits for the screen that the app starts.
        standIn.resume(tour);
        Activity failure = standIn.openStarted();
        assertEquals(GoogleLocationFailureActivity.class, failure.getClass());
        AlertDialog error = (AlertDialog) StandIn.dialog(failure, "Location Updates").getDialog();
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runUntil fails the test after about thirty seconds unless the tap finishes the screen.
        StandIn.runUntil(failure::isFinishing);
    }
}
