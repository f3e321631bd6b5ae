package com.renmelia.driver.activities.jobs_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;

/**
 * Details of a pre-booked job the driver has already accepted. Once the job must start (its pickup
 * is near), the driver starts it here; until then the driver can cancel it: the cancel screens
 * send the cancellation, and this screen closes once it succeeds.
 */
public class AcceptedPreBookedJobDetailsActivity extends AbstractPreBookedJobDetailsActivity {

    private static final int REQUEST_CANCEL_JOB = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitButton.setText(preBookedJob.isMustActivate() ? R.string.activate_prebook : R.string.cancel_job_text);
        submitButton.setVisibility(View.VISIBLE);
        instantPriorityText.setVisibility(preBookedJob.isGrantsPriority() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void submitButtonClicked() {
        if (preBookedJob.isMustActivate()) {
            checkIfOnShiftAndStartJob();
        } else {
            startActivityForResult(new Intent(this, CancelPreBookedJobActivity.class)
                    .putExtra("extra_job_key", preBookedJob), REQUEST_CANCEL_JOB);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancellation the server took closes the screen.
        if (requestCode == REQUEST_CANCEL_JOB && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
