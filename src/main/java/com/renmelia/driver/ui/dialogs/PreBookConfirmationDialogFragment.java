/*
 * Asks the driver to confirm an upcoming pre-booked job, showing its pickup time, location,
 * minutes remaining and, when present, the fixed fare. The job is passed with setJob and held only
 * in a field. It must therefore be set before the view is created, and it is lost if the fragment
 * is recreated, in which case the dialog closes itself. Pressing OK logs an analytics event and
 * hands the fragment and job to the listener; the click itself does not dismiss the dialog.
 */
package com.renmelia.driver.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.DateTimeUtils;

public class PreBookConfirmationDialogFragment extends HailoDialogFragment {

    public interface PreBookConfirmationDialogFragmentListener {
        public void onSnoozeClicked(PreBookConfirmationDialogFragment fragment, PreBookedJob preBookedJob);
    }

    /**
     * Called on OK without a null check, so setListener must be called before the button can be
     * pressed.
     */
    private PreBookConfirmationDialogFragmentListener listener;

    private PreBookedJob preBookedJob;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_dialog_pre_book_confirmation, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (preBookedJob == null) {
            dismissAllowingStateLoss();
        } else {
            TextView startTime = (TextView) layout.findViewById(R.id.job_start_time);
            startTime.setText(DateTimeUtils.getShortTime(app, preBookedJob.getPickup().getTime()));

            TextView address = (TextView) layout.findViewById(R.id.address);
            address.setText(preBookedJob.getPickup().getLocation());

            int minutesFromNow = preBookedJob.getPickup().getMinutesFromNow();
            TextView timeToPickup = (TextView) layout.findViewById(R.id.time_to_go);
            // The count both picks the plural form and fills the format argument; for example, 1
            // selects the singular form, while other values follow the language's plural rules.
            timeToPickup.setText(getResources().getQuantityString(R.plurals.mins_to_go, minutesFromNow, minutesFromNow));

            if (preBookedJob.hasFixedFare()) {
                TextView fixedFareTextView = (TextView) layout.findViewById(R.id.fixed_fare);
                // The fare is formatted without decimals and prefixed, through the format string,
                // with the current city's currency symbol.
                fixedFareTextView.setText(getString(R.string.fare_fixed_params, I18nManager.getCity().getCurrencySymbol(), TextUtils.formatAmountNoDecimals(preBookedJob.getFixedFareValue())));
            } else {
                layout.findViewById(R.id.fixed_fare).setVisibility(View.GONE);
            }

            layout.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MixPanelUtils.sendEvent(app, "RFC OK", null);
                    listener.onSnoozeClicked(PreBookConfirmationDialogFragment.this, preBookedJob);
                }
            });

            // Logged each time the view is created with a job set, pairing with the event sent on
            // OK.
            MixPanelUtils.sendEvent(app, "RFC Appears", null);
        }

        return layout;
    }

    public void setJob(PreBookedJob preBookedJob) {
        this.preBookedJob = preBookedJob;
    }

    public void setListener(PreBookConfirmationDialogFragmentListener listener) {
        this.listener = listener;
    }
}
