package com.renmelia.driver.experiments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.signin.SignInActivity;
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
        assertEquals("offer-banner:control,", acks.get(0).optString("variants"));
        assertEquals(ExperimentPreferences.UNDEFINED_COLOR,
                standIn.app.getExperimentPreferences().getJobOfferBannerTextColor());
    }

    private void signInOnScreen(String phone, String password) {
        int acks = standIn.server.records("experiment-ack").size();
        standIn.app.getPreferences().setSkipTour(true);
        // The sign-in screen sends the driver's last location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5308);
        fix.setLongitude(-0.1238);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) standIn.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Activity signIn = standIn.launch();
        assertEquals(SignInActivity.class, signIn.getClass());
        ((EditText) signIn.findViewById(R.id.phonenumber)).setText(phone);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.login).performClick();
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        StandIn.runUntil(() -> standIn.server.records("experiment-ack").size() > acks);
    }
}
