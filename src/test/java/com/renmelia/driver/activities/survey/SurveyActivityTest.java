/*
 * Walks the app, run under Robolectric with the rule's scripted server, through the survey that
 * opens after a driver cancels an accepted job. The shared helper cancels the job and returns the
 * opened SurveyActivity. It also fills jobId, so it has to run before any assertion that reads
 * that field. Each test then answers the survey in one of two ways and checks the record the
 * server received: one picks a radio choice and presses Send, the other types free text on a
 * second screen.
 */
package com.renmelia.driver.activities.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.fragments.home.OnShift;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    /**
     * JUnit makes a new instance for each test, so the rule and the OnShift driver built from it
     * at field init share one app and server per test.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private final OnShift driver = new OnShift(standIn);

    @Test
    public void cancelledJobsSurveyAnsweredWithAChoice() throws Exception {
        SurveyActivity survey = cancelledJobsSurvey();
        assertEquals(standIn.app.getString(R.string.survey_scrub_question),
                ((TextView) survey.findViewById(R.id.questionTextView)).getText().toString());
        RadioGroup choices = (RadioGroup) survey.findViewById(R.id.answersRadioGroup);
        // The question offers exactly two radio choices, and the second is the one picked below.
        assertEquals(2, choices.getChildCount());
        RadioButton changedPlans = (RadioButton) choices.getChildAt(1);
        assertEquals(standIn.app.getString(R.string.survey_scrub_changed_plans), changedPlans.getText().toString());
        View send = survey.findViewById(R.id.buttonSend);
        // Send starts disabled, so a choice has to be clicked before Send does anything.
        assertFalse(send.isEnabled());

        changedPlans.performClick();
        send.performClick();

        // The answer reaches the server asynchronously, so the test polls until a "survey" record
        // exists rather than reading an empty list.
        StandIn.runUntil(() -> !standIn.server.records("survey").isEmpty());
        JSONObject answer = standIn.server.records("survey").get(0);
        assertEquals("scrub-reason", answer.getString("survey_id"));
        // The picked choice arrives as the string "true" under its own key.
        assertEquals("true", answer.getString("changed_plans"));
        assertEquals(jobId, answer.getString("job_id"));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void cancelledJobsSurveyAnsweredInWords() throws Exception {
        SurveyActivity survey = cancelledJobsSurvey();
        ViewGroup answers = (ViewGroup) survey.findViewById(R.id.root_layout);
        // The free-text option is expected to be the last child of the root layout.
        TextView other = (TextView) answers.getChildAt(answers.getChildCount() - 1);
        assertEquals(standIn.app.getString(R.string.survey_scrub_other), other.getText().toString());

        other.performClick();
        // Tapping it starts SurveyTextAnswerActivity, and openStarted creates that screen so the
        // test can type into it.
        SurveyTextAnswerActivity words = (SurveyTextAnswerActivity) standIn.openStarted();
        ((TextView) words.findViewById(R.id.edit_text)).setText("Road closed at the pickup");
        words.findViewById(R.id.toolbar_action).performClick();
        // Robolectric does not route the text screen's result back on its own, so its result code
        // and intent are handed to the survey screen here.
        shadowOf(survey).receiveResult(words.getIntent(), shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());

        StandIn.runUntil(() -> !standIn.server.records("survey").isEmpty());
        assertEquals("Road closed at the pickup", standIn.server.records("survey").get(0).getString("other"));
        assertTrue(survey.isFinishing());
    }

    /**
     * Null until cancelledJobsSurvey runs; the first test compares the answer's job_id against it.
     */
    private String jobId;

    /** A job accepted and then cancelled by the driver ("I want to cancel"); its survey opens. */
    private SurveyActivity cancelledJobsSurvey() throws Exception {
        driver.start();
        String order = driver.acceptedJob();
        jobId = standIn.server.jobId(order);
        driver.click(R.id.btnOptions);
        FragmentManager home = driver.home.getSupportFragmentManager();
        // The options dialog's cancel button opens the next dialogs inside the options fragment's
        // own child manager, not the activity's.
        StandIn.dialog(home, "dialog_job_options_layout").getView().findViewById(R.id.buttonCancelJob).performClick();
        FragmentManager options = home.findFragmentByTag("dialog_job_options_layout").getChildFragmentManager();
        // button_three is the reason whose code is asserted below.
        StandIn.dialog(options, "four_buttons_dialog").getView().findViewById(R.id.group_vertical_buttons)
                .findViewById(R.id.button_three).performClick();
        // button_one confirms the cancellation in the follow-up two-button dialog.
        StandIn.dialog(options, "standard_two_buttons_dialog").getView().findViewById(R.id.button_one).performClick();
        // Waits for the server to move the job to driver-scrub before reading the scrub record it
        // stored.
        StandIn.runUntil(() -> "driver-scrub".equals(standIn.server.jobState(order)));
        assertEquals("5003", standIn.server.records("scrub").get(0).getString("reason"));
        // The survey opens only after the cancellation goes through, so it is the activity started
        // last.
        return (SurveyActivity) standIn.openStarted();
    }
}
