/*
 * Lets the user choose between picking a photo from the gallery and taking a new one, reporting
 * the choice through an optional listener and then dismissing. A tap on the root layout around the
 * options dismisses without calling the listener.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renmelia.driver.R;

public class DialogFragmentPickPhotoSource extends HailoDialogFragment {

	private PickPhotoSourceListener listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.dialog_fragment_pick_photo_source, container, false);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		layout.findViewById(R.id.textViewPickFromGallery).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener runs before dismissal; with no listener, a tap just closes the
				// dialog.
				if (listener != null) {
					listener.onPickFromGallery();
				}
				
				dismissAllowingStateLoss();
			}
		});
		
		layout.findViewById(R.id.textViewTakePhoto).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTakePhoto();
				}
				
				dismissAllowingStateLoss();
			}
		});
		
		// Dismiss if user presses outside dismiss area.
		layout.findViewById(com.renmelia.R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
		
		return layout;
	}
	
	/**
	 * Kept only as a field, so a recreated fragment reports no choice until this is called again.
	 */
	public void setListener(PickPhotoSourceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * One method is called per chosen option, and neither is called when the dialog is dismissed
	 * from outside.
	 */
	public static interface PickPhotoSourceListener {
		public void onPickFromGallery();
		public void onTakePhoto();
	}
}
