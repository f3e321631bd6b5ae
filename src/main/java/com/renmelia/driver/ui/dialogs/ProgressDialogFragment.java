/*
 * Shows a non-cancelable progress dialog with an optional message from the extra_key_message
 * argument, hiding the message view when that text is null or empty.
 */
package com.renmelia.driver.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;

public class ProgressDialogFragment extends HailoDialogFragment
{
    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.fragment_dialog_progress, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null)
        {
            // Without arguments, the message view keeps its layout defaults.
            String message = args.getString("extra_key_message");
            TextView messageView = (TextView) layout.findViewById(R.id.progress_dialog_message);
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
        return layout;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The cancel listener is told first, then the framework's cancel handling runs; with no
        // listener set, cancel behaves as in DialogFragment.
        if (cancelListener != null)
        {
            cancelListener.onCancel(dialog);
        }
        super.onCancel(dialog);
    }
}
