/*
 * Asks for a password with OK and cancel buttons, each running its optional callback before
 * dismissing. The keyboard is forced open once the activity is created. The OK listener runs while
 * the view still exists, so it can read getPasswordEntry; dismissAndClear empties the box before
 * closing.
 */
package com.renmelia.driver.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.renmelia.driver.R;

public class DialogFragmentPasswordEntryOkCancelButton extends HailoDialogFragment {

	private EditText passwordEdit;
	private android.view.View.OnClickListener okListener;
	private android.view.View.OnClickListener cancelListener;
	private android.content.DialogInterface.OnDismissListener dismissListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.password_entry_dialog_fragment,
				container, false);
		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);

		passwordEdit = (EditText) layout.findViewById(R.id.editTextPassword);
		View buttonOK = layout.findViewById(R.id.buttonPrimary);
		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (okListener != null) {
					okListener.onClick(v);
				}
				dismissAllowingStateLoss();
			}
		});

		View buttonCancel = layout
				.findViewById(R.id.buttonSecondary);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cancelListener != null) {
					cancelListener.onClick(v);
				}
				dismissAllowingStateLoss();
			}
		});

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Done here, after the dialog window exists: the visible state opens the keyboard, and
		// resize keeps the buttons above it.
		getDialog()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
								| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
		super.onDismiss(dialog);
	}

	public void setOkListener(View.OnClickListener listener) {
		this.okListener = listener;
	}

	/**
	 * Only valid after onCreateView has set passwordEdit. The text is trimmed, so " abc " gives
	 * "abc" and all spaces gives an empty string.
	 */
	public String getPasswordEntry() {
		return passwordEdit.getText().toString().trim();
	}

	/**
	 * Emptying the box first means a later getPasswordEntry on this instance returns an empty
	 * string.
	 */
	public void dismissAndClear() {
		passwordEdit.setText(null);
		super.dismissAllowingStateLoss();
	}
}
