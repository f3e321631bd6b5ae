package com.renmelia.driver.activities.shift;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.DriverUtils;

/**
 * Auto-Off Shift activity <br />
 * This activity is responsible for taking the Driver off shift if he/she is not
 * on a job.
 */
public class AutoOffShiftActivity extends BaseActivitySecure {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Driver d = cache.getDriver();

		launchGoOffShiftTask(d);
	}

	/**
	 * Shows the auto-off-shift dialog to the driver.
	 */
	private void showDialogLayout() {
		DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.auto_off_shift_header_duty,
				R.string.auto_off_shift_body_duty, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						finish();
						startActivity(new Intent(getApplicationContext(), HomeActivity.class));
					}
				}, null, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, not just once after onCreate. Pressing OK finishes this
		// activity and then opens HomeActivity.
		showDialogLayout();
	}

	/**
	 * Checks if the driver has a job associated with him/her and if not the
	 * driver is set offline.
	 *
	 * @param d
	 *            {@link Driver}
	 */
	private void launchGoOffShiftTask(final Driver d) {
		String jobId = d.getJobDbId();
		// Only a driver whose job id equals the "invalid_job_db_id" marker is taken off shift. A
		// driver still on a job keeps the shift, but still sees the dialog from onResume.
		if ("invalid_job_db_id".equals(jobId)) {
			DriverUtils.goOffShiftHard(app, d);
		}
	}
}
