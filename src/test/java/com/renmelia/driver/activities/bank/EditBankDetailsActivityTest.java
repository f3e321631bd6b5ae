/*
 * Tests the bank details screens that are reached from the profile through a password dialog. The
 * main test fills the account number, the sort code and the account type through child screens,
 * returns each result with Profiles.returnTo, and on back checks the server's stored values and
 * the profile's masked account. Other tests cover an empty or wrong password, values that do not
 * match or break the rules, a save the server refuses after the API token is replaced, and the
 * account type kept across recreation. enterField and openBankDetails bundle the click, open,
 * enter, submit and return sequence the tests repeat.
 */
package com.renmelia.driver.activities.bank;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.enter;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.profile.ProfileActivity;
import com.renmelia.driver.activities.profile.Profiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditBankDetailsActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void bankDetailsAreSavedAndShownMasked() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        EditBankDetailsActivity bank = openBankDetails(profile, "alice-pass");
        // Before anything is saved, the row shows its prompt in place of a value.
        assertEquals("ACCOUNT NUMBER", text(row(bank, 0), R.id.title));
        assertEquals("Add your account number", text(row(bank, 0), R.id.value));

        // Each value is typed twice, because the field screen checks the two entries against each
        // other before it accepts them.
        enterField(bank, 0, "12345678", "12345678");
        enterField(bank, 1, "112233", "112233");
        row(bank, 2).performClick();
        // The account type opens its own dictionary screen, and item2 on it is "Business account".
        EditBankDictionaryFieldActivity type = (EditBankDictionaryFieldActivity) standIn.openStarted();
        assertEquals("Personal account", text(type, R.id.item1));
        type.findViewById(R.id.item2).performClick();
        submit(type);
        Profiles.returnTo(standIn, bank, type);
        // The bank screen shows the account number in full; only the profile masks it.
        assertEquals("12345678", text(row(bank, 0), R.id.value));
        assertEquals("Business account", text(row(bank, 2), R.id.value));

        // Leaving the bank screen is what sends the changed values to the server.
        bank.onBackPressed();
        Profiles.returnTo(standIn, profile, bank);
        assertEquals("12345678", standIn.server.profileValue("1001", "bank_account"));
        assertEquals("112233", standIn.server.profileValue("1001", "bank_sort_code"));
        assertEquals("business", standIn.server.profileValue("1001", "bank_account_type"));
        // The profile shows only the last four digits: "12345678" becomes "****5678".
        assertEquals("****5678", text(profile, R.id.bank_details_value));
        assertEquals(View.GONE, profile.findViewById(R.id.bank_details_warning_icon).getVisibility());
    }

    @Test
    public void bankDetailsNeedTheRightPassword() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        // An empty password is refused at once, with no server call, so no wait is needed before
        // reading the message.
        enterPassword(profile, "");
        assertEquals(profile.getString(R.string.error_empty_password), dialogMessage(profile));

        enterPassword(profile, "bob-pass");
        // A wrong password is refused only after the server answers, hence the wait; no bank
        // screen is started.
        StandIn.runUntil(() -> profile.getString(R.string.incorrect_password).equals(dialogMessage(profile)));
        assertNull(shadowOf(standIn.app).getNextStartedActivity());
    }

    @Test
    public void fieldValuesThatDifferOrBreakTheRulesAreNotKept() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        EditBankDetailsActivity bank = openBankDetails(profile, "alice-pass");
        row(bank, 0).performClick();
        EditBankFieldActivity field = (EditBankFieldActivity) standIn.openStarted();

        // Two different entries are refused as not matching.
        enter(field, "12345678", "12345679");
        submit(field);
        assertEquals(field.getString(R.string.the_values_do_not_match), dialogMessage(field));

        // Seven digits break the account number rule, while the eight of the main test pass.
        enter(field, "1234567", "1234567");
        submit(field);
        assertEquals(field.getString(R.string.error_invalid_bank_account), dialogMessage(field));
        assertFalse(field.isFinishing());

        // Nothing changed: leaving sends nothing.
        bank.onBackPressed();
        // With no value accepted, leaving finishes the screen and the server keeps no account
        // number.
        StandIn.runUntil(bank::isFinishing);
        assertNull(standIn.server.profileValue("1001", "bank_account"));
    }

    @Test
    public void bankDetailsThatTheServerRefusesAreDropped() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        EditBankDetailsActivity bank = openBankDetails(profile, "alice-pass");
        enterField(bank, 1, "112233", "112233");
        // Replacing the API token makes the save on back fail, and the app reports that as an
        // expired session.
        standIn.app.getPreferences().setApiToken("0123456789abcdef");

        bank.onBackPressed();
        StandIn.runUntil(() -> dialogMessage(bank) != null);
        assertEquals(bank.getString(R.string.error_session_expired), dialogMessage(bank));
        // The refused sort code is not stored on the server.
        assertNull(standIn.server.profileValue("1001", "bank_sort_code"));
    }

    @Test
    public void chosenAccountTypeOutlivesTheScreensRecreation() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        EditBankDetailsActivity bank = openBankDetails(profile, "alice-pass");
        row(bank, 2).performClick();
        // A controller is built from the started intent, in place of openStarted, so the screen
        // can be recreated.
        ActivityController<EditBankDictionaryFieldActivity> controller = Robolectric.buildActivity(
                EditBankDictionaryFieldActivity.class, shadowOf(standIn.app).getNextStartedActivity());
        standIn.open(controller).findViewById(R.id.item2).performClick();

        // The choice made before recreate has to survive it for submit to return "business".
        controller.recreate();
        submit(controller.get());
        assertEquals("business", shadowOf(controller.get()).getResultIntent().getStringExtra("extra_result_bank_value_key"));
    }

    /** The bank details ask for the driver's password first. */
    private EditBankDetailsActivity openBankDetails(ProfileActivity profile, String password) {
        enterPassword(profile, password);
        return (EditBankDetailsActivity) standIn.openStarted();
    }

    private static void enterPassword(ProfileActivity profile, String password) {
        profile.findViewById(R.id.profile_bank_details).performClick();
        // The password dialog is found by its tag, "password_check_dialog", among the profile's
        // dialogs.
        View dialog = StandIn.dialog(profile, "password_check_dialog").getView();
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        dialog.findViewById(R.id.buttonPrimary).performClick();
    }

    /**
     * Opens a row's field screen, types the value and its confirmation, submits, and delivers the
     * result back to the bank screen.
     */
    private void enterField(EditBankDetailsActivity bank, int index, String value, String again) {
        row(bank, index).performClick();
        EditBankFieldActivity field = (EditBankFieldActivity) standIn.openStarted();
        enter(field, value, again);
        submit(field);
        Profiles.returnTo(standIn, bank, field);
    }

    private static View row(EditBankDetailsActivity bank, int index) {
        // Rows are taken by position: 0 is the account number, 1 the sort code and 2 the account
        // type.
        return ((ViewGroup) bank.findViewById(R.id.bank_details_container)).getChildAt(index);
    }
}
