package com.renmelia.driver.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.services.blocking_tasks.OnShiftStartTask;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.standin.host.SystemHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Test support for the job tests: Alice (driver 1001, London) signed in, on shift the way the
 * go-on-shift screen does it (OnShiftStartTask, then DriverUtils.processOnShiftSuccessful), on the
 * home screen that LauncherActivity opens, with the messaging stream connected.
 */
public class OnShift {

    public static final String DRIVER = "1001";
    public static final double KINGS_CROSS_LAT = 51.5308;
    public static final double KINGS_CROSS_LON = -0.1238;
    public static final double EUSTON_LAT = 51.5282;
    public static final double EUSTON_LON = -0.1337;
    public static final double LONDON_EYE_LAT = 51.5033;
    public static final double LONDON_EYE_LON = -0.1195;

    private final StandIn standIn;
    public HomeActivity home;

    public OnShift(StandIn standIn) {
        this.standIn = standIn;
    }

    /** Signs in, goes on shift at King's Cross and opens the home screen from LauncherActivity. */
    public HomeActivity start() {
        fix(KINGS_CROSS_LAT, KINGS_CROSS_LON);
        standIn.signIn("+447700900001", "alice-pass");
        boolean[] onShift = new boolean[1];
        standIn.app.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                standIn.app.getLocalBroadcastManager().unregisterReceiver(this);
                assertEquals(0, intent.getIntExtra("broadcast_error_key", -1));
                DriverUtils.processOnShiftSuccessful(standIn.app);
                onShift[0] = true;
            }
        }, new IntentFilter(BroadcastActions.SHIFT_START));
        new OnShiftStartTask(standIn.app, BroadcastActions.SHIFT_START, System.currentTimeMillis(), DRIVER,
                new HashMap<String, String>()).execute();
        StandIn.runUntil(() -> onShift[0]);
        home = (HomeActivity) standIn.launch();
        StandIn.runUntil(() -> standIn.app.getPreferences().isHmsConnected());
        return home;
    }

    /** A location fix from the GPS and the network, as the device reports it. */
    public void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) standIn.app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The dispatcher offers a job from Euston to the London Eye, with any further parameters
     * of the stand-in's control path (name, value, ...: "auto_tip", "10"); the offer screen opens.
     */
    public String offer(String... more) throws Exception {
        String order = dispatch(more);
        standIn.deliverStarted();
        StandIn.runUntil(() -> top() instanceof JobOfferFragment);
        return order;
    }

    /** Offers a job and accepts it: the running job screen shows it. */
    public String acceptedJob(String... more) throws Exception {
        String order = offer(more);
        click(R.id.job_offer_take_this_job_btn);
        StandIn.runUntil(() -> top() instanceof JobRunningFragment);
        return order;
    }

    /** Queues an offer through the stand-in's control path; returns the order id. */
    public String dispatch(String... more) throws Exception {
        List<String> params = new ArrayList<>(Arrays.asList("driver", DRIVER, "pickup_lat", String.valueOf(EUSTON_LAT),
                "pickup_lon", String.valueOf(EUSTON_LON), "pickup", "Euston", "dest_lat", String.valueOf(LONDON_EYE_LAT),
                "dest_lon", String.valueOf(LONDON_EYE_LON), "dest", "London Eye"));
        params.addAll(Arrays.asList(more));
        return standIn.control("/control/offer", params.toArray(new String[0])).getString("order");
    }

    public HailoJob job() {
        return standIn.app.getCache().getDriver().getCurrentJob();
    }

    /** The fragment on top of the home screen. */
    public Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.top_fragment);
    }

    public View view(int id) {
        return top().getView().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
    }

    /** Runs the app for the given time. */
    public static void run(long millis) {
        for (long i = 0; i < millis; i += 50) {
            SystemHost.step(50);
        }
    }
}
