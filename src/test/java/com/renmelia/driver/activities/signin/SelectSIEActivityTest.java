/*
 * Checks the environment picker reached from the sign-in screen: the list it loads from the
 * server, picking that list's single entry, and signing in at the chosen environment's endpoints.
 * Both endpoints stored in the app point at a local port before the sign-in screen opens, so a
 * sign-in that gets through shows the chosen entry was used. With the server stopped, the picker
 * shows a connectivity error instead.
 */
package com.renmelia.driver.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.i18n.I18nManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectSIEActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private SignInActivity signIn;

    @Before
    public void openSignIn() {
        // The app's own endpoints lead nowhere: only a chosen environment reaches the server.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:9/v1");
        standIn.app.getPreferences().setHmsEndpoint("http://127.0.0.1:9");
        signIn = standIn.openSignIn();
    }

    @Test
    public void chosenEnvironmentIsWhereTheAppSignsIn() {
        signIn.findViewById(R.id.sie_button).performClick();
        SelectSIEActivity screen = (SelectSIEActivity) standIn.openStarted();
        // The list and progress view ids come from com.renmelia.R, not from the driver app's R.
        ListView list = (ListView) screen.findViewById(com.renmelia.R.id.select_sie_list);
        // The list is filled after the screen opens; the server offers one entry, named standin.
        StandIn.runUntil(() -> list.getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(com.renmelia.R.id.select_sie_progress).getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("standin", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Clicking row 0 sets the picker's result, which is handed back to sign-in by hand as
        // Robolectric does not do so.
        list.performItemClick(row, 0, 0);
        shadowOf(signIn).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // The chosen environment sets the build type spinner to position 7.
        assertEquals(7, ((Spinner) signIn.findViewById(R.id.build_type_spinner)).getSelectedItemPosition());

        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        StandIn.signInOnScreen(signIn, "+447700900002", "bob-pass");
        StandIn.runUntil(() -> !standIn.server.records("experiment-ack").isEmpty());
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        // After sign-in the city's endpoints are the server's own URLs.
        assertEquals(standIn.server.apiUrl(), I18nManager.getCity().getApiEndpoint());
        assertEquals(standIn.server.hmsUrl(), I18nManager.getCity().getHmsEndpointUrl());
    }

    @Test
    public void unreachableEnvironmentListShowsTheError() {
        // Once the server is stopped, loading the list fails and the picker shows the connectivity
        // error dialog.
        standIn.server.stop();
        signIn.findViewById(R.id.sie_button).performClick();
        SelectSIEActivity screen = (SelectSIEActivity) standIn.openStarted();
        assertEquals(screen.getString(R.string.error_connectivity), StandIn.okDialogText(screen));
    }
}
