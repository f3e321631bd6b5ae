/*
 * Lets the driver type a free-text survey answer and sends it. The title, the survey, answer and
 * job ids arrive as extras from SurveyActivity. submitClicked schedules a SurveyResponseTask and
 * returns RESULT_OK so SurveyActivity also confirms and closes.
 */
package com.renmelia.driver.activities.survey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renmelia.driver.activities.AbstractSubmitTextActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.SurveyResponseTask;

public class SurveyTextAnswerActivity extends AbstractSubmitTextActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(getIntent().getStringExtra("extra_title"));
    }

    @Override
    protected void submitClicked() {
        // Send feedback
        Intent intent = getIntent();
        // The text field's current content is the response value, in place of the "true" sent for
        // radio answers.
        TransactionManagerService.scheduleNonBlockingTask(
                new SurveyResponseTask(app, driver.getDriverId(), intent.getStringExtra("extra_job_id"),
                        I18nManager.getCity().getCityNameShort(), intent.getStringExtra("extra_survey_id"),
                        intent.getStringExtra("extra_survey_answer_id"), userTextField
                                .getEditableText().toString()), app);

        // Finish activity and go back.
        setResult(Activity.RESULT_OK);
        finish();
    }

}
