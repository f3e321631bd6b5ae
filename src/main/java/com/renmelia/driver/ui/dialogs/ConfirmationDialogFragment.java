/*
 * Shows one message string in an untitled dialog with a transparent window background. The message
 * must be set through setMessage before the view is created, because onCreateView reads it only
 * once.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;

public class ConfirmationDialogFragment extends HailoDialogFragment {

	private String message;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is built, which happens after onCreate.
        int style = STYLE_NO_TITLE, theme = android.R.style.Theme_Black_NoTitleBar;
        setStyle(style, theme);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_confirmation, container, false);
        ((TextView)layout.findViewById(R.id.textViewMessage)).setText(message);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return layout;
    }
    
    /**
     * Calling this after the view exists leaves the shown text unchanged; being a plain field, the
     * value is empty again in a recreated fragment.
     */
    public void setMessage(String message) {
    	this.message = message;
    }
}
