/*
 * Drives driver sign-up from the first screen through the StandIn rule: the tour's register
 * button, a city list, the registration form, then the SMS code screen and home. fillForm types
 * each text field, which field finds by its hint, and picks the vehicle type from a dictionary
 * dialog. dialogText reads the one_ok_dialog message and waits until that dialog is gone, so a
 * later call reads the next dialog rather than this one. Each screen is taken from openStarted
 * before its views are used, and tests check what the server recorded or what the app cached.
 */
package com.renmelia.driver.activities.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.signin.SmsVerificationActivity;
import com.renmelia.driver.fragments.home.UnverifiedDriverFragment;
import com.renmelia.driver.model.Driver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * Every successful registration uses this number; the server's smsCode for it is null until a
     * code has been sent, which the validation test relies on.
     */
    private static final String PHONE = "+353870000077";

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void newDriverRegistersConfirmsThePhoneAndIsSignedIn() {
        // openRegistration picks Dublin from the city list, so the form's city label must read
        // Dublin.
        RegistrationActivity registration = openRegistration();
        assertEquals("Dublin", ((TextView) registration.findViewById(R.id.tv_city)).getText().toString());
        // Twelve years lies inside the 3 to 70 range checked in the second test, so Done sends the
        // form.
        fillForm(registration, "12");
        registration.findViewById(R.id.toolbar_action).performClick();

        // No button follows the typing: filling the code field is enough for the screen to go on
        // to home.
        SmsVerificationActivity sms = (SmsVerificationActivity) standIn.openStarted();
        ((EditText) sms.findViewById(R.id.code)).setText(standIn.server.smsCode(PHONE));

        HomeActivity home = (HomeActivity) standIn.openStarted();
        // The driver reaches the cache after home opens, so the test waits before reading it.
        StandIn.runUntil(() -> standIn.app.getCache().getDriver() != null);
        Driver driver = standIn.app.getCache().getDriver();
        // Form values are stored on the server under profile keys; the dictionary row picked at
        // position 2 in fillForm comes back as "mpv".
        assertEquals("Dana", standIn.server.profileValue(driver.getDriverId(), "first_name"));
        assertEquals("12", standIn.server.profileValue(driver.getDriverId(), "driving_years"));
        assertEquals("mpv", standIn.server.profileValue(driver.getDriverId(), "vehicle_type"));
        // A newly registered driver is in state MISSING, which is why home shows the unverified
        // fragment with its Get verified button.
        assertEquals("MISSING", driver.getVerificationState());
        // The top fragment is added after home has opened, hence the wait before reading the
        // button.
        StandIn.runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.top_fragment)
                instanceof UnverifiedDriverFragment);
        assertEquals("Get verified", ((TextView) home.findViewById(R.id.button_driver_state)).getText().toString());
    }

    @Test
    public void doneWaitsForEveryFieldAndTheFlowRulesRefuseBadValues() {
        RegistrationActivity registration = openRegistration();
        View done = registration.findViewById(R.id.toolbar_action);
        // An empty years value leaves one field unfilled, so Done must not be visible.
        fillForm(registration, "");
        assertNotEquals("an empty field hides Done", View.VISIBLE, done.getVisibility());

        // 2 is one below the lower bound of 3 and 71 one above 70, so both values must give the
        // same range message.
        for (String years : new String[] {"2", "71"}) {
            field(registration, "Years with a driving licence").setText(years);
            done.performClick();
            assertEquals("Drivers need to have held a driving licence for 3 to 70 years.", dialogText(registration));
        }
        // With the years valid again, the email without an @ is the only rule left to fail.
        field(registration, "Years with a driving licence").setText("12");
        field(registration, "Email").setText("dana.example.com");
        done.performClick();
        assertEquals("Please enter a valid email address.", dialogText(registration));
        // No form got past the rules, so the server never generated a code for PHONE.
        assertNull("nothing was sent", standIn.server.smsCode(PHONE));
    }

    @Test
    public void serverRefusalsAreShown() {
        RegistrationActivity registration = openRegistration();
        fillForm(registration, "12");
        // The server refuses this number as already in use; the error dialog shows its message.
        field(registration, "Mobile number").setText("+447700900001");
        registration.findViewById(R.id.toolbar_action).performClick();
        assertEquals("This phone number is already in use.", dialogText(registration));

        // Going back to PHONE with the rest of the form unchanged lets the second Done reach the
        // SMS screen.
        field(registration, "Mobile number").setText(PHONE);
        registration.findViewById(R.id.toolbar_action).performClick();
        SmsVerificationActivity sms = (SmsVerificationActivity) standIn.openStarted();
        // Picks a code that cannot match the one sent: "111" if the real code is "000", otherwise
        // "000".
        String wrong = standIn.server.smsCode(PHONE).equals("000") ? "111" : "000";
        EditText code = (EditText) sms.findViewById(R.id.code);
        // Filling the field submits at once; after the refusal the field is cleared and no driver
        // is cached.
        code.setText(wrong);
        assertEquals("Invalid code", dialogText(sms));
        assertEquals("", code.getText().toString());
        assertNull(standIn.app.getCache().getDriver());
    }

    @Test
    public void anotherCityReloadsTheFormInPlace() {
        RegistrationActivity registration = openRegistration();
        // Tapping the city label opens the city list again from the form.
        registration.findViewById(R.id.tv_city).performClick();
        choose(registration, "London");
        // The label changes only after the list's result is handled, hence the wait.
        StandIn.runUntil(() -> "London".equals(StandIn.text(registration, R.id.tv_city)));
        // Choosing another city must refresh the current form; no new registration activity may be
        // started.
        assertNull("no second form", shadowOf(standIn.app).getNextStartedActivity());
    }

    /** From the start: the tour's register button, the city list (no location is known), the form. */
    private RegistrationActivity openRegistration() {
        // launch returns the first screen, the tour, which holds the register button.
        Activity tour = standIn.launch();
        tour.findViewById(R.id.register_button).performClick();
        choose(tour, "Dublin");
        return (RegistrationActivity) standIn.openStarted();
    }

    /** Picks the city in the city list that the screen opened and hands the choice back to it. */
    private void choose(Activity screen, String city) {
        // The city list is the activity that the last click on the screen started.
        Activity cities = standIn.openStarted();
        ListView list = (ListView) cities.findViewById(R.id.list_selection_items);
        // Clicks each row whose item equals the city; with no match no row is clicked and the
        // list's result is passed back as it stands.
        for (int i = 0; i < list.getCount(); i++) {
            if (city.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Robolectric does not route a result back to the opener by itself, so the list's result
        // code and intent are handed over by hand.
        shadowOf(screen).receiveResult(cities.getIntent(), shadowOf(cities).getResultCode(),
                shadowOf(cities).getResultIntent());
    }

    private void fillForm(RegistrationActivity registration, String drivingYears) {
        field(registration, "First name").setText("Dana");
        field(registration, "Last name").setText("Moss");
        field(registration, "Email").setText("dana@example.com");
        field(registration, "Mobile number").setText(PHONE);
        field(registration, "Password").setText("dana-pass");
        field(registration, "Years with a driving licence").setText(drivingYears);
        // Vehicle type is not a text field; its row is found by its tv_dictionary_title and
        // clicked to open the dictionary dialog.
        ViewGroup fields = (ViewGroup) registration.findViewById(R.id.rl_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            TextView title = (TextView) fields.getChildAt(i).findViewById(R.id.tv_dictionary_title);
            if (title != null && "Vehicle type".equals(title.getText().toString())) {
                fields.getChildAt(i).performClick();
            }
        }
        // Position 2 of the dialog's list is the vehicle type the first test reads back as "mpv".
        View options = StandIn.dialog(registration, "dictionary_dialog").getView();
        shadowOf((ListView) options.findViewById(R.id.listView)).performItemClick(2);
    }

    /** The form's text field whose hint (the field's title) is the one given. */
    private static EditText field(RegistrationActivity registration, String title) {
        ViewGroup fields = (ViewGroup) registration.findViewById(R.id.rl_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            // Only TextInputLayout rows are checked; String.valueOf turns a null hint into "null",
            // so it never matches and never throws.
            if (row instanceof TextInputLayout && title.equals(String.valueOf(((TextInputLayout) row).getHint()))) {
                return (EditText) row.findViewById(R.id.editable_field);
            }
        }
        // An unknown title fails the test here rather than giving a null field to the caller.
        throw new AssertionError("no field " + title);
    }

    /** The message of the error dialog the screen shows, once it shows one. */
    static String dialogText(FragmentActivity screen) {
        DialogFragment dialog = StandIn.dialog(screen, "one_ok_dialog");
        String text = StandIn.text(dialog.getView(), R.id.tv_body);
        // Dismissing, then waiting until no fragment holds the tag, makes sure a later dialogText
        // call finds a new dialog and not this one.
        dialog.dismissAllowingStateLoss();
        StandIn.runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("one_ok_dialog") == null);
        return text;
    }
}
