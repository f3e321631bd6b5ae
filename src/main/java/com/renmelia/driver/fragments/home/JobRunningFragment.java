/*
 * Shows the current job's passenger, time, address, notes and booking-fee details, and moves the
 * job to its next state with one button. updateUi picks what to show from the job's state string
 * ("driver-accept", "driver-arrived", "driver-pob" or "driver-clear"), and when isPayWithHailo is
 * true it then overrides the address and time rows. A Handler repeats message 1 every second while
 * the job is accepted or arrived; each run calls updateTime, which refreshes the waiting counter
 * or shows the running-late dialog once. onResume starts that loop for jobs that are not prebooked
 * and onPause stops it.
 */
package com.renmelia.driver.fragments.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.PhoneUtils;
import com.renmelia.driver.utils.ViewUtils;
import com.renmelia.utils.DateTimeUtils;
import com.renmelia.utils.Log;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Reports how much screen space its top and bottom parts take through FragmentSizeInterface, and
 * sends button and display events to a JobRunningListener.
 */
public class JobRunningFragment extends BaseFragmentSecure implements FragmentSizeInterface {

    /**
     * Shown only in the pob/clear states, when soon-to-clear is not offered, no auto-reject reason
     * is stored and the driver has no next job.
     */
    private ImageButton undoSoonToClear;
    /**
     * Set through setListener; the options and payment callbacks check it for null before use.
     */
    private JobRunningListener listener;

    private Button buttonNextState;
    private TextView paymentType;
    private TextView textviewPassengerName;
    private View groupTime;
    private TextView textviewTimeLabel;
    private TextView textviewTime;
    private TextView textviewAddress;
    private View groupNotes;
    private ImageView notesIcon;
    private TextView notesText;

    private TextView addH4bBookingFeeLabel;

    /**
     * Set the first time the late dialog is shown and never reset here, so the dialog appears at
     * most once for each fragment instance.
     */
    private boolean runningLateWarningShown;
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                // Dropping queued copies first means extra ticks, from onResume or from nextState
                // (which is given this handler), merge into a single one-second chain instead of
                // several.
                timerHandler.removeMessages(1);
                HailoJob currentJob = getCurrentJob();

                // here the state can be already changed by user but
                // the message queue hasn't been cleared
                if (currentJob != null
                        && ("driver-accept".equals(currentJob.getState()) || "driver-arrived"
                                .equals(currentJob.getState())) && updateTime()) {
                    // Re-posts only while the state is accept or arrived and updateTime asks to
                    // continue; for example, an accepted job past its ETA gets false from
                    // onRunningLate, so the loop stops.
                    sendMessageDelayed(Message.obtain(timerHandler, 1), 1000);
                }

