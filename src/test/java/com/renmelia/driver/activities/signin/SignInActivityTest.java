/*
 * Exercises the sign-in screen: a sign-in that fetches experiments and opens home, rebuilding a
 * stored driver record that does not parse, when the login button is enabled, a wrong password,
 * and signing in at endpoints typed under another release type. Every test starts from the screen
 * opened before it. enter only types into the phone and password fields, so it is used where the
 * button's state is checked. StandIn.signInOnScreen is used where the sign-in must go through.
 */
package com.renmelia.driver.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.DriverPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    private SignInActivity screen;

    @Before
    public void openSignIn() {
        screen = standIn.openSignIn();
    }

    private void enter(String phone, String password) {
        ((EditText) screen.findViewById(R.id.phonenumber)).setText(phone);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void signsInFetchesExperimentsAndOpensHome() throws Exception {
        // A fix is needed first; without one, login shows the GPS message checked in
        // loginNeedsBothFieldsAndALocation.
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        StandIn.signInOnScreen(screen, "+447700900001", "alice-pass");

        // Alice's variant of the seeded experiment sets the offer banner's text colour.
        StandIn.runUntil(() -> !standIn.server.records("experiment-ack").isEmpty());
        // The ack lists each experiment as name:variant followed by a comma.
        assertEquals("offer-banner:green-banner,", standIn.server.records("experiment-ack").get(0).getString("variants"));
        // The green-banner variant sets the banner's text to white.
        assertEquals(Color.WHITE, standIn.app.getExperimentPreferences().getJobOfferBannerTextColor());
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        assertEquals("1001", standIn.app.getCache().getDriver().getDriverId());
        // The token, the city configuration naming LON and the last username are all stored at
        // sign-in.
        assertFalse(standIn.app.getPreferences().getApiToken().isEmpty());
        assertTrue(standIn.app.getPreferences().getCityConfiguration().contains("\"LON\""));
        assertEquals("+447700900001", standIn.app.getPreferences().getDriverLastLoginUsername());
    }

    @Test
    public void aStoredDriverRecordThatDoesNotParseIsRebuiltAtSignIn() {
        // What the app kept of Alice from an earlier session was cut short.
        standIn.app.getPreferences().setDriver("{\"driverId\":\"1001\",", "1001");
        // The fix comes after the broken record is stored, so the sign-in is the first read of
        // that record.
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        StandIn.signInOnScreen(screen, "+447700900001", "alice-pass");

        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        // The record that did not parse is replaced, and the cached driver has the id the server
        // returned.
        assertEquals("1001", standIn.app.getCache().getDriver().getDriverId());
    }

    @Test
    public void loginNeedsBothFieldsAndALocation() {
        enter("+447700900001", "");
        // An empty password keeps the login button disabled.
        assertFalse(screen.findViewById(R.id.login).isEnabled());
        enter("+447700900001", "alice-pass");
        assertTrue(screen.findViewById(R.id.login).isEnabled());

        screen.findViewById(R.id.login).performClick();
        // Pressing login without a fix gives the GPS message and stores no token.
        assertEquals(screen.getString(R.string.unable_to_detect_city_switch_gps), StandIn.okDialogText(screen));
        assertNull(standIn.app.getPreferences().getApiToken());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        StandIn.signInOnScreen(screen, "+447700900001", "bob-pass");

        // The server's refusal is shown as error_wrong_phone_password; no token is stored and no
        // screen starts.
        assertEquals(screen.getString(R.string.error_wrong_phone_password), StandIn.okDialogText(screen));
        assertNull(standIn.app.getPreferences().getApiToken());
        assertNull(shadowOf(standIn.app).getNextStartedActivity());
    }

    @Test
    public void otherReleaseTypeSignsInAtTheTypedEndpoints() {
        // The app's own endpoints lead nowhere: only the typed ones reach the server.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:9/v1");
        standIn.app.getPreferences().setHmsEndpoint("http://127.0.0.1:9");
        ((Spinner) screen.findViewById(R.id.build_type_spinner)).setSelection(4);
        // The endpoint fields appear only after the spinner's selection is handled, hence the
        // wait.
        StandIn.runUntil(() -> screen.findViewById(R.id.apiendpoint).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hmsendpoint).getVisibility());
        ((EditText) screen.findViewById(R.id.apiendpoint)).setText(standIn.server.apiUrl());
        ((EditText) screen.findViewById(R.id.hmsendpoint)).setText(standIn.server.hmsUrl());
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        StandIn.signInOnScreen(screen, "+447700900001", "alice-pass");

        // No screen is asserted here, so the stored token marks the end of the sign-in.
        StandIn.runUntil(() -> standIn.app.getPreferences().getApiToken() != null);
        // The city now uses the typed messaging endpoint.
        assertEquals(standIn.server.hmsUrl(), I18nManager.getCity().getHmsEndpointUrl());
        // The next start keeps the type that the typed endpoints are stored under.
        assertEquals(1, new DriverPreferences(standIn.app).getReleaseType());
    }
}
