/*
 * Shows one day's payment totals from a DaySummary passed in the launching intent under
 * "extra_job_key", as rows in a single layout. onCreate reads three per-city flags through
 * I18nManager to decide which rows to fill and which to hide. Each filled row goes through one of
 * the two showField overloads, which write a formatted amount, a title and, optionally, a subtitle
 * into the row's child views. A hidden row also loses its divider, so no stray separator lines
 * remain.
 */
package com.renmelia.driver.activities.jobs_list;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.model.jobhistory.DaySummary;
import com.renmelia.driver.utils.TextUtils;

public class DaySummaryActivity extends BaseActivitySecure {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a summary there is nothing to show, so the activity closes before any layout is
		// inflated.
		DaySummary daySummary = getIntent().getParcelableExtra("extra_job_key");
		if (daySummary == null) {
			finish();
		} else {
			setContentView(R.layout.clr_view_day_summary);
			setToolbarTitle(daySummary.getDateString());

			// With cash jobs enabled, card and cash totals get separate rows with a title plus
			// subtitle; otherwise the cash row is hidden and the card row shows the HAILO_CARD
			// total under a single title.
			if (hailoCashEnabled()) {
				showHailoCard(daySummary);
				showHailoCash(daySummary);
			} else {
				hideHailoCash();
				showHailoJob(daySummary);
			}
			
			if (fastpayEnabled()) {
				showFastpay(daySummary);
			} else {
				hideFastpay();
			}
			
			if (customerCancellationsEnabled()) {
				showCustomerCharges(daySummary);
			} else {
				hideCustomerCharges();
			}


			// The report button gets its text but stays hidden on this screen.
			setToolbarButtonText(R.string.report);
			setToolbarButtonVisible(false);
		}
	}
	
	private boolean hailoCashEnabled() {
		return I18nManager.getCity().isHailoCashJobsEnabled();
	}
	
	private boolean fastpayEnabled() {
		return I18nManager.getCity().isFastPayEnabled();
	}
	
	private boolean customerCancellationsEnabled() {
		return I18nManager.getCity().isHasCustomerCharge();
	}
	
	private void showHailoCash(DaySummary daySummary) {
		showField(R.id.hailocash, daySummary.getTotalFor(HistoricJob.JobType.HAILO_CASH), R.string.cash, R.string.job_type_hailo);
	}

	private void showHailoCard(DaySummary daySummary) {
		showField(R.id.hailocard, daySummary.getTotalFor(HistoricJob.JobType.HAILO_CARD), R.string.card, R.string.job_type_hailo);
	}

	private void showHailoJob(DaySummary daySummary) {
		showField(R.id.hailocard, daySummary.getTotalFor(HistoricJob.JobType.HAILO_CARD), R.string.job_type_hailo);
	}
	
	private void showFastpay(DaySummary daySummary) {
		showField(R.id.fastpay, daySummary.getTotalFor(HistoricJob.JobType.FASTPAY), R.string.hailopay);
	}
	
	private void showCustomerCharges(DaySummary daySummary) {
		final double charges = daySummary.getTotalFor(HistoricJob.JobType.CANCELLATION_CHARGE);
		showField(R.id.customerCancellationCharges, charges, R.string.cancellation_payment);
	}
	
	private void hideHailoCash() {
		findViewById(R.id.hailocash).setVisibility(View.GONE);
		findViewById(R.id.hailocash_divider).setVisibility(View.GONE);
	}

	private void hideFastpay() {
		findViewById(R.id.fastpay).setVisibility(View.GONE);
		findViewById(R.id.fastpay_divider).setVisibility(View.GONE);
	}

	private void hideCustomerCharges() {
		findViewById(R.id.customerCancellationCharges).setVisibility(View.GONE);
		findViewById(R.id.customerCancellationCharges_divider).setVisibility(View.GONE);
	}

	/**
	 * Each row is expected to contain views with the ids total, paymentTypeTitle and
	 * paymentTypeSubtitle; this overload hides the subtitle, so the row shows only the amount and
	 * one title.
	 */
	private void showField(int viewId, double total, int paymentTypeTitleText) {
		final View view = findViewById(viewId);
	
		((TextView) view.findViewById(R.id.total)).setText(formatMoney(total));
		TextView paymentTypeTitleView = ((TextView) view.findViewById(R.id.paymentTypeTitle));
		paymentTypeTitleView.setText(paymentTypeTitleText);
		view.findViewById(R.id.paymentTypeSubtitle).setVisibility(View.GONE);
	}
	
	/**
	 * This overload fills the subtitle but never changes its visibility, so it relies on the
	 * layout leaving the subtitle visible.
	 */
	private void showField(int viewId, double total, int paymentTypeTitleText, int paymentTypeSubtitleText) {
		final View view = findViewById(viewId);
		
		((TextView) view.findViewById(R.id.total)).setText(formatMoney(total));
		((TextView) view.findViewById(R.id.paymentTypeTitle)).setText(paymentTypeTitleText);
		((TextView) view.findViewById(R.id.paymentTypeSubtitle)).setText(paymentTypeSubtitleText);
	}

	/**
	 * Fills the currency_money format string with the current city's currency symbol and the
	 * amount from TextUtils.formatAmount, the same formatting the fare uses in
	 * HistoricJobTimeFareView.
	 */
	private String formatMoney(double money) {
		return app.getResources().getString( 
				R.string.currency_money,
				I18nManager.getCity().getCurrencySymbol(), 
				TextUtils.formatAmount(money));
	}
}
