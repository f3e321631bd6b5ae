/*
 * Covers the password reset flow: a first screen takes the mobile number and has a code sent by
 * SMS, a second takes that code and a new password, and the new password then signs in. Every test
 * starts from the sign-in screen opened before it. sendCode and reset type into the fields and
 * press the toolbar action. dismissDialog closes the one_ok_dialog and runs the pending fragment
 * transactions, so the next error can be read.
 */
package com.renmelia.driver.activities.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private static final String ALICE = "+447700900001";

    @Rule
    public StandIn standIn = new StandIn();

    private SignInActivity signIn;

    @Before
    public void openSignIn() {
        // Each test reaches the reset screens from this sign-in screen and signs in on it
        // afterwards.
        signIn = standIn.openSignIn();
    }

    private ForgotPasswordEnterMobileActivity openEnterMobile() {
        signIn.findViewById(R.id.forgot_password).performClick();
        // The forgot-password link starts the number screen.
        return (ForgotPasswordEnterMobileActivity) standIn.openStarted();
    }

    /** Sends the number from the first screen; returns the code screen it opens. */
    private ForgotPasswordActivity sendCode(ForgotPasswordEnterMobileActivity screen, String phone) {
        ((EditText) screen.findViewById(R.id.editTextMobile)).setText(phone);
        screen.findViewById(R.id.toolbar_action).performClick();
        return (ForgotPasswordActivity) standIn.openStarted();
    }

    private static void reset(ForgotPasswordActivity screen, String code, String password) {
        ((EditText) screen.findViewById(R.id.codeEdit)).setText(code);
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText(password);
        screen.findViewById(R.id.toolbar_action).performClick();
    }

    private static void dismissDialog(FragmentActivity screen) {
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("one_ok_dialog")).dismiss();
        // Without running pending transactions the dismissed dialog would still be found by its
        // tag when the next message is read.
        screen.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void resetPasswordThenSignInWithIt() {
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        ForgotPasswordEnterMobileActivity enterMobile = openEnterMobile();
        ForgotPasswordActivity screen = sendCode(enterMobile, ALICE);
        // The code screen gets the number it resets through the EXTRA_MOBILE extra.
        assertEquals(ALICE, screen.getIntent().getStringExtra(ForgotPasswordEnterMobileActivity.EXTRA_MOBILE));

        reset(screen, standIn.server.smsCode(ALICE), "new-alice-pass");
        assertEquals(screen.getString(R.string.password_has_been_successfully_reset), StandIn.okDialogText(screen));
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("one_ok_dialog");
        // Confirming the success dialog finishes the code screen.
        dialog.getDialog().findViewById(R.id.button_one).performClick();
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver the result by itself; handed over by hand, it finishes the
        // number screen as well.
        shadowOf(enterMobile).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        assertTrue(enterMobile.isFinishing());

        StandIn.signInOnScreen(signIn, ALICE, "new-alice-pass");
        // The sign-in is done once the experiments are acknowledged, after which home is the
        // started screen.
        StandIn.runUntil(() -> !standIn.server.records("experiment-ack").isEmpty());
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
    }

    @Test
    public void numberMustBeGivenKnownAndLocated() {
        ForgotPasswordEnterMobileActivity screen = openEnterMobile();
        // An empty number is refused before anything else is checked.
        screen.findViewById(R.id.toolbar_action).performClick();
        assertEquals(screen.getString(R.string.please_enter_valid_mobile), StandIn.okDialogText(screen));
        dismissDialog(screen);

        ((EditText) screen.findViewById(R.id.editTextMobile)).setText(ALICE);
        // Without a location fix the number is refused with the GPS message and no code is sent.
        screen.findViewById(R.id.toolbar_action).performClick();
        assertEquals(screen.getString(R.string.unable_to_detect_city_switch_gps), StandIn.okDialogText(screen));
        assertNull(standIn.server.smsCode(ALICE));
        dismissDialog(screen);

        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        ((EditText) screen.findViewById(R.id.editTextMobile)).setText("+447700900999");
        screen.findViewById(R.id.toolbar_action).performClick();
        assertEquals(screen.getString(R.string.error_unknown_mobile), StandIn.okDialogText(screen));
        assertNull(shadowOf(standIn.app).getNextStartedActivity());
    }

    @Test
    public void resetRefusesAShortOrWrongCodeAndAShortPassword() {
        standIn.locateAndWaitForTheFix(51.5308, -0.1238);
        ForgotPasswordActivity screen = sendCode(openEnterMobile(), ALICE);
        String code = standIn.server.smsCode(ALICE);

        // A two-digit code is refused as invalid.
        reset(screen, "12", "new-alice-pass");
        assertEquals(screen.getString(R.string.invalid_code), StandIn.okDialogText(screen));
        dismissDialog(screen);

        // A four-character password is refused with a toast rather than a dialog, so there is no
        // dialog to close.
        reset(screen, code, "abcd");
        assertEquals(screen.getString(R.string.password_more_chars), ShadowToast.getTextOfLatestToast());

        // An extra digit makes the code wrong, and it is refused as invalid.
        reset(screen, code + "9", "new-alice-pass");
        assertEquals(screen.getString(R.string.invalid_code), StandIn.okDialogText(screen));
        // After the refused attempts the old password still signs in.
        standIn.signIn(ALICE, "alice-pass");
    }
}
