package com.renmelia.driver.fragments.home;

import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.job.StatsActivity;
import com.renmelia.standin.host.SystemHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The accept rate banner on the home screen: the driver's run of accepted, rejected or ignored offers. */
@RunWith(RobolectricTestRunner.class)
public class AcceptRateFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void countsTheOffersTurnedDownAndLeftToRunOut() throws Exception {
        standIn.signIn("+447700900002", "bob-pass");
        HomeActivity home = (HomeActivity) standIn.launch();
        standIn.goOnShift(home);

        // The driver turns an offer down: the banner counts it.
        offer(home).findViewById(R.id.job_offer_cancel_btn).performClick();
        StandIn.runUntil(() -> home.findViewById(R.id.accept_rate_counter) != null);
        assertEquals("1", text(home, R.id.accept_rate_counter));
        assertEquals("job rejected", text(home, R.id.accept_rate_text));
        // It fades after 8 s, and the priority banner has the place again.
        SystemHost.step(9000);
        StandIn.runUntil(() -> home.findViewById(R.id.accept_rate_counter) == null
                && home.findViewById(R.id.progress_donut) != null);

        // The next offer runs out unanswered.
        offer(home);
        for (int i = 0; i < 40 && home.findViewById(R.id.accept_rate_counter) == null; i++) {
            SystemHost.step(1000);
        }
        StandIn.runUntil(() -> home.findViewById(R.id.accept_rate_counter) != null);
        assertEquals("1", text(home, R.id.accept_rate_counter));
        assertEquals("job ignored", text(home, R.id.accept_rate_text));

        // A tap opens the driver's stats.
        home.findViewById(R.id.accept_rate_background).performClick();
        assertEquals(StatsActivity.class.getName(), shadowOf(standIn.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Dispatches an offer to Bob and shows it on the home screen, as the offer's intent does. */
    private HomeActivity offer(HomeActivity home) throws Exception {
        while (shadowOf(standIn.app).getNextStartedActivity() != null) {
            // screens opened before
        }
        standIn.server.dispatchOffer("1002", 51.5308, -0.1238, "King's Cross Station", 51.5081, -0.0759, "Tower of London");
        Intent[] offer = new Intent[1];
        StandIn.runUntil(() -> (offer[0] = shadowOf(standIn.app).getNextStartedActivity()) != null
                && offer[0].hasExtra("extra_key_show_job_offer"));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, offer[0]);
        StandIn.runUntil(() -> home.findViewById(R.id.job_offer_cancel_btn) != null);
        return home;
    }
}
