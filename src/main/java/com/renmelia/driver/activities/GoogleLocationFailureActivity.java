package com.renmelia.driver.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renmelia.driver.R;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

/**
 * Tries to resolve a Google location failure handed over in extras. It finishes itself once the
 * resolution returns or a dialog is closed.
 */
public class GoogleLocationFailureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the resolution intent and the error code passed with the intent.
        IntentSender errResolutionIntent = getIntent().getParcelableExtra("extra_intent_sender");
        // Falls back to 8 when the extra is absent, and passes the code on unchanged.
        int errorCode = getIntent().getIntExtra("extra_error_code", 8);

        // This runs on every resume, so each return to this activity starts the attempt again.
        if (errResolutionIntent == null) {
            // If IntentSender is null we just have an error code.
            showGooglePlayDialog(errorCode);
        } else {
            try {
                // Attempt to solve the issue with the given resolution intent.
                startIntentSenderForResult(errResolutionIntent, 1, null, 0, 0, 0);

            } catch (Exception e) {
                // Fall back to the Google Play error dialog.
                Log.e(TAG, "Exception trying to get solve the google locations error ", e);
                showGooglePlayDialog(errorCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Log whether issue was resolved.
            Log.i(TAG, "Google location services fixed " + (resultCode == RESULT_OK));
            // Finish this activity.
            finish();
        } else {
            // Not the request code we expect, let the parent handle it.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the Google Play error dialog for the given error code, or a plain error dialog if
     * none is available. The Google Play dialog is hosted in a dialog fragment and the activity
     * finishes once it is dismissed.
     */
    private void showGooglePlayDialog(int errorCode) {
        // The Play dialog uses the same request code 1, so a result from it also ends in finish().
        Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1);
        if (errDialog != null) {
            GooglePlayErrorDialogFragment dialogFragment = new GooglePlayErrorDialogFragment();
            dialogFragment.setDialog(errDialog);
            dialogFragment.showNow(getSupportFragmentManager(), "Location Updates");
            // The fragment returns this same Dialog from onCreateDialog and, shown at once, has set
            // its own dismiss listener already, so this one replaces it on the dialog that is shown.
            errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            // Used when there is no Play dialog for this code. The only button finishes the
            // activity, and the last argument keeps the dialog from being cancelled.
            DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                    R.string.unable_obtain_location_error_turn_on, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null, false);
        }
    }

    /**
     * Dialog fragment hosting a non-cancelable Google Play error dialog, so the activity stays
     * alive until the dialog has been dealt with.
     */
    public static class GooglePlayErrorDialogFragment extends DialogFragment {

        private Dialog dialog;

        public GooglePlayErrorDialogFragment() {
            // Non-cancelable at the fragment level too, so back press cannot close it without a
            // choice.
            setCancelable(false);
            dialog = null;
        }

        /**
         * Must be called before show() with a non-null dialog, because onCreateDialog returns this
         * field as is.
         */
        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return dialog;
        }

    }

}
