/*
 * Shows an image, a title and a button text taken from the arguments, plus an auto-dismiss bar
 * driven by the base class's 8-second countdown. Tapping the button runs the listener set with
 * setListener and then closes the dialog. Tapping the background closes it only when the
 * extra_dialog_cancelable argument is true or absent.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmelia.R;

public class ImageDialogFragment extends HailoDialogFragment {
	
	private View.OnClickListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_dialog_with_image, container, false);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		final TextView okButton = (TextView) layout.findViewById(R.id.ok);
		
		final Bundle arguments = getArguments();
		if (arguments != null) {
			ImageView image = (ImageView) layout.findViewById(R.id.image);
			image.setImageResource(arguments.getInt("extra_image_resource_id"));
			
			okButton.setText(arguments.getString("extra_button_text"));
			
			TextView titleTextView = (TextView) layout.findViewById(R.id.title);
			titleTextView.setText(arguments.getString("extra_title"));
			
			// Background taps are wired only when arguments exist; without them, only the button
			// or the countdown closes the dialog.
			layout.findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (arguments.getBoolean("extra_dialog_cancelable", true)) {
			            dismissAllowingStateLoss();
					}
				}
			});
		}
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);	
				}
				
				dismissAllowingStateLoss();
			}
		});
		
        // Registered here, before onResume, so the base class starts the countdown on resume; a
        // layout without an auto_dismiss view leaves the countdown off.
        setAutoDismissProgressBar((ProgressBar) layout.findViewById(R.id.auto_dismiss));

		return layout;
	}
	
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
