/*
 * Signs a driver in through the real sign-in screen and checks the experiment variant the server
 * returns: its banner colours land in ExperimentPreferences and the server receives one
 * acknowledgement. The second test first stores a colour, as an earlier session would, to show
 * that a variant with no colour leaves UNDEFINED_COLOR rather than the old value. Both tests go
 * through signInOnScreen, which returns only after a new ack arrives.
 */
package com.renmelia.driver.experiments;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.persistence.ExperimentPreferences;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void signingInStoresTheDriversVariantAndAcknowledgesIt() {
        signInOnScreen("+447700900001", "alice-pass");

        List<JSONObject> acks = standIn.server.records("experiment-ack");
        assertEquals(1, acks.size());
        assertEquals("1001", acks.get(0).optString("participantId"));
        // Variants come as "experiment:variant" pairs, each followed by a comma, so a single
        // variant still ends in one.
        assertEquals("offer-banner:green-banner,", acks.get(0).optString("variants"));
        ExperimentPreferences experiments = standIn.app.getExperimentPreferences();
        assertEquals(Color.parseColor("#FFFFFF"), experiments.getJobOfferBannerTextColor());
        assertEquals(Color.parseColor("#2E7D32"), experiments.getJobOfferBannerTextBackgroundColor());
    }

    @Test
    public void flagsOfAnEarlierVariantDoNotLinger() {
        // Stored by an earlier session on this device.
        standIn.app.getExperimentPreferences().setExperimentsIntValue(
                ExperimentsUtils.Feature.EXPERIMENT_OFFER_BANNER_TEXT_COLOR.getKey(), Color.WHITE, true);

        signInOnScreen("+447700900002", "bob-pass");

        List<JSONObject> acks = standIn.server.records("experiment-ack");
        // This driver gets the control variant, which sets no banner colour.
        assertEquals("offer-banner:control,", acks.get(0).optString("variants"));
        // The white stored before sign-in must be cleared, not kept.
        assertEquals(ExperimentPreferences.UNDEFINED_COLOR,
                standIn.app.getExperimentPreferences().getJobOfferBannerTextColor());
    }

    private void signInOnScreen(String phone, String password) {
        // Counting the acks first means the wait below looks for a new one, for example going from
        // 0 to 1, and not for one already recorded.
        int acks = standIn.server.records("experiment-ack").size();
        // The sign-in screen sends the driver's last location.
        standIn.locate(51.5308, -0.1238);
        StandIn.signInOnScreen(standIn.openSignIn(), phone, password);
        // A successful sign-in opens HomeActivity.
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        StandIn.runUntil(() -> standIn.server.records("experiment-ack").size() > acks);
    }
}
