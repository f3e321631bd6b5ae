package com.renmelia.driver.activities.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;

import java.util.List;

/** Test support for the profile screens: the way a driver gets to them, and what dialogs say. */
public final class Profiles {

    private Profiles() {
    }

    /**
     * Signs the driver in, starts the app from LauncherActivity and opens the profile from the
     * home screen's navigation drawer, as a driver does.
     */
    public static ProfileActivity open(StandIn standIn, String phone, String password) {
        standIn.signIn(phone, password);
        return openFromHome(standIn, standIn.launch());
    }

    /** Opens the profile from the home screen's navigation drawer, as a driver does. */
    public static ProfileActivity openFromHome(StandIn standIn, Activity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        return standIn.openFromDrawer(home, R.id.navdraw_name, ProfileActivity.class);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the value and then again, as the driver does: a field masks its text when left. */
    public static void enter(Activity screen, String value, String again) {
        EditText first = screen.findViewById(R.id.field_value);
        EditText second = screen.findViewById(R.id.field_value_retype);
        first.requestFocus();
        first.setText(value);
        second.requestFocus();
        second.setText(again);
    }

    /** Taps the screen's toolbar button (submit, done, replace...). */
    public static void submit(Activity screen) {
        screen.findViewById(R.id.toolbar_action).performClick();
    }

    /** The message of the last OK dialog that the screen (or one of its fragments) shows, or null. */
    public static String dialogMessage(FragmentActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return dialogMessage(screen.getSupportFragmentManager().getFragments());
    }

    private static String dialogMessage(List<Fragment> fragments) {
        String message = null;
        for (Fragment fragment : fragments) {
            if (fragment instanceof DialogFragment && "one_ok_dialog".equals(fragment.getTag())
                    && ((DialogFragment) fragment).getDialog() != null) {
                message = ((TextView) ((DialogFragment) fragment).getDialog().findViewById(R.id.tv_body)).getText().toString();
            }
            String inner = dialogMessage(fragment.getChildFragmentManager().getFragments());
            message = inner != null ? inner : message;
        }
        return message;
    }

    /**
     * The screen finished: the one below it, that started it for a result, gets that result and
     * comes back to the front, as the system does.
     */
    public static void returnTo(StandIn standIn, Activity below, Activity finished) {
        StandIn.runUntil(finished::isFinishing);
        shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        standIn.resume(below);
    }
}
