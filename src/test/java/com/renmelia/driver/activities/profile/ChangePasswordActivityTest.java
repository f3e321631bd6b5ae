/*
 * Checks the change-password screen against the fake server, then signs in afterwards with the
 * app's LoginTask and reads its error code from a local broadcast. open reaches the screen from
 * the profile of driver 1001. enter and submit from Profiles fill in and send the form, and each
 * outcome appears as the dialog message.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.enter;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.services.blocking_tasks.LoginTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void changedPasswordSignsIn() {
        ChangePasswordActivity change = open();
        enter(change, "alice-pass", "alice-new-pass");
        submit(change);
        StandIn.runUntil(() -> dialogMessage(change) != null);
        assertEquals(change.getString(R.string.never_tell_password), dialogMessage(change));

        // The new password signs in with code 0, while the old one is answered with 1303.
        assertEquals(0, signIn("alice-new-pass"));
        assertEquals(1303, signIn("alice-pass"));
    }

    @Test
    public void wrongCurrentOrShortNewPasswordIsRefused() {
        ChangePasswordActivity change = open();
        enter(change, "not-alice-pass", "alice-new-pass");
        submit(change);
        StandIn.runUntil(() -> dialogMessage(change) != null);
        assertEquals(change.getString(R.string.error_invalid_current_password), dialogMessage(change));

        enter(change, "alice-pass", "abc");
        submit(change);
        // The short-password message replaces the earlier one, so the wait is on this exact text
        // rather than on any message.
        StandIn.runUntil(() -> change.getString(R.string.password_is_too_short).equals(dialogMessage(change)));
        // Neither refused attempt changed the password.
        assertEquals(0, signIn("alice-pass"));
    }

    private ChangePasswordActivity open() {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.change_password).performClick();
        return (ChangePasswordActivity) standIn.openStarted();
    }

    /** Signs in with the app's LoginTask, as the sign-in screen does; answers its error code. */
    private int signIn(String password) {
        // MIN_VALUE means no answer yet; it differs from the -1 that a broadcast without the error
        // extra gives.
        int[] code = {Integer.MIN_VALUE};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = intent.getIntExtra("broadcast_error_key", -1);
            }
        };
        // The receiver is registered before the task runs so its broadcast cannot be missed, and
        // unregistered afterwards so later calls start clean.
        standIn.app.getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter("sign-in-test"));
        // The task's own action name is used so that only this task's broadcast is heard.
        new LoginTask(standIn.app, false, "sign-in-test", null, "+447700900001", password,
                standIn.app.getPreferences().getDeviceId(), null, null, null).execute();
        StandIn.runUntil(() -> code[0] != Integer.MIN_VALUE);
        standIn.app.getLocalBroadcastManager().unregisterReceiver(receiver);
        return code[0];
    }
}
