package com.renmelia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renmelia.driver.activities.LauncherActivity;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.standin.host.SystemHost;
import com.renmelia.standin.server.StandInServer;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        // The app's location client is a process-wide singleton too, built on the first test's app:
        // each test's app gets one of its own, fed by this app's LocationManager.
        Field client = HailoLocationClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        client.set(null, null);
        Field appClient = HailoDriverApplication.class.getDeclaredField("hailoLocationClient");
        appClient.setAccessible(true);
        appClient.set(app, HailoLocationClient.getInstance(app));
        app.getPreferences().setApiEndpoint(server.apiUrl());
        app.getPreferences().setHmsEndpoint(server.hmsUrl());
        // Play services are up to date unless the test says otherwise.
        GooglePlayServicesUtil.deviceStatus = ConnectionResult.SUCCESS;
        // The host takes this app over (its media player, alarms, services) before the test opens a screen.
        SystemHost.step(0);
    }

    @Override
    protected void after() {
        try {
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
        } finally {
            // Stopped even when a screen fails to close, so that the next test can listen.
            server.stop();
            // The next test's app is a new process: its crash handler hands on to none of this app's.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    /**
     * Runs the app (main looper, services, alarms: SystemHost) until the condition holds; fails after
     * about thirty seconds (a loaded machine runs the app's background work slowly).
     */
    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1500) {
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

    /**
     * Opens the screen that the app started last, as the system would with its launch mode: a
     * singleTop screen that is already open in front gets the intent (onNewIntent, between onPause
     * and onResume) instead of a new instance. Fails if none was started.
     */
    public Activity deliverStarted() {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        ActivityController<?> front = null;
        for (ActivityController<?> screen : screens) {
            front = screen.get().isFinishing() ? front : screen;
        }
        try {
            int launchMode = app.getPackageManager().getActivityInfo(next[0].getComponent(), 0).launchMode;
            if (front != null && launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                    && front.get().getClass().getName().equals(next[0].getComponent().getClassName())) {
                // As on a device: a resumed screen is paused for the new intent and resumed after it.
                front.pause().newIntent(next[0]).resume();
                return front.get();
            }
            return open(Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                    .asSubclass(Activity.class), next[0]));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the device a location fix (GPS, accuracy 10 m) through Android's LocationManager. */
    public void locate(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The body text of the OK dialog (DialogUtils.showOkDialog) that the screen shows; waits for it. */
    public static String okDialogText(FragmentActivity screen) {
        return text(dialog(screen, "one_ok_dialog"), R.id.tv_body);
    }

    /**
     * Calls the stand-in's API path as the signed-in driver's app would (POST, its api_token, the
     * name/value pairs given) and returns the answer's JSON, error answers included.
     */
    public org.json.JSONObject api(String path, String... params) throws Exception {
        return post(server.apiUrl() + path, "api_token=" + app.getPreferences().getApiToken(), params);
    }

    /** Posts the name/value pairs to the stand-in's control path (e.g. "/control/ended") and returns its answer. */
    public org.json.JSONObject control(String path, String... params) throws Exception {
        return post(server.hmsUrl() + path, "", params);
    }

    private static org.json.JSONObject post(String url, String form, String... params) throws Exception {
        StringBuilder body = new StringBuilder(form);
        for (int i = 0; i < params.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (java.util.Scanner answer = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new org.json.JSONObject(answer.next());
        }
    }

    /**
     * Hands the result of a screen that the app opened for a result (and that has finished) back
     * to the screen that asked for it, as the system would: the caller gets it, then resumes.
     */
    public void returnResult(Activity finished, Activity caller) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
    }

    /**
     * Goes on shift from the home screen as the driver does: start shift, confirm the go-on-shift
     * form as filled in, keep the service types offered (their screen opens on a first shift where
     * more than one is offered), and waits for the on-shift state.
     */
    public void goOnShift(Activity home) {
        home.findViewById(com.renmelia.driver.R.id.startShiftButton).performClick();
        runUntil(() -> home.findViewById(com.renmelia.driver.R.id.btn_confirm) != null);
        home.findViewById(com.renmelia.driver.R.id.btn_confirm).performClick();
        android.view.View[] state = new android.view.View[1];
        Intent[] types = new Intent[1];
        runUntil(() -> (types[0] = shadowOf(app).peekNextStartedActivity()) != null
                && types[0].getComponent().getClassName().endsWith(".ServiceTypesActivity")
                || (state[0] = home.findViewById(com.renmelia.driver.R.id.driver_state_on_shift)) != null
                && state[0].getVisibility() == android.view.View.VISIBLE);
        if (state[0] == null || state[0].getVisibility() != android.view.View.VISIBLE) {
            Activity screen = openStarted();
            screen.onBackPressed();
            shadowOf(home).receiveResult(types[0], shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            runUntil(() -> (state[0] = home.findViewById(com.renmelia.driver.R.id.driver_state_on_shift)) != null
                    && state[0].getVisibility() == android.view.View.VISIBLE);
        }
    }

    /**
     * Brings a screen that the test opened back to the front, as the system does when the screen
     * above it closes: stopped, then restarted and resumed.
     */
    public void resume(Activity screen) {
        for (ActivityController<?> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
                return;
            }
        }
        throw new AssertionError("not opened by the test: " + screen);
    }

    /**
     * The dialog fragment that the fragment manager (a screen's, or a fragment's own for its
     * children) shows under the tag; waits until its dialog is up.
     */
    public static DialogFragment dialog(FragmentManager fragments, String tag) {
        DialogFragment[] dialog = new DialogFragment[1];
        runUntil(() -> (dialog[0] = (DialogFragment) fragments.findFragmentByTag(tag)) != null
                && dialog[0].getDialog() != null);
        return dialog[0];
    }

    /** The dialog fragment that the screen shows under the tag; waits until its dialog is up. */
    public static DialogFragment dialog(Activity screen, String tag) {
        return dialog(((FragmentActivity) screen).getSupportFragmentManager(), tag);
    }

    /** The text of the text view with the id under the view given (a dialog fragment's view, a row). */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the screen's text view with the id. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the text view with the id in the dialog that the dialog fragment shows. */
    public static String text(DialogFragment dialog, int id) {
        return text(dialog.getDialog().getWindow().getDecorView(), id);
    }

    /**
     * Taps the entry of the home screen's navigation drawer and opens the screen that it starts,
     * which must be of the class given.
     */
    public <T extends Activity> T openFromDrawer(Activity home, int entry, Class<T> screen) {
        home.findViewById(entry).performClick();
        Activity opened = openStarted();
        Assert.assertEquals(screen, opened.getClass());
        return screen.cast(opened);
    }

    /** Launches the app with its tour skipped, as after the first run: the sign-in screen opens. */
    public SignInActivity openSignIn() {
        app.getPreferences().setSkipTour(true);
        Activity screen = launch();
        Assert.assertEquals(SignInActivity.class, screen.getClass());
        return (SignInActivity) screen;
    }

    /** Signs in on the sign-in screen as the driver does: types the phone number and password, taps sign in. */
    public static void signInOnScreen(Activity signIn, String phone, String password) {
        ((EditText) signIn.findViewById(R.id.phonenumber)).setText(phone);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.login).performClick();
    }

    /** Gives the device a location fix (locate) and runs the app until its location client has one. */
    public void locateAndWaitForTheFix(double latitude, double longitude) {
        locate(latitude, longitude);
        runUntil(() -> app.getHailoLocationClient().getLastLocation() != null);
    }

    /** The texts of the shown text views under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    texts.addAll(texts(child));
                }
            }
        }
        return texts;
    }

    /** The texts of the dialog in front, one a line, or "" when none shows. */
    public static String dialogText() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** The shown text view under the view whose text is the label, or null. */
    public static View withText(View view, String label) {
        if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
