/*
 * Tests sending feedback from the report offer that a failed migration shows.
 * openFromFailedMigration signs in, opens MigrateActivity, waits for a dialog with the report
 * button and taps it to reach SendFeedbackActivity. Sent feedback is read back from the test
 * server's feedback records. Blank text must raise an error dialog and leave no record.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.StandIn.withText;
import static com.renmelia.driver.activities.profile.Profiles.dialogMessage;
import static com.renmelia.driver.activities.profile.Profiles.submit;
import static com.renmelia.driver.activities.profile.Profiles.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.migration.MigrateActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void reportOfAFailedMoveIsSent() {
        SendFeedbackActivity feedback = openFromFailedMigration();
        // Padded with spaces: the sent comment must hold the trimmed text.
        type(feedback, R.id.edit_text, "  The move stopped at the car screen.  ");
        submit(feedback);

        StandIn.runUntil(() -> !standIn.server.records("feedback").isEmpty());
        JSONObject sent = standIn.server.records("feedback").get(0);
        assertEquals("1001", sent.optString("driver"));
        // The trimmed text sits between line breaks inside a longer comment.
        assertTrue(sent.optString("comment").contains("\nThe move stopped at the car screen.\n"));
        // The comment also carries a line marking that it came from the migration.
        assertTrue(sent.optString("comment").contains("mytaxi_migration: Yes"));
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void blankFeedbackIsNotSent() {
        SendFeedbackActivity feedback = openFromFailedMigration();
        // Spaces alone count as blank.
        type(feedback, R.id.edit_text, "   ");
        submit(feedback);
        assertEquals(feedback.getString(R.string.error_no_feedback_provided), dialogMessage(feedback));
        // The refusal comes before any request, so the feedback records stay empty.
        assertTrue(standIn.server.records("feedback").isEmpty());
    }

    /**
     * A move to the other app that fails for a while (here: no car given) offers to send a
     * report; that opens the feedback screen.
     */
    private SendFeedbackActivity openFromFailedMigration() {
        standIn.signIn("+447700900001", "alice-pass");
        MigrateActivity migrate = standIn.open(Robolectric.buildActivity(MigrateActivity.class));
        // A one-element array lets the lambda hand the found button out, because locals a lambda
        // captures must be effectively final.
        View[] report = new View[1];
        StandIn.runUntil(() -> (report[0] = button(migrate, migrate.getString(R.string.send_us_a_report))) != null);
        report[0].performClick();
        return (SendFeedbackActivity) standIn.openStarted();
    }

    private static View button(MigrateActivity screen, String label) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // A fragment that isn't a dialog, or a dialog that isn't showing yet, is skipped.
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            // Searches the dialog's whole view tree, from the decor view down, for a view with
            // this label.
            View found = dialog == null ? null : withText(dialog.getWindow().getDecorView(), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
