package com.renmelia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renmelia.driver.activities.LauncherActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.standin.host.SystemHost;
import com.renmelia.standin.server.StandInServer;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

/**
 * Test support: a fresh server stand-in for each test (stubs/server) with the app pointed at it
 * through its own settings, and the host's part of running the app: the main looper, and opening
 * the screens the app starts.
 */
public class StandIn extends ExternalResource {

    public StandInServer server;
    public HailoDriverApplication app;

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // LocalBroadcastManager is a process-wide singleton that Robolectric doesn't reset: each test
        // starts with a new one, so that receivers of an earlier test's app get nothing.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StandInServer.start(0);
        app = (HailoDriverApplication) RuntimeEnvironment.getApplication();
        // So is HailoLocationClient, built on the first test's application: this test's app gets its
        // own, which reads this test's LocationManager.
        Field client = HailoLocationClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        Field appClient = HailoDriverApplication.class.getDeclaredField("hailoLocationClient");
        appClient.setAccessible(true);
        appClient.set(app, HailoLocationClient.getInstance(app));
        app.getPreferences().setApiEndpoint(server.apiUrl());
        app.getPreferences().setHmsEndpoint(server.hmsUrl());
    }

    @Override
    protected void after() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * Runs the app (main looper, services, alarms: SystemHost) until the condition holds; fails after
     * about ten seconds.
     */
    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) {
                throw new AssertionError("timed out waiting on the app");
            }
            SystemHost.step(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that the app started last, as the system would; fails if none was started. */
    public Activity openStarted() {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> screen = Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class);
            return open(Robolectric.buildActivity(screen, next[0]));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app from LauncherActivity and opens the screen it goes on to. */
    public Activity launch() {
        open(Robolectric.buildActivity(LauncherActivity.class));
        return openStarted();
    }

    /** Opens a screen: created, started and resumed; it is closed after the test. */
    public <T extends Activity> T open(ActivityController<T> controller) {
        screens.add(controller);
        return controller.setup().get();
    }

    /** Signs the driver in with the app's own LoginTask, as the sign-in screen does. */
    public void signIn(String phone, String password) {
        new LoginTask(app, true, BroadcastActions.LOGIN, null, phone, password, app.getPreferences().getDeviceId(),
                "51.5308", "-0.1238", "10").execute();
        runUntil(() -> app.getCache().getDriver() != null);
    }
}
