/*
 * Tests the licence screens reached from the profile. These are the licence list, one licence's
 * page with its information and photo rows, and the VerificationActivity form that edits the
 * number and expiry. openLicence walks from the profile to the first licence. row and click work
 * on the ListView with id list in whichever screen they are given, waiting first for the row to be
 * laid out. One test saves new details, then checks what the server stored and that the licence
 * turns pending. The other checks that a number breaking the rule is refused and not sent.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.VerificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProfileLicenseListActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void licenceNumberAndExpiryAreSavedForChecks() {
        ProfileEditLicenseActivity licence = openLicence();
        // The state label is shown in upper case, hence toUpperCase on the string resource.
        assertEquals(licence.getString(R.string.verified).toUpperCase(), text(licence, R.id.license_state));
        assertEquals(licence.getString(R.string.information), text(row(licence, 0), R.id.text_licence_name));
        assertEquals("Photo of your licence", text(row(licence, 1), R.id.text_licence_name));

        click(licence, 0);
        VerificationActivity form = (VerificationActivity) standIn.openStarted();
        EditText number = form.findViewById(R.id.editText);
        assertEquals("PH12345", number.getText().toString());
        number.setText("PH54321");
        ((ViewGroup) form.findViewById(R.id.list)).getChildAt(1).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, Calendar.JUNE, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's queued callbacks so the form holds the chosen date before it is
        // submitted.
        shadowOf(Looper.getMainLooper()).idle();
        submit(form);

        Profiles.returnTo(standIn, licence, form);
        assertEquals("PH54321", standIn.server.profileValue("1001", "licence_number"));
        Calendar expiry = Calendar.getInstance();
        // The server keeps the expiry in seconds since the epoch. It is turned into milliseconds
        // for Calendar, which reads it in the default time zone.
        expiry.setTimeInMillis(TimeUnit.SECONDS.toMillis(Long.parseLong(standIn.server.profileValue("1001", "licence_expiry"))));
        assertEquals(2030, expiry.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, expiry.get(Calendar.MONTH));
        assertEquals(30, expiry.get(Calendar.DAY_OF_MONTH));
        // Changed licence details wait for checks.
        assertEquals(licence.getString(R.string.pending_approval_uppercase), text(licence, R.id.license_state));
        StandIn.runUntil(() -> licence.getString(R.string.pending).equals(text(row(licence, 0), R.id.text_license_state)));

        click(licence, 1);
        UpdateProfilePhotoActivity photo = (UpdateProfilePhotoActivity) standIn.openStarted();
        // The photo was left alone, so its status stays verified.
        assertEquals(photo.getString(R.string.verified), text(photo, R.id.config_field_photo_text_status));
    }

    @Test
    public void licenceNumberThatBreaksTheRuleIsNotSent() {
        ProfileEditLicenseActivity licence = openLicence();
        click(licence, 0);
        VerificationActivity form = (VerificationActivity) standIn.openStarted();
        ((EditText) form.findViewById(R.id.editText)).setText("PH-1");
        submit(form);

        assertEquals(form.getString(R.string.error_invalid_licence_number), dialogMessage(form));
        assertEquals("PH12345", standIn.server.profileValue("1001", "licence_number"));
    }

    /** Profile, the licences row, then the driver's licence in the list. */
    private ProfileEditLicenseActivity openLicence() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        ((ViewGroup) profile.findViewById(R.id.license_list_wrapper)).getChildAt(0).performClick();
        ProfileLicenseListActivity list = (ProfileLicenseListActivity) standIn.openStarted();
        assertEquals("Private hire licence", text(row(list, 0), R.id.text_licence_name));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.icon_license_ok).getVisibility());
        click(list, 0);
        return (ProfileEditLicenseActivity) standIn.openStarted();
    }

    private static View row(android.app.Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        // A row exists only once the ListView has laid it out, so this waits until the list has
        // more than position children.
        StandIn.runUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private static void click(android.app.Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        // performItemClick takes the row view, its position and its id, the same values a real tap
        // passes to the list's listener.
        list.performItemClick(row(screen, position), position, list.getItemIdAtPosition(position));
    }
}