                break;
            }
        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.job_running, container, false);
        buttonNextState = (Button) root.findViewById(R.id.buttonNextState);
        textviewPassengerName = (TextView) root.findViewById(R.id.textviewPassengerName);
        groupTime = root.findViewById(R.id.grouptime);
        textviewTimeLabel = (TextView) root.findViewById(R.id.textviewTimeLabel);
        textviewTime = (TextView) root.findViewById(R.id.textviewTime);
        textviewAddress = (TextView) root.findViewById(R.id.textviewAddress);
        paymentType = (TextView) root.findViewById(R.id.paymentType);
        groupNotes = root.findViewById(R.id.jobdetailsNotesGroup);
        notesIcon = (ImageView) root.findViewById(R.id.notesIcon);
        notesText = (TextView) root.findViewById(R.id.notesText);
        addH4bBookingFeeLabel = (TextView) root.findViewById(R.id.btnAddH4bBookingFee);
        undoSoonToClear = (ImageButton) root.findViewById(R.id.btnUndoSoonToClear);

        buttonNextState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNextStateClicked();
            }
        });
        View optionsBtn = root.findViewById(R.id.btnOptions);
        optionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onOptionsClicked();
            }
        });

        // Undoes soon-to-clear on the driver's current job, then redraws at once so the main
        // button and this undo button show the new state.
        undoSoonToClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                driver.getCurrentJob().undoSoonToClear(app);
                updateUi();
            }
        });

        // Hands the base class a callback that tells the listener the fragment is displayed.
        onFragmentDisplayed(root, new Runnable() {

            @Override
            public void run() {
                listener.onFragmentDisplayed();
            }
        });

        return root;
    }

    public void onPause() {
        super.onPause();
        // Removes pending ticks so the timer does not touch views while the fragment is paused.
        timerHandler.removeMessages(1);
    }

    public void onResume() {
        super.onResume();

        if (driver.isOnJob()) {
            // Prebooked jobs show a fixed pickup time, so they need no ticking; sendToTarget runs
            // the first tick immediately, and the handler stops the loop on its own if the state
            // is no longer accept or arrived.
            if (!driver.getCurrentJob().isPrebookedJob()) {
                Message.obtain(timerHandler, 1).sendToTarget();
            }
        }

        updateUi();
    }

    private void updateUi() {
        HailoJob job = getCurrentJob();
        if (job != null) {
            textviewPassengerName.setText(job.getCustomerName());
            // Accepted state: the button marks arrival, and the time row shows the pickup or
            // arrival time.
            if ("driver-accept".equals(job.getState())) {
                buttonNextState.setText(getString(R.string.arrived).toUpperCase(Locale.getDefault()));

                textviewTimeLabel.setText(job.isPrebookedJob() ? R.string.pickup_time_dots
                        : R.string.arrival);
                // Job times are stored in seconds and converted to milliseconds for formatting;
                // prebooked jobs use the pickup time, other jobs the promised ETA.
                textviewTime.setText(DateTimeUtils.getShortTime(
                        app,
                        TimeUnit.SECONDS.toMillis(job.isPrebookedJob() ? job.getPrebookPickupTimeSec() : job
                                .getPromisedEtaSec())));

                String address = job.getPickupAddress() != null ? job.getPickupAddress().getFormattedAddress() : null;
                // A missing or empty pickup address leaves the old text in place instead of
                // clearing it.
                if (address != null && address.length() > 0)
                    textviewAddress.setText(address);

                if (TextUtils.isEmpty(job.getPickupNote())) {
                    groupNotes.setVisibility(View.GONE);
                } else {
                    groupNotes.setVisibility(View.VISIBLE);
                    notesIcon.setImageResource(R.drawable.ic_note_pickup);
                    notesText.setText(job.getPickupNote());
                }
                // The fee label appears only when the job has a booking fee; on a fixed fare it
                // says the fee is already added, otherwise it asks the driver to add it to the
                // meter.
                addH4bBookingFeeLabel.setVisibility(job.hasH4bBookingFee() ? View.VISIBLE : View.GONE);
                addH4bBookingFeeLabel.setText(job.isFixedFare() ? getString(R.string.book_fee_already_added_currency_amount, I18nManager.getCity()
                        .getCurrencySymbol(), com.renmelia.driver.utils.TextUtils.formatAmount(job.getH4bBookingFee())) : getString(
                        R.string.add_amount_booking_fee_meter, I18nManager.getCity()
                                .getCurrencySymbol(), com.renmelia.driver.utils.TextUtils.formatAmount(job.getH4bBookingFee())));

            } else if ("driver-arrived".equals(job.getState())) {
                buttonNextState.setText(getString(R.string.start_trip).toUpperCase(Locale.getDefault()));

                String address = job.getDestinationAddress() != null ? job.getDestinationAddress()
                        .getFormattedAddress() : null;
                if (address != null && address.length() > 0)
                    textviewAddress.setText(address);
                else
                    textviewAddress.setText(getString(R.string.ask_destination));

                // Arrived state: non-prebooked jobs switch to a waiting label whose counter
                // updateTime fills in.
                textviewTimeLabel.setText(job.isPrebookedJob() ? R.string.pickup_time_dots
                        : R.string.active_job_waiting);
                if (job.isPrebookedJob()) {
                    // prebooked job
                    textviewTime.setText(DateTimeUtils.getShortTime(app,
                            TimeUnit.SECONDS.toMillis(job.getPrebookPickupTimeSec())));
                } else {
                    // Writes the counter now instead of leaving the old text until the next tick.
                    updateTime();
                }

                if (TextUtils.isEmpty(job.getJobNote())) {
                    groupNotes.setVisibility(View.GONE);
                } else {
                    groupNotes.setVisibility(View.VISIBLE);
                    notesIcon.setImageResource(R.drawable.ic_note_hail);
                    notesText.setText(job.getJobNote());
                }
                addH4bBookingFeeLabel.setVisibility(View.GONE);
            } else if ("driver-pob".equals(job.getState()) || "driver-clear".equals(job.getState())) {
                // the SoonToClear button is shown when offers are auto rejected (not for payment),
                // the city supports it and there's no next job allocated yet
                boolean enableSoonToClear = !TextUtils.isEmpty(prefs.getAutoRejectOffersReason())
                        && !"in_payment".equals(prefs.getAutoRejectOffersReason())
                        && I18nManager.getCity().isEnabledSoonToClear()
                        && !driver.hasNextJob();
                // When soon-to-clear is enabled, the button offers it in grey with blue text;
                // otherwise it becomes the yellow take-payment button with green text.
                buttonNextState.setText(getString(enableSoonToClear ? R.string.soon_to_clear : R.string.take_payment)
                        .toUpperCase(Locale.getDefault()));
                buttonNextState.setBackgroundResource(enableSoonToClear ? R.drawable.button_normal_grey_background_selector
                        : R.drawable.button_normal_yellow_background_selector);
                buttonNextState.setTextColor(enableSoonToClear ? getResources().getColorStateList(
                        R.color.main_text_colour_blue_selector) : getResources().getColorStateList(
                        R.color.take_payment_green_text_selector));
                // Undo is hidden while soon-to-clear is offered, and otherwise shown only if no
                // auto-reject reason is stored and there is no next job.
                undoSoonToClear.setVisibility(enableSoonToClear ? View.GONE
                        : (TextUtils.isEmpty(prefs.getAutoRejectOffersReason()) && !driver.hasNextJob()) ? View.VISIBLE
                                : View.GONE);

                groupTime.setVisibility(View.GONE);

                String address = job.getDestinationAddress() != null ? job.getDestinationAddress()
                        .getFormattedAddress() : null;
                textviewAddress.setText(address != null ? address : "");
                // The address row collapses when the destination is missing or empty, since
                // pob/clear has no fallback text.
                textviewAddress.setVisibility((address != null && address.length() > 0) ? View.VISIBLE : View.GONE);
                // The payment type shows only for jobs not paid through the app; type 1 reads as
                // cash and any other value as card/account.
                if (!job.isPayWithHailo()) {
                    paymentType.setVisibility(View.VISIBLE);
                    paymentType
                            .setText(job.getPaymentType() == 1 ? R.string.cash
                                    : R.string.card_account_lowercase);
                }
                groupNotes.setVisibility(View.GONE);
            }

            // Runs after every state branch, so in-app payment always hides the address and time
            // value and shows only the paying label.
            if (job.isPayWithHailo()) {
                textviewAddress.setVisibility(View.GONE);
                groupTime.setVisibility(View.VISIBLE);
                textviewTime.setVisibility(View.GONE);
                textviewTimeLabel.setVisibility(View.VISIBLE);
                textviewTimeLabel.setText(R.string.paying_by_hailo);
            }
        }
    }

    /**
     * Updates the waiting timer once arrived, and checks the promised ETA while accepted.
     *
     * @return true if the timer should keep running.
     */
    private boolean updateTime() {
        HailoJob job = getCurrentJob();
        if (job != null) {
            // Prebooked jobs keep the loop alive but change nothing, since their time text is
            // fixed.
            if (job.isPrebookedJob()) {
                return true;
            }
            if ("driver-accept".equals(job.getState())) {

                // Compares the current time in milliseconds with the ETA converted from seconds;
                // once the ETA has passed, onRunningLate decides whether to continue.
                if (System.currentTimeMillis() <= TimeUnit.SECONDS.toMillis(job.getPromisedEtaSec())) {
                    return true;
                } else {
                    return onRunningLate();
                }

            } else if ("driver-arrived".equals(job.getState())) {
                // Waiting time is the current time in seconds minus the arrival time; for example,
                // 125 seconds after arrival gives 125 / 60 = 2 and 125 % 60 = 5, shown as "
                // 02:05".
                long secondsSinceArrival = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                        - job.getArrivalTimeSec();
                textviewTime.setText(String.format("  %02d:%02d", secondsSinceArrival / 60, secondsSinceArrival % 60));

                return true;
            }
            // Any other state, such as pob or clear, stops the timer.
            return false;
        }

        // With no job it returns true, but the handler's own null check still ends the loop.
        return true;
    }

    private void onNextStateClicked() {
        HailoJob job = getCurrentJob();
        if (job == null) {
            Log.e(TAG, "Unexpectedly, there is no active job!!!");
        } else {
            Log.d(TAG, "next button clicked in state:" + job.getState());
            // nextState gets the handler and a callback that sends the listener to payment when
            // the job completes; after that the view is redrawn and the listener told the state
            // changed.
            job.nextState((BaseActivity) getActivity(), timerHandler, new HailoJob.JobCompletedCallback() {

                @Override
                public void jobCompleted() {
                    if (listener != null) {
                        listener.onTakePaymentClicked();
                    }
                }
            });
            updateUi();
            listener.jobStateUpdated();
        }
    }

    private boolean onRunningLate() {
        // Only the first late tick shows the dialog; every later call returns false right away.
        if (!runningLateWarningShown) {
            HailoJob job = getCurrentJob();
            if (job == null) {
                // Without a job the flag stays unset, so a later tick can still show the warning.
                return true;
            }
            runningLateWarningShown = true;

            // The call button phones the passenger of the job current at the moment of the click;
            // dismiss has no action of its own.
            DialogUtils.showTwoButtonsDialog(app, getActivity().getSupportFragmentManager(),
                    R.string.active_job_late_title, R.string.active_job_late_message,
                    R.string.active_job_call, R.string.dismiss, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            PhoneUtils.callPhoneAndSendEvents(getActivity(), getChildFragmentManager(),
                                    getCurrentJob());
                        }
                    }, null, true, false);
        }
        // Returning false ends the one-second loop once the driver is late, so the dialog is not
        // shown again.
        return false;
    }

    public void setListener(JobRunningListener listener) {
        this.listener = listener;
    }

    @Override
    public int getTopHeight() {
        // Distance from the container view to the top of the root layout.
        return ViewUtils.getViewDistanceToTop(getView(), R.id.container, com.renmelia.R.id.root_layout);
    }

    @Override
    public int getBottomHeight() {
        // Distance from the options button to the bottom of the root layout.
        return ViewUtils.getViewDistanceToBottom(getView(), R.id.btnOptions, com.renmelia.R.id.root_layout);
    }

    /**
     * Callbacks raised by this fragment: options clicked, job finished and ready for payment,
     * state advanced, and fragment displayed.
     */
    public interface JobRunningListener {
        public void onOptionsClicked();

        public void onTakePaymentClicked();

        public void jobStateUpdated();

        public void onFragmentDisplayed();
    }
}
