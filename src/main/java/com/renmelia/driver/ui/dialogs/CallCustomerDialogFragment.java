/*
 * Shows a customer's name and phone number in a dialog, taking both from the fragment arguments,
 * with a cancel button that only closes it.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;

public class CallCustomerDialogFragment extends HailoDialogFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_call_customer, container, false);
        // Clearing the window background leaves only the layout's own background visible instead
        // of the default dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
		// Without arguments both text views keep the layout's text; a missing key gives null,
		// which shows as empty text.
		Bundle args = getArguments();
		if (args != null) {
		    ((TextView)layout.findViewById(R.id.textViewCustomerName)).setText(args.getString("extra_customer_name"));
			((TextView)layout.findViewById(R.id.textViewCustomerPhoneNumber)).setText(args.getString("extra_customer_phone"));
		}
		
		layout.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss closes even after the host has saved its state, where a
                // plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        
        return layout;
    }
}
