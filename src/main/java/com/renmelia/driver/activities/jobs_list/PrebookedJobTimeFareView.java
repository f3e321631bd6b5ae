/*
 * Vertical compound view that shows a prebooked job's pickup time and, when allowed, its fixed
 * fare. setPreBookedJob fills the inflated layout. getPickupTime reads back the text set there, so
 * setPreBookedJob must have run first; before that, the text view field is null.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobStatus;
import com.renmelia.driver.utils.TextUtils;

public class PrebookedJobTimeFareView extends LinearLayout {

    private Context context;
    private TextView pickupDateTimeTextView;

    public PrebookedJobTimeFareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the application context for string lookups, so this field does not hold the
        // activity.
        this.context = context.getApplicationContext();
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.view_prebooked_job_time_fare_info, this);
    }

    public void setPreBookedJob(PreBookedJob preBookedJob) {
        updateUi(preBookedJob);
    }

    private void updateUi(PreBookedJob preBookedJob) {

        //pickup date and time
        pickupDateTimeTextView = (TextView) findViewById(R.id.pickupDate);
        pickupDateTimeTextView.setText(preBookedJob.getFormattedPickupTimeString(context));

        if (preBookedJob.getStatus().equals(PreBookedJobStatus.URGENT)) {
            pickupDateTimeTextView.setTextColor(getResources().getColor(R.color.urgent_text));
        }

        TextView fare = (TextView) findViewById(R.id.fare);
        // The fare shows only when the city shows prices and the job has a fixed fare. Otherwise
        // both the fare text and its icon are hidden. The amount is formatted without decimals and
        // prefixed by the city's currency symbol.
        if (I18nManager.getCity().isPrebookShowPrice() &&
            preBookedJob.hasFixedFare()) {
            fare.setVisibility(View.VISIBLE);
            fare.setText(context.getString(R.string.currency_money,
                    I18nManager.getCity().getCurrencySymbol(), TextUtils.formatAmountNoDecimals(preBookedJob.getFixedFareValue())));
        } else {
            fare.setVisibility(View.GONE);
            findViewById(R.id.prebookedJobFareIcon).setVisibility(View.GONE);
        }
    }

    /**
     * Return the pickup date and time of the prebooked job
     *
     * @return Pickup date and time
     */
    public String getPickupTime() {
        // Appending an empty string turns the CharSequence into a String.
        return pickupDateTimeTextView.getText() + "";
    }
}
