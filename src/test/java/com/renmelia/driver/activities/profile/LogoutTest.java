/*
 * Drives the driver's logout through the screens under Robolectric, then checks both sides of it:
 * the token and cached driver the app keeps, and whether the server still answers the old token.
 * Each test signs in through the StandIn rule and opens the profile from the home screen with
 * Profiles. Where a confirm dialog appears, the test taps its first button. The cases are a logout
 * that succeeds, a server that can't be reached, a token the server has already dropped, and a
 * driver on duty. profileStatus asks the server directly over HTTP.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.dialog;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.services.blocking_tasks.LoginTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * JUnit builds a new test instance, and so a new StandIn, for every test method.
     */
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void logoutFromTheProfileClearsTheSessionAndOpensSignIn() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        // Kept before the logout so the server can be asked about it afterwards, once the app has
        // cleared its own copy.
        String token = standIn.app.getPreferences().getApiToken();
        Activity home = standIn.launch();
        Activity profile = Profiles.openFromHome(standIn, home);

        profile.findViewById(R.id.logout).performClick();
        // button_one of the two-button dialog goes ahead with the logout, which the assertions
        // below confirm.
        dialog(profile, "standard_two_buttons_dialog").getDialog().findViewById(R.id.button_one).performClick();
        // Waits for the profile to finish, which marks that the logout reply was handled, so the
        // checks below don't run before the session is cleared.
        StandIn.runUntil(profile::isFinishing);

        assertNull(standIn.app.getPreferences().getApiToken());
        assertNull(standIn.app.getCache().getDriver());
        // 400, not 200: once the logout went through, the server no longer accepts the old token.
        assertEquals(400, profileStatus(token));
        // Back on the home screen, the driver is sent to sign in.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals(SignInActivity.class, standIn.openStarted().getClass());
    }

    @Test
    public void aLogoutThatCannotReachTheServerKeepsTheDriverSignedIn() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        String token = standIn.app.getPreferences().getApiToken();
        Activity profile = Profiles.openFromHome(standIn, standIn.launch());
        // No connection: nothing answers at the API's address.
        int closed;
        // Port 0 lets the system pick a free port, and the try block closes the socket at once.
        // Nothing then listens there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        // With the API pointed at the closed port, the logout request can't connect.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:" + closed + "/v1");

        profile.findViewById(R.id.logout).performClick();
        dialog(profile, "standard_two_buttons_dialog").getDialog().findViewById(R.id.button_one).performClick();

        // The OK dialog must show the description that ErrorCodes gives for code -1.
        assertEquals(profile.getString(ErrorCodes.getErrorDescriptionResource(-1)),
                StandIn.okDialogText((FragmentActivity) profile));
        // A failed request clears nothing: the screen stays open, and the token and cached driver
        // are as before.
        assertFalse(profile.isFinishing());
        assertEquals(token, standIn.app.getPreferences().getApiToken());
        assertNotNull(standIn.app.getCache().getDriver());
    }

    @Test
    public void aTokenThatTheServerNoLongerKnowsLogsOutFromTheDrawer() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        String token = standIn.app.getPreferences().getApiToken();
        Activity home = standIn.launch();
        // Logged out elsewhere: the server drops the token.
        HttpURLConnection logout = (HttpURLConnection) new URL(standIn.server.apiUrl()
                + "/driver/logout?api_token=" + token).openConnection();
        // The logout is posted straight to the server, outside the app, so the app still holds the
        // token.
        logout.setRequestMethod("POST");
        assertEquals(200, logout.getResponseCode());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false);
        // Tapping the name in the drawer asks the server for the profile with the dropped token.
        // The reply sends the app to sign in and clears its session.
        home.findViewById(R.id.navdraw_name).performClick();

        assertEquals(SignInActivity.class, standIn.openStarted().getClass());
        assertNull(standIn.app.getPreferences().getApiToken());
        assertNull(standIn.app.getCache().getDriver());
    }

    @Test
    public void aDriverOnDutyCannotLogOut() throws Exception {
        // Signs in with LoginTask directly rather than with standIn.signIn. The test expects this
        // login to leave the driver on duty.
        new LoginTask(standIn.app, true, BroadcastActions.LOGIN, null, "+447700900001", "alice-pass",
                standIn.app.getPreferences().getDeviceId(), "51.5308", "-0.1238", "10", null, true).execute();
        // Waits for the login to reach the cache before the profile is opened.
        StandIn.runUntil(() -> standIn.app.getCache().getDriver() != null);
        String token = standIn.app.getPreferences().getApiToken();
        Activity profile = Profiles.openFromHome(standIn, standIn.launch());

        // No confirm dialog here: the tap alone brings up the one-OK refusal.
        profile.findViewById(R.id.logout).performClick();

        assertEquals(profile.getString(R.string.cant_logout_onduty),
                text(dialog(profile, "one_ok_dialog"), R.id.tv_body));
        assertEquals(token, standIn.app.getPreferences().getApiToken());
        // The server still answers the token with 200, so no logout reached it.
        assertEquals(200, profileStatus(token));
    }

    /** What the server answers the token for the driver's profile: 200 while it knows the token. */
    private int profileStatus(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(standIn.server.apiUrl()
                + "/driver/profile?api_token=" + token).openConnection();
        int status = connection.getResponseCode();
        // getResponseCode gives -1 when the reply isn't valid HTTP. This rules that out, so
        // callers always compare a real status code.
        assertTrue(status > 0);
        return status;
    }
}
