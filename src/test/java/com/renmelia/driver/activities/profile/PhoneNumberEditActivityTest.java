/*
 * Tests the phone number change. The profile's phone row opens PhoneNumberEditActivity, submitting
 * a new number starts SmsVerificationActivity, and typing the code the test server issued for that
 * number completes it. Profiles.returnTo hands each finished screen back, so the one below gets
 * its result as the system would deliver it. The other cases check that a number already in use,
 * or the current number in another form, is refused, and that a wrong code keeps the old number.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.text;
import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static com.renmelia.driver.activities.profile.Profiles.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.signin.SmsVerificationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberEditActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void newNumberIsVerifiedBySmsAndShown() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.profile_phone).performClick();
        PhoneNumberEditActivity edit = (PhoneNumberEditActivity) standIn.openStarted();
        assertEquals("+447700900001", text(edit, R.id.phone_edit));

        type(edit, R.id.phone_edit, "+447700900077");
        submit(edit);
        SmsVerificationActivity sms = (SmsVerificationActivity) standIn.openStarted();
        // Typing the code is enough to send it: no toolbar tap follows before the screen is waited
        // on to finish.
        type(sms, R.id.code, standIn.server.smsCode("+447700900077"));

        // The innermost screen returns first, so the edit screen gets the verification result
        // before it finishes back to the profile.
        Profiles.returnTo(standIn, edit, sms);
        Profiles.returnTo(standIn, profile, edit);
        assertEquals("+447700900077", text(profile, R.id.phone_value));
        assertEquals("+447700900077", standIn.app.getCache().getDriver().getPhoneNumber());
    }

    @Test
    public void numberTakenOrUnchangedIsRefused() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.profile_phone).performClick();
        PhoneNumberEditActivity edit = (PhoneNumberEditActivity) standIn.openStarted();

        // The server refuses this number as already in use.
        type(edit, R.id.phone_edit, "+447700900002");
        submit(edit);
        StandIn.runUntil(() -> dialogMessage(edit) != null);
        assertEquals(edit.getString(R.string.error_phone_number_already_in_use), dialogMessage(edit));

        // The current number in national form with a space is refused as unchanged, so both forms
        // count as the same number.
        type(edit, R.id.phone_edit, "07700 900001");
        submit(edit);
        // Waits for this exact message, because the first dialog's text would already pass a plain
        // null check.
        StandIn.runUntil(() -> edit.getString(R.string.error_phone_number_already_updated).equals(dialogMessage(edit)));
        // No code was issued for the refused number.
        assertNull(standIn.server.smsCode("+447700900002"));
    }

    @Test
    public void wrongSmsCodeKeepsTheOldNumber() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.profile_phone).performClick();
        PhoneNumberEditActivity edit = (PhoneNumberEditActivity) standIn.openStarted();
        type(edit, R.id.phone_edit, "+447700900077");
        submit(edit);
        SmsVerificationActivity sms = (SmsVerificationActivity) standIn.openStarted();

        String code = standIn.server.smsCode("+447700900077");
        // Picks a code sure to differ from the real one: 001 if the real code is 000, otherwise
        // 000.
        type(sms, R.id.code, code.equals("000") ? "001" : "000");
        StandIn.runUntil(() -> dialogMessage(sms) != null);
        assertEquals(sms.getString(R.string.error_invalid_sms_code), dialogMessage(sms));
        assertFalse(sms.isFinishing());
        assertEquals("+447700900001", standIn.app.getCache().getDriver().getPhoneNumber());
    }
}
