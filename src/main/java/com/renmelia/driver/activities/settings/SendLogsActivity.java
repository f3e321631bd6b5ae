/*
 * Lets the user upload the app's logs with an optional note, and tracks the upload through
 * dialogs. submitClicked shows a working dialog and starts SendLogsService with the message. Three
 * local-broadcast receivers, registered in onCreate and unregistered in onDestroy, each react to
 * the result of one stage. Every receiver first removes the current working dialog, then shows
 * either the next stage's working dialog or an error dialog. Only success in the final stage
 * offers a way to close the screen.
 */
package com.renmelia.driver.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.AbstractSubmitTextActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.services.SendLogsService;
import com.renmelia.driver.utils.DialogUtils;

/**
 * Allows the user optionally add a message then upload the logs.
 * 
 */
public class SendLogsActivity extends AbstractSubmitTextActivity {
    /**
     * Handles the upload request result; a missing error extra reads as -1 and is reported like
     * any other non-zero code.
     */
    private BroadcastReceiver uploadRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            DialogUtils.removeWorkingDialog(SendLogsActivity.this);
            // Zero means success, so the working dialog is swapped for an uploading one rather
            // than closed, and a progress message stays up until the next broadcast.
            if (errorCode == 0) {
                DialogUtils.showWorkingDialog(SendLogsActivity.this, R.string.uploading_the_logs_dots);
            } else {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                        ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
            }
        }
    };

    /**
     * Handles the S3 upload result in the same way, advancing the message to finalizing on
     * success.
     */
    private BroadcastReceiver uploadToS3Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            DialogUtils.removeWorkingDialog(SendLogsActivity.this);
            if (errorCode == 0) {
                DialogUtils.showWorkingDialog(SendLogsActivity.this, R.string.finalizing_dots);
            } else {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                        ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
            }
        }
    };

    /**
     * Handles the last stage; only here does success end the flow, with a dialog whose button
     * finishes the activity.
     */
    private BroadcastReceiver uploadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            DialogUtils.removeWorkingDialog(SendLogsActivity.this);
            if (errorCode == 0) {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.success,
                        R.string.thanks_for_sending_the_logs, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SendLogsActivity.this.finish();
                            }
                        }, null, false);
            } else {
                DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                        ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.send_logs);
        // The warning view inherited from the base class is made visible here to discourage
        // uploads nobody asked for.
        submitTextWarning.setText(R.string.please_only_send_logs_if_requested_to);
        submitTextWarning.setVisibility(View.VISIBLE);

        // Register for the upload request broadcast.
        LocalBroadcastManager localBroadcastManager = app.getLocalBroadcastManager();
        /*
         * Register for the upload request result.
         */
        localBroadcastManager.registerReceiver(uploadRequestReceiver, new IntentFilter(
                BroadcastActions.UPLOAD_REQUEST_COMPLETED));
        /*
         * Register for the upload to s3 result.
         */
        localBroadcastManager.registerReceiver(uploadToS3Receiver, new IntentFilter(
                BroadcastActions.UPLOAD_TO_S3_COMPLETED));
        /*
         * Register for the upload complete result.
         */
        localBroadcastManager.registerReceiver(uploadCompleteReceiver, new IntentFilter(
                BroadcastActions.UPLOAD_COMPLETE_COMPLETED));

    }

    @Override
    protected void onDestroy() {
        // Unregistering all three receivers matches the registrations in onCreate, so none keeps a
        // reference to the destroyed activity.
        LocalBroadcastManager localBroadcastManager = app.getLocalBroadcastManager();
        localBroadcastManager.unregisterReceiver(uploadRequestReceiver);
        localBroadcastManager.unregisterReceiver(uploadToS3Receiver);
        localBroadcastManager.unregisterReceiver(uploadCompleteReceiver);

        super.onDestroy();
    }

    @Override
    protected void submitClicked() {
        // Inform the user.
        DialogUtils.showWorkingDialog(this, R.string.preparing_the_logs_dots);
        // Send the logs request service.
        Intent uploadLogsIntent = new Intent(this, SendLogsService.class);
        String message = userTextField.getText().toString();
        // TextUtils.isEmpty is true for null or zero length, so an empty field sends the fixed
        // text, while whitespace-only input is sent as typed.
        if (TextUtils.isEmpty(message)) message = "No message entered";
        uploadLogsIntent.putExtra("extra_message", message);
        // This method returns at once and leaves the preparing dialog up; results come back only
        // through the three receivers.
        startService(uploadLogsIntent);
    }
}
