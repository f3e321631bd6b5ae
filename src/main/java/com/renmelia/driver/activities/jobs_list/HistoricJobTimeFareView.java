/*
 * Compound view that shows a past job's pickup time and fare inside an inflated layout.
 * setHistoricJob rebinds every child view from the given job, so one instance can be reused for
 * different jobs. The fare colour captured at construction is restored on each bind before any
 * fixed-fare highlight is applied.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class HistoricJobTimeFareView extends LinearLayout {

	/**
	 * Text colours the fare view has in the layout, kept so that a green fixed-fare colour from an
	 * earlier bind can be undone.
	 */
	private final ColorStateList defaultFareColors;

	public HistoricJobTimeFareView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		inflate(context, R.layout.lyt_historic_job_time_fare, this);
		defaultFareColors = ((TextView) findViewById(R.id.fare)).getTextColors();
	}

	public void setHistoricJob(HistoricJob hj) {
		updateUi(hj);
	}

	private void updateUi(HistoricJob hj) {
		TextView pickupDateTimeTextView = (TextView) findViewById(R.id.pickup_date_time);
		// getCreated is treated as seconds since the epoch and converted to milliseconds for
		// Calendar and the time formatters.
		pickupDateTimeTextView.setText(getFormattedPickupTimeString(TimeUnit.SECONDS.toMillis(hj.getCreated())));

		TextView fareText = (TextView) findViewById(R.id.fare);
		TextView fareTypeText = (TextView) findViewById(R.id.fare_type);

		// A cancelled job with no positive amount has no fare to show, so both fare texts are
		// hidden; a cancelled job that carries a charge still shows it.
		if (hj.canceled() && hj.getMoney() <= 0) {
			fareText.setVisibility(View.GONE);
			fareTypeText.setVisibility(View.GONE);
		} else {
			fareText.setVisibility(View.VISIBLE);
			fareTypeText.setVisibility(View.VISIBLE);

			fareText.setText(getContext().getString(R.string.currency_money, I18nManager.getCity().getCurrencySymbol(),
					TextUtils.formatAmount(hj.getMoney())));
			// Reset first, because only the fixed-fare branch sets a colour.
			fareText.setTextColor(defaultFareColors);
			// Fixed fare takes precedence over the job type, so a fixed-fare FASTPAY job is
			// labelled fixed_fare.
			if (hj.isFixedFare()) {
				fareText.setTextColor(getContext().getResources().getColor(R.color.app_green));
				fareTypeText.setText(R.string.fixed_fare);
			} else if (hj.getType() == HistoricJob.JobType.FASTPAY) {
				fareTypeText.setText(R.string.hailopay);
			} else if (hj.getType() == HistoricJob.JobType.CANCELLATION_CHARGE) {
				fareTypeText.setText(R.string.cancellation_payment);
			} else {
				fareTypeText.setText(R.string.metered_fare);
			}
		}

	}

	private String getFormattedPickupTimeString(long pickupTimeMs) {
		String stime = getFormattedPickupTime(pickupTimeMs);
		Calendar pickupCal = Calendar.getInstance();
		pickupCal.setTimeInMillis(pickupTimeMs);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Yesterday is a copy of now moved back one day, and Calendar carries the change across
		// years: 1 January becomes 31 December of the year before. That is why the year is
		// compared as well as the day of year.
		Calendar yesterday = (Calendar) cal.clone();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);

		if (pickupCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
				&& pickupCal.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
			return getContext().getString(R.string.today_at_time, stime);
		} else if (pickupCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& pickupCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return getContext().getString(R.string.yesterday_at_time, stime);
		} else {
			// Older pickups show a short date without the year next to the time.
			String date = DateTimeUtils.getFullDateWithoutYearShorter(pickupTimeMs);
			return getContext().getString(R.string.date_at_time, date, stime);
		}
	}

	private String getFormattedPickupTime(long pickupTimeMs) {
		return DateTimeUtils.getShortTime(getContext(), pickupTimeMs);
	}
}
