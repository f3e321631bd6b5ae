/*
 * Shows a transient, non-cancelable heads-up with an optional title, subtitle and icon, each given
 * as a resource id in the arguments. A missing id reads as -1, and any id of 0 or more is used.
 * Each view is hidden when its id is absent or, for text, when the string is empty. With no
 * arguments, or with all three ids absent, the dialog closes at once; otherwise it closes itself 4
 * seconds after the view is created. Every close goes through dismissDialog, which first notifies
 * the listener set by setDismissListener.
 */
package com.renmelia.driver.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;

public class HudDialogFragment extends HailoDialogFragment
{
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_dialog_hud, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null)
        {
            int titleResourceId = args.getInt("extra_key_title", -1);
            // Strings are loaded through the cached application, so app must already be set by the
            // base onCreate.
            String title = titleResourceId >= 0 ? app.getString(titleResourceId) : null;

            int subtitleResourceId = args.getInt("extra_key_subtitle", -1);
            String subtitle = subtitleResourceId >= 0 ? app.getString(subtitleResourceId) : null;

            int imageResourceId = args.getInt("extra_key_image_id", -1);

            // Nothing to display, so the dialog closes immediately rather than showing an empty
            // box.
            if (title == null && subtitle == null && imageResourceId < 0)
            {
                dismissDialog();
            } else
            {
                TextView titleView = (TextView) layout.findViewById(R.id.hud_title);
                if (title != null && title.length() > 0)
                {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                } else
                {
                    titleView.setVisibility(View.GONE);
                }

                TextView subtitleView = (TextView) layout.findViewById(R.id.hud_subtitle);
                if (subtitle != null && subtitle.length() > 0)
                {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                } else
                {
                    subtitleView.setVisibility(View.GONE);
                }

                ImageView iconView = (ImageView) layout.findViewById(R.id.hud_icon);
                if (imageResourceId >= 0)
                {
                    iconView.setImageResource(imageResourceId);
                    iconView.setVisibility(View.VISIBLE);
                } else
                {
                    iconView.setVisibility(View.GONE);
                }

                // The timer is posted on the layout view and fires 4000 ms later; the dialog is
                // non-cancelable, so this is its normal way to close.
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        dismissDialog();
                    }
                }, 4000L);
            }
        } else
        {
            dismissDialog();
        }

        return layout;
    }

    private void dismissDialog()
    {
        if (dismissListener != null)
        {
            // The listener is told before dismissAllowingStateLoss runs and receives the
            // fragment's current dialog.
            dismissListener.onDismiss(getDialog());
        }
        dismissAllowingStateLoss();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
    {
        this.dismissListener = dismissListener;
    }
}
