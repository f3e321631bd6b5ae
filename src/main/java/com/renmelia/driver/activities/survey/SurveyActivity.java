/*
 * Shows one survey question and sends the driver's answer, using the Survey passed in the
 * launching intent. BOOLEAN answers become radio buttons and STRING answers become tappable text
 * rows. Checking a radio button stores its answer id and enables Send, which schedules a
 * SurveyResponseTask with the value "true" and closes the screen. Tapping a text row opens
 * SurveyTextAnswerActivity, which sends the typed answer itself. When that activity returns
 * RESULT_OK, this one shows the same confirmation and closes. The checked answer id is kept across
 * recreation through the saved instance state.
 */
package com.renmelia.driver.activities.survey;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.survey.Survey;
import com.renmelia.driver.model.survey.SurveyItem;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.SurveyResponseTask;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class SurveyActivity extends BaseActivitySecure {

    /**
     * Read from the launching intent; onCreate finishes at once when it is missing, so every later
     * method can treat it as non-null.
     */
    private Survey survey;
    private RadioGroup booleanOptionsGroup;
    private ViewGroup stringOptionsGroup;
    private View sendButton;
    /**
     * Id of the checked radio answer, null until onAnswerPicked runs; it is written in
     * onSaveInstanceState and read back in onCreate so a recreated screen keeps it.
     */
    private String surveyAnswerId;

    /**
     * Maps the option ids to their survey items
     */
    private Map<Integer, SurveyItem> surveyOptions = new HashMap<Integer, SurveyItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We expect this as extra information
        survey = getIntent().getParcelableExtra("extra_survey_key");

        if (survey == null) {
            finish();
            return;
        }

        // Restore state on recreation
        if (savedInstanceState != null) {
            surveyAnswerId = savedInstanceState.getString("extra_survey_answer_id");
        }

        // Inflate the parent
        setContentView(R.layout.activity_survey);

        // These lookups must come before populateUI, which disables sendButton and fills both
        // option groups.
        booleanOptionsGroup = (RadioGroup) findViewById(R.id.answersRadioGroup);
        stringOptionsGroup = (ViewGroup) findViewById(R.id.root_layout);
        sendButton = findViewById(R.id.buttonSend);

        populateUI();
        setListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the extra information for recreating the activity
        outState.putString("extra_survey_answer_id", surveyAnswerId);
    }

    private void populateUI() {
        setToolbarTitle(com.renmelia.driver.R.string.help_us_improve);

        // Check if we can hide the back button
        if (!survey.isAllowSkip()) {
            disableActionbarBack();
        }

        ((TextView) findViewById(R.id.questionTextView)).setText(ResourceCache.getString(app,
                survey.getQuestion()));

        // Send stays disabled until a radio answer is picked; free-text answers never use this
        // button.
        sendButton.setEnabled(false);

        LayoutInflater inflater = getLayoutInflater();

        // We need that so that the ids used for the options are generated sequentially
        int idForOptionIndex = 0;

        // Create the options
        for (final SurveyItem surveyItem : survey.getAnswers()) {
            final String itemTitle = ResourceCache.getString(app, surveyItem.getText());

            // One counter numbers both kinds of answer, so surveyOptions keys are unique: answers
            // [BOOLEAN, STRING, BOOLEAN] give radio ids 0 and 2, and the text row is stored under
            // key 1.
            switch (surveyItem.getType()) {
                case BOOLEAN:
                    // Add a radio button for the option
                    RadioButton rb = (RadioButton) inflater.inflate(
                            R.layout.activity_survey_boolean_answer_item, booleanOptionsGroup,
                            false);
                    rb.setText(itemTitle);
                    // The radio id doubles as the surveyOptions key, which is how the checkedID
                    // passed to onCheckedChanged finds its SurveyItem.
                    rb.setId(idForOptionIndex);
                    surveyOptions.put(idForOptionIndex, surveyItem);
                    idForOptionIndex++;
                    booleanOptionsGroup.addView(rb);
                    break;
                case STRING:
                    // Add a text field that opens the free text answer screen
                    TextView text = (TextView) inflater.inflate(
                            R.layout.activity_survey_string_answer_item, null);
                    text.setText(itemTitle);
                    surveyOptions.put(idForOptionIndex, surveyItem);
                    final SurveyItem finalSurveyItem = surveyItem;
                    idForOptionIndex++;
                    stringOptionsGroup.addView(text);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SurveyActivity.this,
                                    SurveyTextAnswerActivity.class);
                            intent.putExtra("extra_title", itemTitle);
                            intent.putExtra("extra_survey_answer_id", finalSurveyItem.getId());
                            intent.putExtra("extra_survey_id", survey.getId());
                            intent.putExtra("extra_job_id", survey.getJobId());
                            // Request code 1 is matched in onActivityResult; the child activity
                            // sends the text response, so nothing is sent from here.
                            startActivityForResult(intent, 1);
                        }
                    });
                    break;
                default:
                    // This should never happen...
                    Log.w(TAG, "Unknown survey item type, quitting " + surveyItem.toString());
                    // Returning leaves populateUI at the first unknown item, so later answers are
                    // not added while the activity finishes.
                    finish();
                    return;
            }
        }
    }

    /**
     * When skipping is not allowed, back only shows a hint toast, in line with the toolbar back
     * that populateUI disables.
     */
    @Override
    public void onBackPressed() {
        // Check if we are allowed to quit
        if (survey.isAllowSkip()) {
            super.onBackPressed();
        } else {
            // Inform user
            Toast.makeText(SurveyActivity.this, com.renmelia.driver.R.string.please_select_a_reason,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void setListeners() {
        booleanOptionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedID) {
                // Handle the button
                onAnswerPicked(checkedID);
            }
        });

        // Sends the stored radio answer id with the value "true" as a non-blocking task, then
        // confirms and closes without waiting for the task.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send answer to backend
                TransactionManagerService
                        .scheduleNonBlockingTask(new SurveyResponseTask(app, driver.getDriverId(),
                                survey.getJobId(), I18nManager.getCity().getCityNameShort(), survey
                                        .getId(), surveyAnswerId, Boolean.toString(true)), app);
                showSurveySentMessage();
                finish();
            }
        });
    }

    /**
     * Receives the checked radio id and resolves it to the SurveyItem that populateUI registered
     * under the same id.
     */
    private void onAnswerPicked(int buttonId) {
        // Enable submit
        sendButton.setEnabled(true);

        // Get the option selected
        surveyAnswerId = surveyOptions.get(buttonId).getId();
    }

    private void showSurveySentMessage() {
        Toast.makeText(SurveyActivity.this, com.renmelia.driver.R.string.feedback_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK on request 1 means the text answer has already been scheduled, so this screen
        // only confirms and closes; other results go to the base class.
        if (requestCode == 1
                && resultCode == RESULT_OK) {
            showSurveySentMessage();
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
