/*
 * Collects the driver's typed feedback and builds a message on a background thread from a header,
 * the trimmed text and recent log output. It then queues that message for sending and closes the
 * screen with RESULT_OK. Empty input shows an error dialog instead and leaves the screen open.
 */
package com.renmelia.driver.activities.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.AbstractSubmitTextActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.SendFeedbackTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

public class SendFeedbackActivity extends AbstractSubmitTextActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.feedback);
    }

    @Override
    protected void submitClicked() {
        // Trimming means input made only of whitespace has length 0 and falls through to the error
        // dialog.
        final String feedback = userTextField.getEditableText().toString().trim();
        if (feedback != null && feedback.length() > 0) {

            MixPanelUtils.sendEvent(app, "Send Feedback", null);

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // The launching intent's migration flag defaults to false when absent and is
                    // passed on to choose the feedback header.
                    boolean isMigration =
                                    getIntent().getBooleanExtra(
                                                                "com.renmelia.driver.activities.profile.EXTRA_MIGRATION_FLAG", false);
                    // Building the header and reading the logs run in doInBackground, so they stay
                    // off the main thread.
                    return MiscUtils.getFeedbackHeader(app, isMigration) + "\n" + feedback + "\n\n"
                                    + Log.getLogs(256000);
                }

                @Override
                protected void onPostExecute(String feedbackMessage) {
                    // onPostExecute runs on the main thread, and sending is handed off as a
                    // non-blocking task tagged with the short city name, so the toast and finish
                    // happen once the message is queued, not delivered.
                    TransactionManagerService.scheduleNonBlockingTask(new SendFeedbackTask(app, feedbackMessage,
                            I18nManager.getCity().getCityNameShort()), app);

                    Toast.makeText(getApplicationContext(), R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                }
            }.execute();
        } else {
            DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error, R.string.error_no_feedback_provided, null, null, true);
        }
    }

}
