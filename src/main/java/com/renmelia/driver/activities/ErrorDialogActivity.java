/*
 * Shows a one-button error dialog whose header, body, button label and follow-up action come from
 * intent extras, and finishes itself when the dialog is dismissed. A new intent delivered to a
 * running instance replaces the current one and is handled the same way. An intent carrying
 * extra_close_dialog just closes the activity. handleIntent can also put the driver on a long
 * break or take them off shift, gated on the driver's job id. Subclasses return true from
 * isUsingCustomUi to skip the stock dialog and draw their own.
 */
package com.renmelia.driver.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.settings.SystemStatusActivity;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.ui.dialogs.HailoDialogFragment;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.JobUtils;

public class ErrorDialogActivity extends BaseActivitySecure {

    private HailoDialogFragment dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleIntent, showDialog and the
        // break/shift check all read.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        // Only the presence of the extra matters; its value is ignored.
        boolean closeDialog = getIntent().hasExtra("extra_close_dialog");
        if (closeDialog) {
            finish();
        } else {
            showDialog();

            putOnBreakOrTakeOffShiftIfRequested();
        }
    }

    protected boolean isUsingCustomUi() {
        return false;
    }

    private void showDialog() {
        if (!isUsingCustomUi()) {
            if (dialog != null) {
                dialog.dismiss();
            }

            final Intent intent = getIntent();

            // The header and body extras are string resource ids, falling back to the generic
            // error strings; the button label extra is literal text, defaulting to OK.
            DialogUtils.showOneButtonDialog(getSupportFragmentManager(),
                    getString(intent.getIntExtra("extra_dialog_header", R.string.error)),
                    getString(intent.getIntExtra("extra_dialog_body", R.string.error_client)),
                    intent.hasExtra("extra_positive_button_text") ? intent
                            .getStringExtra("extra_positive_button_text")
                            : getString(R.string.button_ok), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            boolean showDiagnostics = intent.getBooleanExtra(
                                    "extra_show_diagnostics", false);

                            // Without diagnostics the click does nothing here, and closing is left
                            // to the dismiss listener.
                            if (showDiagnostics) {
                                finish();
                                startActivity(new Intent(ErrorDialogActivity.this,
                                        SystemStatusActivity.class));
                            }
                        }
                    }, new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            // Skips finish when the activity is already finishing, for example
                            // after the diagnostics click has finished it.
                            if (!ErrorDialogActivity.this.isFinishing()) {
                                ErrorDialogActivity.this.finish();
                            }
                        }
                    }, true);
        }
    }

    /**
     * If this activity was started with a flag to put the driver on a long
     * break or take them off shift, then do it
     */
    private void putOnBreakOrTakeOffShiftIfRequested() {
        Driver driver = app.getCache().getDriver();
        if (driver != null) {
            // Acts only when the driver's job id equals the invalid_job_db_id marker.
            if (getIntent().getBooleanExtra("extra_dialog_put_on_long_break", false)
                    && "invalid_job_db_id".equals(driver.getJobDbId())) {
                String reason = getIntent().getStringExtra("extra_dialog_put_on_long_break_reason");
                HailoDriverApplication app = this.app;
                // A missing reason is passed on as "unknown".
                if (reason == null) {
                    reason = "unknown";
                }
                JobUtils.onHailoJobsOff(app, reason);
            }
            // This check is independent of the break check, so when both flags are set, both
            // actions run, break first.
            if (getIntent().getBooleanExtra("extra_dialog_take_off_shift", false)
                    && "invalid_job_db_id".equals(driver.getJobDbId())) {
                DriverUtils.goOffShiftHard(app, driver);
            }
        }
    }
}
