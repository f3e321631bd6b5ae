/*
 * Shows the outcome of a fast payment: a success or failure icon, a message naming the customer
 * and, on success only, the paid fare with the city's currency symbol. create packs the three
 * values into the arguments bundle and makes the dialog non-cancelable. onCreateView reads them
 * back, or dismisses at once if there are no arguments. The OK button closes the dialog and then
 * notifies the listener registered with setOnDimissListener, which is held only in a field.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.utils.TextUtils;

public class FastPayDialogFragment extends HailoDialogFragment {

	/**
	 * Optional listener called after the OK button dismisses the dialog; when null, the click only
	 * closes the dialog.
	 */
	private OnDimissListener onDimissListener;

	public interface OnDimissListener {
		public void onDismiss();
	}


	public static FastPayDialogFragment create(String customerName, double paidFare, boolean paymentSuccess){
		Bundle bundle = new Bundle();
		bundle.putString("extra_customer_name", customerName);
		bundle.putDouble("extra_fare", paidFare);
		bundle.putBoolean("extra_fastpay_passed", paymentSuccess);

		FastPayDialogFragment dialogFragment = new FastPayDialogFragment();
		dialogFragment.setArguments(bundle);
		dialogFragment.setCancelable(false);

		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_dialog_fastpay, container, false);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getDialog().setCancelable(false);

		final Bundle args = getArguments();
		if (args != null) {

			ImageView logo = (ImageView) layout.findViewById(R.id.fastpay_logo);

			boolean paymentSuccess = args.getBoolean("extra_fastpay_passed", false);
			logo.setImageResource(paymentSuccess ? R.drawable.ic_fast_pay_success : R.drawable.ic_fast_pay_failed);
			TextView message = (TextView) layout.findViewById(R.id.message_title);
			message.setText(getString(paymentSuccess ? R.string.customer_paid_param : R.string.payment_from_customer_failed,
					args.getString("extra_customer_name", "")));

			TextView message2 = (TextView) layout.findViewById(R.id.message_subtitle1);
			// On failure the fare line is hidden rather than skipped, so its text is still set
			// below from the stored fare, which defaults to 0.0.
			message2.setVisibility(paymentSuccess ? View.VISIBLE: View.GONE);

			message2.setText(getResources().getString(R.string.currency_money, 
					I18nManager.getCity().getCurrencySymbol(), 
					TextUtils.formatAmount(args.getDouble("extra_fare", 0.0))));

			View ok = layout.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
					if(onDimissListener != null){
						onDimissListener.onDismiss();
					}
					
				}
			});

		}else {
			// Without arguments there is nothing to show, so the dialog closes immediately and the
			// empty layout is returned.
			dismissAllowingStateLoss();
		}

		return layout;
	}

	public void setOnDimissListener(OnDimissListener onDimissListener) {
		this.onDimissListener = onDimissListener;
	}
}
