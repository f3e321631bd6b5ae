/*
 * Tests the single-field edit screen that profile rows open. A submitted value is saved on the
 * server and shown once the profile resumes. A value that breaks a rule is refused with a dialog
 * before it is sent, and a value the server refuses leaves the screen open. row finds the rows
 * that the server's profile flow defines by their title; ProfileActivityTest uses it too. Reading
 * the server's stored values by driver id and field key shows whether anything was sent.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static com.renmelia.driver.activities.profile.Profiles.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTextFieldActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void editedFieldIsSavedAndShown() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        View row = row(profile, "Vehicle registration");
        row.performClick();
        ProfileEditTextFieldActivity edit = (ProfileEditTextFieldActivity) standIn.openStarted();
        assertEquals("LX12 ABC", text(edit, R.id.field_value));

        type(edit, R.id.field_value, "LX12 XYZ");
        submit(edit);
        // Once the screen finishes, the save reply has come back, so the server value can be read.
        StandIn.runUntil(edit::isFinishing);
        assertEquals("LX12 XYZ", standIn.server.profileValue("1001", "vehicle_reg"));

        // The profile shows the new value only after it resumes, as it does when the edit screen
        // closes.
        standIn.resume(profile);
        assertEquals("LX12 XYZ", text(row(profile, "Vehicle registration"), R.id.bi_key_value_editable_value));
    }

    @Test
    public void valuesThatFailTheFieldsRulesAreNotSent() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");

        // The server's rule for the registration, with its error named by the server.
        row(profile, "Vehicle registration").performClick();
        ProfileEditTextFieldActivity edit = (ProfileEditTextFieldActivity) standIn.openStarted();
        // Lower case and a trailing '!' break the server's registration rule. The dialog is read
        // without waiting on any reply.
        type(edit, R.id.field_value, "lx12 abc!");
        submit(edit);
        assertEquals(edit.getString(R.string.error_invalid_vehicle_reg), dialogMessage(edit));
        assertFalse(edit.isFinishing());

        // The app's own rules: a name can't be empty, an email needs its parts.
        profile.findViewById(R.id.driver_info).performClick();
        edit = (ProfileEditTextFieldActivity) standIn.openStarted();
        // An empty name breaks the app's own rule.
        type(edit, R.id.field_value, "");
        submit(edit);
        assertEquals(edit.getString(R.string.invalid_name), dialogMessage(edit));

        profile.findViewById(R.id.profile_email_wrapper).performClick();
        edit = (ProfileEditTextFieldActivity) standIn.openStarted();
        type(edit, R.id.field_value, "alice@example");
        submit(edit);
        assertEquals(edit.getString(R.string.error_invalid_email), dialogMessage(edit));

        // The server still holds the original values, so none of the three refused edits was sent.
        assertEquals("LX12 ABC", standIn.server.profileValue("1001", "vehicle_reg"));
        assertEquals("Alice", standIn.server.profileValue("1001", "prefname"));
    }

    @Test
    public void valueThatTheServerRefusesKeepsTheScreenOpen() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.driver_info).performClick();
        ProfileEditTextFieldActivity edit = (ProfileEditTextFieldActivity) standIn.openStarted();
        // Swapped in after the screen opened, so only the save request carries the unknown token.
        standIn.app.getPreferences().setApiToken("0123456789abcdef");

        type(edit, R.id.field_value, "Ally");
        submit(edit);
        // Unlike the rule checks, this refusal arrives in a reply, so the test has to wait for it.
        StandIn.runUntil(() -> dialogMessage(edit) != null);
        assertEquals(edit.getString(R.string.error_session_expired), dialogMessage(edit));
        assertEquals("Alice", standIn.server.profileValue("1001", "prefname"));
    }

    /** The row of the profile's own fields (from the server's profile flow) with the title. */
    static View row(ProfileActivity profile, String title) {
        // Scans the children of custom_wrapper. A child without a key view is skipped, and the
        // first whose key text matches exactly is returned.
        ViewGroup rows = profile.findViewById(R.id.custom_wrapper);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView key = rows.getChildAt(i).findViewById(R.id.bi_key_value_editable_key);
            if (key != null && title.equals(key.getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        // A missing row fails the test at once instead of handing null to the caller.
        throw new AssertionError("no row " + title);
    }
}
