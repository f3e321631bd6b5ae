package com.renmelia.driver.activities.priority;

import static com.renmelia.driver.StandIn.dialogText;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.utils.DateTimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Priority drivers: the priority screen and banner, the peak-time alarms. */
@RunWith(RobolectricTestRunner.class)
public class PriorityActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void showsTheDriversProgressAndFollowsThePeakTimes() {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        // London has a peak starting in 25 s, and the next one 8 s over an hour later.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long nextPeak = now + 25 + 3600 + 8;
        standIn.server.peak("LON", now + 25, now + 1200);
        standIn.server.peak("LON", nextPeak, nextPeak + 3600);
        standIn.goOnShift(home);

        // The priority screen opens with the shift: 0 of the 5 jobs that give priority.
        Activity priority = open(PriorityActivity.class);
        assertEquals("0", text(priority, R.id.jobs_completed));
        assertEquals("5", text(priority, R.id.jobs_required));
        assertEquals("0 of 5 jobs this week", text(priority, R.id.text1));
        assertEquals("5 more for priority", text(priority, R.id.text2));
        assertEquals(View.VISIBLE, priority.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, priority.findViewById(R.id.on_priority_description).getVisibility());
        // The banner at the bottom shows the progress; no peak yet.
        assertEquals(View.VISIBLE, home.findViewById(R.id.progress_donut).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.peaktime_layout).getVisibility());

        // The first peak starts: the home screen says so (the peak times are on the wall clock; runUntil
        // runs the app for up to 30 s).
        StandIn.runUntil(() -> home.findViewById(R.id.peaktime_layout).getVisibility() == View.VISIBLE);
        // An hour before the next one, the banner shows when it starts.
        StandIn.runUntil(() -> home.findViewById(R.id.peak_time_layout).getVisibility() == View.VISIBLE);
        assertEquals(DateTimeUtils.getShortTime(standIn.app, TimeUnit.SECONDS.toMillis(nextPeak)),
                text(home, R.id.peak_time_text));
        // The priority screen has closed itself after 8 s.
        assertTrue(priority.isFinishing());
    }

    @Test
    public void theBannerReportsAFailedStatusFetch() {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);
        String api = standIn.server.apiUrl();

        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:1/v1");
        home.findViewById(R.id.priority_layout).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.priority_progress_bar).getVisibility());
        StandIn.runUntil(() -> dialogText().contains(home.getString(R.string.error_connectivity)));

        standIn.app.getPreferences().setApiEndpoint(api);
        while (shadowOf(standIn.app).getNextStartedActivity() != null) {
            // screens the shift start opened
        }
        home.findViewById(R.id.priority_layout).performClick();
        open(PriorityActivity.class);
    }

    /** Opens the screen of the class that the app started, as the system would. */
    private Activity open(Class<? extends Activity> screen) {
        Intent next;
        StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        while (!(next = shadowOf(standIn.app).peekNextStartedActivity()).getComponent().getClassName().equals(screen.getName())) {
            shadowOf(standIn.app).getNextStartedActivity();
            StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        }
        return standIn.openStarted();
    }
}
