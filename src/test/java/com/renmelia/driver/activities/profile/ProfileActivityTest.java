/*
 * Checks what the profile screen shows for a signed-in driver, and that the screen is not opened
 * when the server refuses the session. The first test reads the detail rows, finding the
 * server-defined rows with ProfileEditTextFieldActivityTest.row. It then waits for the photo to be
 * drawn in its circle mask. The second test swaps in an unknown token and taps the drawer's name
 * entry. It checks the session-expired dialog and every activity started since.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.ui.CircleMaskedDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void profileShowsTheDriversDetailsAndPhoto() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");

        assertEquals("Alice", text(profile, R.id.name_value));
        assertEquals("+447700900001", text(profile, R.id.phone_value));
        assertEquals("alice@example.com", text(profile, R.id.email));
        // The row is found by its key text, so the key assertion holds by construction. The value
        // on the next line is what the server sent.
        assertEquals("Vehicle registration", text(ProfileEditTextFieldActivityTest.row(profile, "Vehicle registration"), R.id.bi_key_value_editable_key));
        assertEquals("LX12 ABC", text(ProfileEditTextFieldActivityTest.row(profile, "Vehicle registration"), R.id.bi_key_value_editable_value));
        // No bank details yet: the server lists them as missing.
        assertEquals(profile.getString(R.string.not_provided), text(profile, R.id.bank_details_value));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.bank_details_warning_icon).getVisibility());
        // A dedicated driver sees the licences.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.license_list_wrapper).getVisibility());

        ImageView photo = profile.findViewById(R.id.driver_image);
        // The photo loads in the background. It counts as loaded once the image view holds the
        // circle-masked drawable.
        StandIn.runUntil(() -> photo.getDrawable() instanceof CircleMaskedDrawable);
    }

    @Test
    public void profileThatTheServerRefusesIsNotOpened() {
        standIn.signIn("+447700900001", "alice-pass");
        Activity home = standIn.launch();
        // Signed in elsewhere since: the server no longer knows this token.
        standIn.app.getPreferences().setApiToken("0123456789abcdef");
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        home.findViewById(R.id.navdraw_name).performClick();

        // The refusal comes in a server reply, so the test waits for the dialog before reading it.
        StandIn.runUntil(() -> Profiles.dialogMessage((FragmentActivity) home) != null);
        assertEquals(home.getString(R.string.error_session_expired), Profiles.dialogMessage((FragmentActivity) home));
        // Drains every activity start Robolectric recorded since launch; none may be the profile
        // screen.
        for (Intent started = shadowOf(standIn.app).getNextStartedActivity(); started != null;
                started = shadowOf(standIn.app).getNextStartedActivity()) {
            assertNotEquals(ProfileActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
