/*
 * Lets the driver pick one of three cancellation reasons and then cancels the pre-booked job. The
 * three labels act as a single-choice group through their selected state, and the cancel menu
 * appears only once one of them is selected. Cancelling shows a working dialog and runs a scrub
 * task whose outcome returns as a JOB_SCRUB broadcast. Success finishes with RESULT_OK; an error
 * finishes with no OK result.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.services.blocking_tasks.JobScrubTaskBlockingTask;
import com.renmelia.driver.utils.BlockingTaskReceiver;
import com.renmelia.driver.utils.DialogUtils;

public class CancelJobReasonActivity extends BaseActivitySecure {

    private View faultyVehicleLabel;

    private View personalEmergencyLabel;

    private View otherLabel;

    private PreBookedJob preBookedJob;

    /**
     * Registered in onCreate and unregistered in onDestroy. An error still finishes the screen,
     * but without RESULT_OK, so CancelPreBookedJobActivity stays open instead of finishing.
     */
    private BlockingTaskReceiver jobScrubReceiver = new BlockingTaskReceiver(this) {

        @Override
        public void success(Parcelable response) {
            CancelJobReasonActivity.this.setResult(RESULT_OK);
            finish();
        }

        @Override
        public void error(int errorCode) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_prebook_reason_layout);
        setToolbarTitle(R.string.reason_for_cancellation_cancel);

        // The job comes from the launching screen under the same extra key that
        // CancelPreBookedJobActivity uses.
        preBookedJob = (PreBookedJob) getIntent().getParcelableExtra("extra_job_key");

        faultyVehicleLabel = findViewById(R.id.faulty_vehicle_layout);
        personalEmergencyLabel = findViewById(R.id.personal_emergency_layout);
        otherLabel = findViewById(R.id.other_layout);

        findViewById(R.id.faulty_vehicle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each handler selects one label and clears the other two, keeping exactly one
                // selected. It then invalidates the menu so onPrepareOptionsMenu checks again
                // whether the cancel item should show.
                faultyVehicleLabel.setSelected(true);
                personalEmergencyLabel.setSelected(false);
                otherLabel.setSelected(false);

                supportInvalidateOptionsMenu();
            }
        });

        findViewById(R.id.personal_emergency).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                faultyVehicleLabel.setSelected(false);
                personalEmergencyLabel.setSelected(true);
                otherLabel.setSelected(false);

                supportInvalidateOptionsMenu();
            }
        });

        findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                faultyVehicleLabel.setSelected(false);
                personalEmergencyLabel.setSelected(false);
                otherLabel.setSelected(true);

                supportInvalidateOptionsMenu();
            }
        });

        localBroadcastManager.registerReceiver(jobScrubReceiver, new IntentFilter(
            BroadcastActions.JOB_SCRUB));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(jobScrubReceiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden, so cancelling is not offered until a reason is
        // picked.
        return faultyVehicleLabel.isSelected() || personalEmergencyLabel.isSelected()
                || otherLabel.isSelected();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_reason, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.menu_cancel:
            cancelPrebook();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Reached only from the cancel menu item, which onPrepareOptionsMenu shows only when a reason
     * is selected.
     */
    private void cancelPrebook() {
        // Tracking
        MixPanelUtils.sendEvent(app, "Cancel Job", null);

        DialogUtils.showWorkingDialog(this, R.string.please_wait);

        // The last location may be null and is passed through unchanged. The reason comes from
        // getReason, and the argument after it is an empty string.
        Location location = app.getHailoLocationClient().getLastLocation();
        JobScrubTaskBlockingTask task = new JobScrubTaskBlockingTask(app, BroadcastActions.JOB_SCRUB, driver.getDriverId(), preBookedJob.getJobId(), getReason(), "", location, true);
        task.execute();
    }

    /**
     * Maps the selected label to a numeric reason: faulty vehicle gives 4000, personal emergency
     * gives 5008, and anything else, including "other", gives 5003.
     */
    public int getReason() {
        int reason = 5003;
        if (faultyVehicleLabel.isSelected()) {
            reason = 4000;
        } else if (personalEmergencyLabel.isSelected()) {
            reason = 5008;
        }

        return reason;
    }
}
