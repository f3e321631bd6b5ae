/*
 * Shows a prebooked job's details with an accept button and runs the accept flow. A click picks
 * one of three dialogs, based on the job's must-activate flag and whether the driver already has a
 * current job. On the plain accept path, a working dialog is shown and accept is called on the
 * job. The outcome arrives as a local broadcast handled by acceptJobReceiver, which is registered
 * in onCreate and unregistered in onDestroy. On success it shows a timed confirmation and closes
 * with RESULT_OK; on error it shows an error dialog. Location updates run only between onResume
 * and onPause.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.job.PreBookedJobStatus;
import com.renmelia.driver.persistence.responses.PreBookedJobAcceptResponse;
import com.renmelia.driver.utils.BlockingTaskReceiver;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;

/**
 * Shows full details of a prebooked job
 */
public class PreBookedJobDetailsActivity extends AbstractPreBookedJobDetailsActivity {

    /**
     * The same listener instance is passed in onResume and onPause, so each removal matches the
     * request it follows.
     */
    private HailoLocationListener locationListener = new HailoLocationListener.DummyHailoLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set up button
        submitButton.setText(R.string.job_offer_accept);
        submitButton.setVisibility(View.VISIBLE);
        // The priority note is shown only for jobs that grant priority.
        instantPriorityText.setVisibility(preBookedJob.isGrantsPriority() ? View.VISIBLE : View.GONE);

        // For urgent jobs, the toolbar title is replaced with the urgent prebook title.
        if (preBookedJob.getStatus().equals(PreBookedJobStatus.URGENT)) {
            setToolbarTitle(R.string.urgent_prebook);
        }

        LocalBroadcastManager localBroadcastManager = app.getLocalBroadcastManager();
        // register receiver to accept this job
        localBroadcastManager.registerReceiver(acceptJobReceiver, new IntentFilter(BroadcastActions.ACCEPT_PRE_BOOKED_JOB));

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(), locationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationUtils.removeUpdates(getApplicationContext(), locationListener);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = app.getLocalBroadcastManager();
        // Unregistered before super.onDestroy to match the registration in onCreate, so the
        // receiver lives exactly as long as the activity.
        localBroadcastManager.unregisterReceiver(acceptJobReceiver);
        super.onDestroy();
    }

    @Override
    protected void submitButtonClicked() {
        MixPanelUtils.sendEvent(app, "Accept Job", null);

        // The on-a-job case must be tested first; otherwise the next branch would offer activation
        // while another job is in progress.
        if (preBookedJob.isMustActivate() && driver.getCurrentJob() != null) {
            // driver is on a job so cannot accept a job that must be activated
            DialogUtils.showOkDialog(PreBookedJobDetailsActivity.this,
                    getSupportFragmentManager(),
                    R.string.you_are_on_a_job, R.string.please_finish_current_job_before_accepting_prebook, null, null, true);
        } else if (preBookedJob.isMustActivate()) {
            // show dialog asking driver to start the job
            DialogUtils.showTwoButtonsDialog(getSupportFragmentManager(),
                    getString(R.string.job_must_start),
                    getString(R.string.pickup_at_time_start_job, preBookedJob.getFormattedPickupDate(app),
                            preBookedJob.getFormattedPickupTime(app)),
                    getString(R.string.accept_and_activate_job),
                    getString(R.string.no),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A must-activate job goes through checkIfOnShiftAndStartJob instead
                            // of calling preBookedJob.accept from here.
                            checkIfOnShiftAndStartJob();
                        }
                    },
                    null, null,
                    true, true);
        } else {
            DialogUtils.showTwoButtonsDialog(
                    getSupportFragmentManager(),
                    getString(R.string.prebook_job),
                    getString(R.string.pickup_at_time_seating, preBookedJob.getFormattedPickupTimeString(app), getSeatingCapacityString()),
                    getString(R.string.accept), getString(R.string.no),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DialogUtils.showWorkingDialog(PreBookedJobDetailsActivity.this, R.string.please_wait);
                            // The reply comes back later through acceptJobReceiver, which removes
                            // this working dialog.
                            preBookedJob.accept(app);
                        }
                    },
                    null, null,
                    true, true);
        }
    }

    /**
     * Both branches remove the working dialog first, so it never stays up after a reply arrives.
     */
    private BroadcastReceiver acceptJobReceiver = new BlockingTaskReceiver<PreBookedJobAcceptResponse>(this) {

        @Override
        public void success(PreBookedJobAcceptResponse result) {
            DialogUtils.removeWorkingDialog(PreBookedJobDetailsActivity.this);
            showConfirmationScreen();
        }

        @Override
        public void error(int errorCode) {
            DialogUtils.removeWorkingDialog(PreBookedJobDetailsActivity.this);
            showServerCallErrorDialogAndFinish(errorCode);
        }
    };

    private void showConfirmationScreen() {
        DialogUtils.showConfirmationDialog(this, R.string.job_is_in_your_list);

        // The Handler is created on the UI thread, so the runnable runs there 1000 ms later,
        // closes the confirmation and returns RESULT_OK to the caller.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogUtils.removeConfirmationDialog(PreBookedJobDetailsActivity.this);
                setResult(RESULT_OK);
                finish();
            }
        }, 1000);
    }

    private void showServerCallErrorDialogAndFinish(final int errorCode) {
        DialogUtils.showOkDialog(app,
                getSupportFragmentManager(),
                ErrorCodes.getErrorHeaderResource(
                        errorCode,
                        R.string.error),
                ErrorCodes.getErrorDescriptionResource(
                        errorCode),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only error code 5502 closes the activity when OK is tapped; for any
                        // other code, the driver stays on the details screen.
                        if (errorCode == 5502) {
                            finish();
                        }
                    }
                },
                null,
                false);
    }
}
