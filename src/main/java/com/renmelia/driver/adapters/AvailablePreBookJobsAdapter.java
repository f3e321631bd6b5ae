/*
 * Adapts prebooked jobs, grouped by day, into a list with pinned section headers. The constructor
 * flattens the day map into one list that mixes Long header markers with PreBookedJob rows, and
 * urgent jobs are pulled to the top under their own heading. getItemViewType tells headers from
 * jobs by class. getView then picks the matching builder, which reuses a view holder stored in the
 * view's tag by the inflate helpers. City settings decide whether destination and fixed price are
 * shown.
 */
package com.renmelia.driver.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobStatus;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.DateTimeUtils;
import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AvailablePreBookJobsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Flat row list: a Long below zero marks the urgent heading, any other Long is a day value
     * shown through formatDate, and PreBookedJob entries are job rows.
     */
    private final List<Object> items;
    private final HailoDriverApplication app;

    /**
     * Two passes walk summary in its key order. Example: {d1:[A urgent, B], d2:[C]} gives [-1, A,
     * d1, B, d2, C]. The first pass removes urgent jobs from the caller's lists, so the map passed
     * in is changed.
     */
    public AvailablePreBookJobsAdapter(HailoDriverApplication app, Map<Long, List<PreBookedJob>> summary) {
        this.app = app;
        this.items = new ArrayList<Object>();
        for (Long day : summary.keySet()) {
            List<PreBookedJob> dayJobs = summary.get(day);
            // An explicit iterator is used so urgent jobs can be removed from the day list during
            // the walk; removing inside a for-each loop would throw
            // ConcurrentModificationException.
            for (Iterator<PreBookedJob> iterator = dayJobs.iterator(); iterator.hasNext();) {
                PreBookedJob job = iterator.next();
                if (job.getStatus().equals(PreBookedJobStatus.URGENT)) {
                    // Urgent jobs are the only things added in this pass, so items is empty only
                    // before the first one. The -1 heading is added once, and only if some job is
                    // urgent.
                    if (items.size() == 0) {
                        // add a message "Urgent jobs" to signify that jobs below require priority 
                        items.add(Long.valueOf(-1));
                    }
                    // Add to data structure
                    items.add(job);
                    // Remove from under date heading
                    iterator.remove();
                }
            }
        }
        for (Long day : summary.keySet()) {
            List<PreBookedJob> dayJobs = summary.get(day);
            // Days left empty after their urgent jobs moved up are skipped, so no day header
            // appears with nothing under it.
            if (dayJobs.size() > 0) {
                items.add(day);
                items.addAll(dayJobs);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a job, meaning a Long header, is type 1; getView and
        // isItemViewTypePinned both rely on this split.
        return (items.get(position) instanceof PreBookedJob) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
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
        return getItemViewType(position) == 1 ? getDateSummaryView(position, convertView) : getJobView(position,
                convertView);
    }

    private View getJobView(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateNewJobView();
        }
        JobViewHolder holder = (JobViewHolder) convertView.getTag();
        PreBookedJob job = (PreBookedJob) getItem(position);

        // pickup
        holder.textViewPickup.setText(job.getPickup().getLocation());

        // destination  
        boolean showDestination = job.getDestination() != null && I18nManager.getCity().isPrebookShowDestination();
        // Destination needs both a value on the job and the city setting; the address icon below
        // follows the same flag.
        if (showDestination) {
            holder.textViewDestination.setVisibility(View.VISIBLE);
            holder.textViewDestination.setText(job.getDestination().getLocation());
        } else {
            holder.textViewDestination.setVisibility(View.GONE);
        }

        // address icon
        holder.addressIcon.setImageResource(showDestination ? R.drawable.ic_pickup_dest_small
                : R.drawable.ic_pickup_location_small);

        // pickup time
        holder.textViewDateTime.setText(DateTimeUtils.getShortTime(app, job.getPickup().getTime()));
        // Urgent jobs get red time text and all others green, so the colour is set on every bind
        // and recycled rows never keep a stale one.
        holder.textViewDateTime
                .setTextColor(job.getStatus().equals(PreBookedJobStatus.URGENT) ? app.getResources()
                        .getColor(R.color.red_text) : app.getResources().getColor(R.color.green_text));

        // Fixed price
        if (showFixedPrice() && job.hasFixedFare()) {
            // Price shows only when the city allows it and the job has a fixed fare, formatted
            // with no decimals.
            holder.textViewMoney.setVisibility(View.VISIBLE);
            holder.textViewMoney
                    .setText(app.getResources().getString(
                            R.string.currency_money,
                            I18nManager.getCity().getCurrencySymbol(),
                            TextUtils.formatAmountNoDecimals(job.getFixedFareValue())));
        } else {
            // Hide price
            holder.textViewMoney.setVisibility(View.GONE);
        }

        // Priority icon  
        holder.priorityIcon.setVisibility(job.isGrantsPriority() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    private boolean showFixedPrice() {
        return I18nManager.getCity().isPrebookShowPrice();
    }

    private View getDateSummaryView(int position, View convertView) {
        if (convertView == null) {
            convertView = inflateNewDateView();
        }
        DateViewHolder holder = (DateViewHolder) convertView.getTag();
        Long daySummary = (Long) getItem(position);
        // The -1 marker renders as the upper-cased urgent heading with its image shown; real days
        // hide the image, and both branches set visibility because header views are recycled.
        if (daySummary < 0) {
            holder.textViewDate.setText(app.getString(R.string.urgent_prebooks).toUpperCase(
                    Locale.getDefault()));
            holder.imageDate.setVisibility(View.VISIBLE);
        } else {
            holder.textViewDate.setText(formatDate(daySummary));
            holder.imageDate.setVisibility(View.GONE);
        }
        return convertView;
    }

    private String formatDate(Long daySummary) {
        Date date = new Date(daySummary);
        // The current time goes to seconds, through convertLocalToServerTime, then back to
        // milliseconds for the today and tomorrow checks; other days use the shorter full date
        // without year.
        long currentTime = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return DateTimeUtils.isToday(date, TimeUnit.SECONDS.toMillis(currentTime)) ? app.getResources().getString(R.string.today) : DateTimeUtils
                .isTomorrow(date, TimeUnit.SECONDS.toMillis(currentTime)) ? app.getResources().getString(R.string.tomorrow)
                : DateTimeUtils.getFullDateWithoutYearShorter(daySummary);
    }

    /**
     * Inflates a job row and caches its child views in a JobViewHolder tag, so getJobView can
     * rebind recycled rows without lookups.
     */
    private View inflateNewJobView() {
        View convertView = View.inflate(app, R.layout.activity_navigation_prebooks_item_job, null);
        JobViewHolder holder = new JobViewHolder();
        holder.textViewPickup = (TextView) convertView.findViewById(2131624405);
        holder.textViewDestination = (TextView) convertView.findViewById(R.id.textViewDestination);
        holder.textViewDateTime = (TextView) convertView.findViewById(R.id.textViewDateTime);
        holder.textViewMoney = (TextView) convertView.findViewById(R.id.textViewMoney);
        holder.addressIcon = (ImageView) convertView.findViewById(R.id.imageAddress);
        holder.priorityIcon = (ImageView) convertView.findViewById(R.id.priorityImage);
        convertView.setTag(holder);
        return convertView;
    }

    private View inflateNewDateView() {
        View convertView = View.inflate(app, R.layout.adapter_section_prebook_jobs, null);
        DateViewHolder holder = new DateViewHolder();
        holder.textViewDate = (TextView) convertView.findViewById(R.id.textViewDate);
        holder.imageDate = (ImageView) convertView.findViewById(2131624583);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows (type 1) stay pinned while scrolling.
        return viewType == 1;
    }

    private class JobViewHolder {
        TextView textViewPickup;
        TextView textViewDestination;
        TextView textViewDateTime;
        TextView textViewMoney;
        ImageView addressIcon;
        ImageView priorityIcon;
    }

    private class DateViewHolder {
        TextView textViewDate;
        ImageView imageDate;
    }

}
