/*
 * Shows a fare summary dialog whose header, title and two buttons come from resource ids in the
 * arguments, where an id below zero hides that element. The fare is shown with the city's currency
 * symbol. For a large fare, an entry box appears and the primary button stays disabled until the
 * typed amount equals the fare. Button listeners are set through the setters; each button runs its
 * listener, if set, and then dismisses the dialog.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.ui.FareEditText;
import com.renmelia.driver.utils.TextUtils;

public class ConfirmFareDialogFragment extends HailoDialogFragment {

	private TextView textViewTotalFareConfirmCurrency;
	private TextView textViewTotalFareCurrency;
	private TextView textViewTotalFare;
	/**
	 * Group holding the fare entry box; only large-fare mode makes it visible.
	 */
	private View confirmFareGroup;
	private FareEditText confirmFareEdit;
	/**
	 * Plain fields read only at click time, so they can be set any time before a tap; they live
	 * outside the arguments and start empty in a recreated fragment.
	 */
	private View.OnClickListener secondaryButtonListener;
	private View.OnClickListener primaryButtonListener;

	/**
	 * Amount last passed to setTotalFare; the large-fare text watcher compares the typed value
	 * against it.
	 */
	private double fare;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirm_fare, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        // initialise fare box
        textViewTotalFare = (TextView)rootView.findViewById(R.id.textViewTotalFare);
        textViewTotalFareCurrency = (TextView)rootView.findViewById(R.id.textViewTotalFareCurrency);
        confirmFareGroup = rootView.findViewById(R.id.parentConfirmFare);
        textViewTotalFareConfirmCurrency = (TextView)rootView.findViewById(R.id.textViewTotalFareConfirmCurrency);
        confirmFareEdit = (FareEditText)rootView.findViewById(R.id.confirmFare);

        // set up payment confirmation
		final Bundle args = getArguments();
		if (args != null) {

			// A missing key reads as -1 and hides the header; the fallback text then goes to a
			// view that is already gone.
			final int header = args.getInt("extra_header", -1);
			((TextView)rootView.findViewById(R.id.textViewDialogFragmentFareHeader)).setVisibility(header >= 0 ? View.VISIBLE : View.GONE);
			((TextView)rootView.findViewById(R.id.textViewDialogFragmentFareHeader)).setText(header >= 0 ? header : android.R.string.ok);
			
			final int title = args.getInt("extra_title", -1);
			((TextView)rootView.findViewById(R.id.textViewTitle)).setVisibility(title >= 0 ? View.VISIBLE : View.GONE);
			((TextView)rootView.findViewById(R.id.textViewTitle)).setText(title >= 0 ? title : android.R.string.ok);
			
			final View buttonsDivider = rootView.findViewById(R.id.imageViewButtonsDivider);
			
			// Hiding either button also hides the divider, so the divider shows only when both
			// buttons are present.
			final int primaryButton = args.getInt("extra_primary_button", -1);
			final TextView textViewPrimaryButton = (TextView)rootView.findViewById(R.id.buttonPrimary);
			if (primaryButton >= 0) {
				textViewPrimaryButton.setText(primaryButton);
			} else {
				textViewPrimaryButton.setVisibility(View.GONE);
				buttonsDivider.setVisibility(View.GONE);
			}
			// The stored listener runs before dismissal, so it still sees the dialog attached.
			textViewPrimaryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (primaryButtonListener != null) {
						primaryButtonListener.onClick(v);
					}
					dismissAllowingStateLoss();
				}
			});
			
			final int secondaryButton = args.getInt("extra_secondary_button", -1);
			final TextView textViewSecondaryButton = (TextView)rootView.findViewById(R.id.buttonSecondary);
			if (secondaryButton >= 0) {
				textViewSecondaryButton.setText(secondaryButton);
			} else {
				textViewSecondaryButton.setVisibility(View.GONE);
				buttonsDivider.setVisibility(View.GONE);
			}
			textViewSecondaryButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (secondaryButtonListener != null) {
						secondaryButtonListener.onClick(v);
					}
					dismissAllowingStateLoss();
				}
			});
			
			// Showing the keyboard and resizing the window lets the layout shrink above the
			// keyboard instead of being covered.
			if (args.getBoolean("extra_force_keyboard", false)) {
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
			
			final boolean hasLargeFareConfirmation = args.getBoolean("extra_large_fare_confirmation", false);
			
			// Large-fare mode disables the primary button and focuses the entry box before the
			// fare below is set.
			if (hasLargeFareConfirmation) {
				addAdditionalBehavior(textViewPrimaryButton);
			}

			setIsLargeFare(hasLargeFareConfirmation);
			setTotalFare(args.getDouble("extra_fare"));
		}
		return rootView;
    }

	/**
	 * Copies the city's currency symbol to both currency labels, shows the formatted amount, caps
	 * the entry box at this fare and clears it, then stores the fare for the confirmation check.
	 */
	private void setTotalFare(double fare) {
		textViewTotalFareCurrency.setText(I18nManager.getCity().getCurrencySymbol());
		textViewTotalFareConfirmCurrency.setText(textViewTotalFareCurrency.getText());
		textViewTotalFare.setText(TextUtils.formatAmount(fare));
		// reset fare
		confirmFareEdit.setMaxValue(fare);
		confirmFareEdit.resetValue();
		// set fare for calculation of price change
		this.fare = fare;
	}
	
	/**
	 * Picks one of two color resources for the amount and copies the resolved color to the
	 * currency label so both match; the confirm group is only ever made visible here, so when it
	 * is hidden that comes from the layout.
	 */
	private void setIsLargeFare(boolean isLargeFare) {
		textViewTotalFare.setTextColor(getResources()
				.getColor(isLargeFare ? 2131558551 : 2131558512));
		textViewTotalFareCurrency.setTextColor(textViewTotalFare
				.getCurrentTextColor());
		if (isLargeFare) {
			confirmFareGroup.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Makes the primary button depend on the driver re-entering the fare: disabled at first, then
	 * re-checked on every text change.
	 */
	private void addAdditionalBehavior(final TextView positive) {
		confirmFareEdit.setSelected(true);
		confirmFareEdit.requestFocus();
		positive.setEnabled(false);
		confirmFareEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// The small tolerance absorbs floating-point error: an entry of 12.5 against a
				// fare of 12.5 differs by 0 and enables the button, while 12.4 differs by 0.1 and
				// disables it again.
				positive.setEnabled(Math.abs(confirmFareEdit.getValue() - fare) < 0.00001);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setSecondaryButtonListener(
			View.OnClickListener secondaryButtonListener) {
		this.secondaryButtonListener = secondaryButtonListener;
	}

	public void setPrimaryButtonListener(View.OnClickListener primaryButtonListener) {
		this.primaryButtonListener = primaryButtonListener;
	}
}
