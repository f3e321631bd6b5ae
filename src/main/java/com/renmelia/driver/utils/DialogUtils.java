/*
 * Shows and removes the app's dialog fragments, each under a fixed tag. Overloads that take
 * resource ids resolve their strings through a Context and delegate to the String versions, which
 * build a GenericDialogFragment through its factory methods and show it on the given
 * FragmentManager. The working and confirmation dialogs use the activity's support fragment
 * manager; showing either one first removes any fragment already under its tag, so repeated calls
 * replace the dialog instead of stacking it. The remove methods take them down through
 * removeFragment.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.renmelia.driver.ui.dialogs.ConfirmationDialogFragment;
import com.renmelia.driver.ui.dialogs.GenericDialogFragment;
import com.renmelia.driver.ui.dialogs.HailoDialogFragment;
import com.renmelia.driver.ui.dialogs.HudDialogFragment;
import com.renmelia.driver.ui.dialogs.ImageDialogFragment;
import com.renmelia.driver.ui.dialogs.ProgressDialogFragment;

public class DialogUtils {

    /**
     * The message is stored in the fragment's arguments under extra_key_message, so it is kept if
     * the fragment is re-created. removeWorkingDialog and BlockingTaskReceiver dismiss it through
     * the same base_progress_dialog tag.
     */
    public static void showWorkingDialog(FragmentActivity activity, int res) {
        removeFragment("base_progress_dialog", activity);
        ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("extra_key_message", activity.getString(res));
        progressDialogFragment.setArguments(args);
        progressDialogFragment.show(activity.getSupportFragmentManager(),
                "base_progress_dialog");
    }

    /**
     * Replaces any dialog already under confirmation_dialog. The message is passed through
     * setMessage, not through arguments.
     */
    public static void showConfirmationDialog(FragmentActivity activity, int message) {
        removeFragment("confirmation_dialog", activity);
        ConfirmationDialogFragment confirmationDialogFragment = new ConfirmationDialogFragment();
        confirmationDialogFragment.setMessage(activity.getString(message));
        confirmationDialogFragment.show(activity.getSupportFragmentManager(),
                "confirmation_dialog");
    }

    /**
     * Resolves the title, message and button text from resource ids, then delegates to the String
     * overload.
     */
    public static HailoDialogFragment showOneButtonDialog(Context context, FragmentManager fm,
            int title, int message, View.OnClickListener listener,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable,
            int btnText) {
        return showOneButtonDialog(fm, context.getString(title), context.getString(message),
                context.getString(btnText), listener, onDismissListener, isCancelable);
    }

    /**
     * Any dialog already under one_button_dialog is left in place. The fragment is returned so the
     * caller can dismiss it later.
     */
    public static HailoDialogFragment showOneButtonDialog(FragmentManager fm, String title,
            String message, String btnText, View.OnClickListener listener,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable) {
        HailoDialogFragment dialogFragment = GenericDialogFragment.createOneButton(title, message,
                btnText, listener, onDismissListener, isCancelable);
        dialogFragment.show(fm, "one_button_dialog");
        return dialogFragment;
    }

    /**
     * Resolves both the title and the message from resource ids before delegating to the String
     * version.
     */
    public static HailoDialogFragment showOkDialog(Context context, FragmentManager fm, int title,
            int message, View.OnClickListener listener,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable) {
        return showOkDialog(fm, context.getString(title), context.getString(message), listener,
                onDismissListener, isCancelable);
    }

    /**
     * The message is already a String, so only the title is resolved.
     */
    public static HailoDialogFragment showOkDialog(Context context, FragmentManager fm, int title,
            String message, View.OnClickListener listener,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable) {
        return showOkDialog(fm, context.getString(title), message, listener, onDismissListener,
                isCancelable);
    }

    /**
     * Builds a single OK-button dialog and shows it under one_ok_dialog without removing an
     * earlier one.
     */
    public static HailoDialogFragment showOkDialog(FragmentManager fm, String title, String message,
            View.OnClickListener listener, DialogInterface.OnDismissListener onDismissListener,
            boolean isCancelable) {
        HailoDialogFragment dialogFragment = GenericDialogFragment.createOneOkButton(title,
                message, listener, onDismissListener, isCancelable);
        dialogFragment.show(fm, "one_ok_dialog");
        return dialogFragment;
    }

    /**
     * Uses the platform's ok and cancel strings as the two buttons, never swapped. The ok text and
     * listener1 go in the first-button position, and the cancel text and listener2 in the second.
     */
    public static HailoDialogFragment showOkCancelDialog(Context context, FragmentManager fm,
            int title, int message, View.OnClickListener listener1, View.OnClickListener listener2,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable) {
        return showTwoButtonsDialog(fm, context.getString(title), context.getString(message),
                context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                listener1, listener2, onDismissListener, isCancelable, false);
    }

    /**
     * createTwoButtons takes isSwapped before isCancelable, the reverse of this method's own
     * parameter order, so keep the arguments in this order when editing the call.
     */
    public static HailoDialogFragment showTwoButtonsDialog(FragmentManager fm, String title,
            String message, String btn1Text, String btn2Text, View.OnClickListener listener1,
            View.OnClickListener listener2, DialogInterface.OnDismissListener onDismissListener,
            boolean isCancelable, boolean isSwapped) {
        HailoDialogFragment dialogFragment = GenericDialogFragment.createTwoButtons(title, message,
                btn1Text, btn2Text, listener1, listener2, onDismissListener, isSwapped,
                isCancelable);
        dialogFragment.show(fm, "standard_two_buttons_dialog");
        return dialogFragment;
    }

    /**
     * Passes no dismiss listener and does not return the fragment, so the caller cannot dismiss it
     * directly.
     */
    public static void showThreeButtonsDialog(FragmentManager fm, String title, String message,
            String btn1Text, String btn2Text, String btn3Text, View.OnClickListener listener1,
            View.OnClickListener listener2, View.OnClickListener listener3, boolean isCancelable) {
        HailoDialogFragment dialogFragment = GenericDialogFragment.createThreeButtons(title,
                message, btn1Text, btn2Text, btn3Text, listener1, listener2, listener3, null,
                isCancelable);
        dialogFragment.show(fm, "standard_three_buttons_dialog");
    }

    /**
     * Resource-id variant; it passes a null dismiss listener and discards the returned fragment.
     */
    public static void showTwoButtonsDialog(Context context, FragmentManager fm, int title,
            int message, int btn1Text, int btn2Text, View.OnClickListener listener1,
            View.OnClickListener listener2, boolean isCancelable, boolean isSwapped) {
        showTwoButtonsDialog(fm, context.getString(title), context.getString(message),
                context.getString(btn1Text), context.getString(btn2Text), listener1, listener2,
                null, isCancelable, isSwapped);
    }

    /**
     * The button colours are nullable Integers, passed through to createFourButtonsWithColors
     * together with each button's text and listener.
     */
    public static void showFourButtonsDialog(FragmentManager fm, String title, String message,
            String btn1Text, String btn2Text, String btn3Text, String btn4Text, Integer btn1Color,
            Integer btn2Color, Integer btn3Color, Integer btn4Color,
            View.OnClickListener listener1, View.OnClickListener listener2,
            View.OnClickListener listener3, View.OnClickListener listener4,
            DialogInterface.OnDismissListener onDismissListener, boolean isCancelable) {
        HailoDialogFragment dialogFragment = GenericDialogFragment.createFourButtonsWithColors(
                title, message,
                btn1Text, btn2Text, btn3Text, btn4Text, btn1Color, btn2Color, btn3Color, btn4Color,
                listener1, listener2, listener3, listener4, onDismissListener, isCancelable);
        dialogFragment.show(fm, "four_buttons_dialog");
    }

    // a self-dismissible icon ok dialog
    public static void showSelfDismissibleIconOkDialog(Context context, FragmentManager fm,
            int title, int imageResourceId, int okBtnText, View.OnClickListener listener,
            boolean isCancelable) {
        // The image id, the resolved button text, the resolved title and the cancelable flag go
        // into the arguments. The click listener is set directly on the fragment.
        ImageDialogFragment imageDialogFragment = new ImageDialogFragment();
        Bundle extras = new Bundle();
        extras.putInt("extra_image_resource_id", imageResourceId);
        extras.putString("extra_button_text", context.getString(okBtnText));
        extras.putString("extra_title", context.getString(title));
        extras.putBoolean("extra_dialog_cancelable", isCancelable);
        imageDialogFragment.setArguments(extras);
        imageDialogFragment.setListener(listener);
        imageDialogFragment.show(fm, "icon_ok_dialog");
    }

    public static void showHud(FragmentManager fm,
            DialogInterface.OnDismissListener dismissListener, int title, int subtitle, int bgRes) {
        // The HUD is shown if at least one of the title, subtitle or background is a non-negative
        // id, so callers pass a negative value to leave that part out. showHud(fm, listener, -1,
        // -1, -1) shows nothing and never calls the dismiss listener.
        if (title >= 0 || subtitle >= 0 || bgRes >= 0) {
            HudDialogFragment hudDialogFragment = new HudDialogFragment();
            Bundle extras = new Bundle();
            extras.putInt("extra_key_title", title);
            extras.putInt("extra_key_subtitle", subtitle);
            extras.putInt("extra_key_image_id", bgRes);
            hudDialogFragment.setArguments(extras);
            hudDialogFragment.setDismissListener(dismissListener);
            hudDialogFragment.show(fm, "hud_dialog");
        }
    }

    public static void removeWorkingDialog(FragmentActivity activity) {
        removeFragment("base_progress_dialog", activity);
    }

    public static void removeConfirmationDialog(FragmentActivity activity) {
        removeFragment("confirmation_dialog", activity);
    }

    /**
     * Returns true only when a fragment with the tag was found and its removal was committed; a
     * null activity or no match returns false. commitAllowingStateLoss lets removal go ahead after
     * the activity has saved its state instead of throwing.
     */
    private static boolean removeFragment(String tag, FragmentActivity context) {
        boolean result = false;
        if (context != null) {
            FragmentManager fm = context.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(f);
                // The commit is scheduled rather than run at once, so a findFragmentByTag call
                // made right after may still find the fragment.
                trans.commitAllowingStateLoss();
                result = true;
            }
        }
        return result;
    }
}
