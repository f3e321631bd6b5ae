/*
 * Shows job history as a list with pinned sections. Each DaySummary becomes a header row followed
 * by its HistoricJob rows, flattened into one list in the given order. getItemViewType tells the
 * two apart by class, and getView picks the matching builder. Each builder reuses a view holder
 * stored in the view's tag by its inflate helper. Headers show the date and the day total. Job
 * rows show the address, the time or a cancellation note, the amount and the payment type.
 */
package com.renmelia.driver.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.model.jobhistory.DaySummary;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.DateTimeUtils;
import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class JobsHistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Headers sit directly before their jobs, e.g. [day1 with A,B; day2 with C] becomes [day1, A,
	 * B, day2, C]; a day with no jobs still gets its header.
	 */
	private final List<Object> items;
	private final Context context;
	private final Resources res;

	public JobsHistoryAdapter(Context context, List<DaySummary> summary) {
		this.context = context;
		this.items = new ArrayList<Object>();
		this.res = context.getResources();

		for (DaySummary daySummary : summary) {
			items.add(daySummary);
			// Add jobs
			items.addAll(daySummary.getJobs());
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Everything that is not a HistoricJob is treated as a header (type 1).
		return (items.get(position) instanceof HistoricJob) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2; // Job or date summary
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == 1 ? getDateSummaryView(position, convertView) :  getJobView(position, convertView);
	}

	private View getJobView(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateNewJobView(); 
		}
		JobViewHolder holder = (JobViewHolder) convertView.getTag();

		// Get the current job item
		HistoricJob job = (HistoricJob) getItem(position);

		// FASTPAY jobs show the hailopay label in place of a pickup address.
		holder.textViewAddress.setText(job.getType() == HistoricJob.JobType.FASTPAY ? res.getString(R.string.hailopay) : job.getPickup());

		// Driver cancellation is checked before customer cancellation; only jobs not cancelled
		// show their creation time, which is stored in seconds.
		if (job.canceledByDriver()) {
			holder.textViewDateTime.setText(R.string.you_cancelled);
		} else if (job.canceledByCustomer()) {
			holder.textViewDateTime.setText(R.string.passenger_cancelled);
		} else {
			holder.textViewDateTime.setText(DateTimeUtils.getShortTime(context, TimeUnit.SECONDS.toMillis(job.getCreated())));
		}

		holder.textViewMoney.setText(withCurrency(job.getMoney()));
		// An amount of zero or below hides the money text, though the text is still set.
		holder.textViewMoney.setVisibility(job.getMoney() > 0 ? View.VISIBLE : View.GONE);

		// Set the payment type
		holder.textViewPaymentType.setText(getPaymentTypeText(job.getType()));
		// Cancelled jobs hide the payment type.
		holder.textViewPaymentType.setVisibility(job.canceled() ? View.GONE : View.VISIBLE);

		return convertView;

	}

	/**
	 * HAILO_CARD reads as card only in cities with cash jobs enabled, otherwise as a generic job
	 * label; unlisted types fall back to the enum constant's toString.
	 */
	private String getPaymentTypeText(HistoricJob.JobType paymentType) {
		String text = null;
		switch (paymentType) {
		case HAILO_CARD:
			text = I18nManager.getCity().isHailoCashJobsEnabled() ? res.getString(R.string.card_lowercase)
					: res.getString(R.string.hailo_job_lowercase);
			break;

		case HAILO_CASH:
			text = res.getString(R.string.cash_lowercase);
			break;

		case FASTPAY:
			text = res.getString(R.string.card_lowercase);
			break;
			
		case CANCELLATION_CHARGE:
			text = res.getString(R.string.cancellation_payment);
			break;

		default:
			text = paymentType.toString();
			break;
		}

		return text;
	}

	/**
	 * Formats with the city currency symbol through the currency_money string; used for both job
	 * amounts and day totals.
	 */
	private String withCurrency(double money) {
		return res.getString(R.string.currency_money, I18nManager.getCity().getCurrencySymbol(),
				TextUtils.formatAmount(money));
	}

	private View getDateSummaryView(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateNewDateView();
		}
		DateViewHolder holder = (DateViewHolder) convertView.getTag();
		DaySummary daySummary = (DaySummary) getItem(position);

		holder.textViewDate.setText(daySummary.getDateString());
		holder.textViewMoney.setText(withCurrency(daySummary.getMoney()));
		// Day totals are always dark green.
		holder.textViewMoney.setTextColor(res.getColor(R.color.dark_green_text));

		return convertView;
	}

	/**
	 * Caches the row's text views in a tag so getJobView can rebind recycled rows without lookups.
	 */
	private View inflateNewJobView() {
		View convertView = View.inflate(context, R.layout.activity_jobs_items_job, null);
		JobViewHolder holder = new JobViewHolder();
		holder.textViewAddress = (TextView) convertView.findViewById(R.id.textViewAddress);
		holder.textViewDateTime = (TextView) convertView.findViewById(R.id.textViewDateTime);
		holder.textViewMoney = (TextView) convertView.findViewById(R.id.textViewMoney);
		holder.textViewPaymentType = (TextView) convertView.findViewById(R.id.textViewPaymentType);
		convertView.setTag(holder);
		return convertView;
	}

	private View inflateNewDateView() {
		View convertView = View.inflate(context, R.layout.activity_jobs_items_section, null);
		DateViewHolder holder = new DateViewHolder();
		holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
		holder.textViewMoney = (TextView) convertView.findViewById(R.id.textViewMoney);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Pin the date section
		return viewType == 1;
	}

	private class JobViewHolder {
		TextView textViewAddress;
		TextView textViewDateTime;
		TextView textViewMoney;
		TextView textViewPaymentType;
	}

	private class DateViewHolder {
		TextView textViewDate;
		TextView textViewMoney;	
	}
}
