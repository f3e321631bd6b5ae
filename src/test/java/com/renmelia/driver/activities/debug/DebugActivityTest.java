/*
 * Tests the debug screen, which is opened from home's drawer after sign-in, together with the
 * tools it starts. The first test covers the stored preferences, FastPay, the gallery, the log
 * email and the crash button. The others cover database export, endpoint and city config editing,
 * stored points, map-picked location, the alert dialog samples, and priority HUDs that show a fake
 * config and then restore the driver's own. openFromDebug signs in only when no driver is cached,
 * so it can follow a test's own sign-in. show taps a dialog button, records the button layout and
 * the texts shown, closes the dialog, and waits until it is gone before returning.
 */
package com.renmelia.driver.activities.debug;

import static com.renmelia.driver.StandIn.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.job.FastPayNotificationActivity;
import com.renmelia.driver.activities.priority.PriorityActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.DBOpenHelper;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theDebugListStoresItsSettingsAndOpensItsTools() throws Exception {
        Activity debug = openDebug();

        debug.findViewById(R.id.debug_tracking_enabled).performClick();
        assertTrue(standIn.app.getPreferences().isTrackingEnabled());
        ((Spinner) debug.findViewById(R.id.debug_pref_migrated)).setSelection(2);
        StandIn.runUntil(() -> "true".equals(standIn.app.getPreferences().getDebugDriverMigrated()));
        EditText version = debug.findViewById(R.id.debug_appversion_text);
        String appVersion = version.getText().toString();
        version.setText("9.9.9");
        // Typing into the version field stores it right away, and the clear button then puts back
        // the text the field had at first.
        assertEquals("9.9.9", standIn.app.getPreferences().getApplicationVersion(standIn.app));
        debug.findViewById(R.id.debug_appversion_clear).performClick();
        assertEquals(appVersion, version.getText().toString());

        debug.findViewById(R.id.debug_fastpay_success).performClick();
        FragmentActivity fastPay = (FragmentActivity) standIn.openStarted();
        assertEquals(FastPayNotificationActivity.class, fastPay.getClass());
        StandIn.runUntil(() -> fastPay.getSupportFragmentManager().findFragmentByTag("fastPayNotificationDialog") != null);

        debug.findViewById(R.id.debug_gallery).performClick();
        assertEquals(DebugGalleryActivity.class, standIn.openStarted().getClass());

        debug.findViewById(R.id.debug_send_log_files).performClick();
        StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        // The started intent is a chooser; the email intent it wraps is in EXTRA_INTENT, and the
        // log file is attached as EXTRA_STREAM.
        Intent email = shadowOf(standIn.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri logs = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.renmelia.driver.debug.fileprovider/cache/logs/driver_logs.txt", logs.toString());
        String sent = new String(Files.readAllBytes(new File(standIn.app.getCacheDir(), "logs/driver_logs.txt").toPath()));
        // The log file written to the cache must contain the locale line.
        assertTrue(sent, sent.contains("Locale: London\n"));

        // The crash button's click throws a NullPointerException, which assertThrows expects.
        assertThrows(NullPointerException.class, () -> debug.findViewById(R.id.debug_crash).performClick());
    }

    @Test
    public void exportCopiesTheDatabaseToExternalStorage() throws Exception {
        Activity debug = openDebug();

        debug.findViewById(R.id.debug_export_db).performClick();

        File folder = new File(Environment.getExternalStorageDirectory(), "com.renmelia.driver.hailodriver_h2");
        // The wait matches any toast starting with "Export ", so a failure toast also ends it and
        // then fails the equality check below.
        StandIn.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Export "));
        assertEquals("Export successful! " + folder.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The copy is a database of the app's tables (the app may write to its own meanwhile).
        assertEquals(tables(DBOpenHelper.getDatabaseFileName(standIn.app)),
                tables(new File(folder, "hailodriver_h2").getPath()));
    }

    @Test
    public void theEndpointsTypedAreStoredOnLeaving() throws Exception {
        Activity debug = openDebug();
        debug.findViewById(R.id.debug_endpoints).performClick();
        Activity endpoints = standIn.openStarted();
        EditText api = endpoints.findViewById(R.id.endpoint_text);
        EditText hms = endpoints.findViewById(R.id.hms_text);

        api.setText("http://api.example/v1");
        // An empty HMS endpoint is stored as an empty string, not dropped.
        hms.setText("");
        endpoints.onBackPressed();

        assertEquals("http://api.example/v1", standIn.app.getPreferences().getDebugApiEndpoint());
        assertEquals("", standIn.app.getPreferences().getDebugHmsEndpoint());
        assertEquals("Endpoints updated", ShadowToast.getTextOfLatestToast());
        assertTrue(endpoints.isFinishing());
    }

    @Test
    public void theCityConfigurationTypedIsApplied() throws Exception {
        Activity debug = openDebug();
        debug.findViewById(R.id.debug_city_config).performClick();
        Activity cityConfig = standIn.openStarted();
        // The current city's configuration JSON is edited in two fields, so the rest of it stays
        // valid when it is applied.
        JSONObject config = new JSONObject(I18nManager.getCity().getCityConfiguration());
        config.getJSONObject("currency").put("symbol", "$");
        config.getJSONObject("location").put("name", "Debug City");

        ((EditText) cityConfig.findViewById(R.id.debug_city_config_text)).setText(config.toString());
        cityConfig.findViewById(R.id.debug_city_config_set).performClick();

        assertEquals("$", I18nManager.getCity().getCurrencySymbol());
        assertEquals("Debug City", I18nManager.getCity().getCityName());
        assertTrue(cityConfig.isFinishing());
    }

    @Test
    public void thePointsScreenListsTheStoredPoints() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        for (int i = 0; i < 3; i++) {
            // The points get latitudes 51.50, 51.51 and 51.52, accuracies 8, 9 and 10, and
            // consecutive timestamps; get() waits for each insert to finish before the screen
            // opens.
            standIn.app.getDriverPointsDBHelper().insert("invalid_job_db_id", null, "S1", 51.5 + i / 100.0, -0.12,
                    8f + i, 1700000000L + i, 1.0, 1).get();
        }
        Activity debug = openDebugSignedIn();

        debug.findViewById(R.id.debug_points).performClick();
        Activity points = standIn.openStarted();

        ListView list = points.findViewById(R.id.pointsList);
        // The adapter is set once the points have loaded in the background.
        StandIn.runUntil(() -> list.getAdapter() != null);
        assertEquals("3", ((TextView) points.findViewById(R.id.pointsCountTextView)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        List<String> locations = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Row order is not fixed, so each row's text is collected and compared as a set.
            locations.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.locationTextView))
                    .getText().toString());
        }
        // Latitude and longitude show four decimals and accuracy as a whole number, for example 8f
        // becomes "acc:8".
        assertTrue(locations.toString(), locations.containsAll(Arrays.asList("lat:51.5000, lon:-0.1200, acc:8, clean:1",
                "lat:51.5100, lon:-0.1200, acc:9, clean:1", "lat:51.5200, lon:-0.1200, acc:10, clean:1")));
        assertEquals(View.GONE, points.findViewById(R.id.pointsProgressBar).getVisibility());
    }

    @Test
    public void aPointPickedOnTheMapBecomesTheDebugLocation() throws Exception {
        Activity debug = openDebug();
        debug.findViewById(R.id.debug_set_location).performClick();
        FragmentActivity map = (FragmentActivity) standIn.openStarted();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
        View mapView = fragment.getView();
        StandIn.runUntil(() -> mapView.getWidth() > 0);
        // The tap point is a quarter across and a third down the map, and its LatLng is read from
        // the projection before the touch happens.
        Point tap = new Point(mapView.getWidth() / 4, mapView.getHeight() / 3);
        GoogleMap googleMap = fragment.getMap();
        LatLng picked = googleMap.getProjection().fromScreenLocation(tap);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 apart in uptime, make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        // Going back from the map finishes it with the picked location, which is handed to the
        // debug screen's pending request by hand.
        map.onBackPressed();
        ShadowActivity.IntentForResult request = shadowOf(debug).getNextStartedActivityForResult();
        shadowOf(debug).receiveResult(request.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        LatLng stored = standIn.app.getPreferences().getDebugDriverLocation();
        assertEquals(picked.latitude, stored.latitude, 1e-4);
        assertEquals(picked.longitude, stored.longitude, 1e-4);
        // The stored latitude has to be more than 1e-3 away from that fixed value, so it must come
        // from the tap.
        assertTrue(Math.abs(picked.latitude - 51.510879) > 1e-3);
    }

    @Test
    public void eachAlertDialogShowsWhatItNames() throws Exception {
        FragmentActivity dialogs = (FragmentActivity) openFromDebug(R.id.debug_alert_dialogs);

        // The first entry of each list is the button layout that show reads, and the rest are the
        // dialog's texts in order.
        assertEquals(Arrays.asList("horizontal", "Dialog title", "Dialog body", "Close"),
                show(dialogs, R.id.debug_alert_dialogs_one_button_dialog, "one_button_dialog"));
        assertEquals(Arrays.asList("horizontal", "Dialog title", "Dialog body", "Primary", "Secondary"),
                show(dialogs, R.id.debug_alert_dialogs_two_buttons_dialog, "standard_two_buttons_dialog"));
        assertEquals(Arrays.asList("vertical", "Dialog title", "Dialog body", "Primary", "Secondary"),
                show(dialogs, R.id.debug_alert_dialogs_two_buttons_priority_dialog, "standard_two_buttons_dialog"));
        assertEquals(Arrays.asList("vertical", "Dialog title", "Dialog body", "Primary", "Secondary", "Neutral"),
                show(dialogs, R.id.debug_alert_dialogs_three_buttons_dialog, "standard_three_buttons_dialog"));
        assertEquals(Arrays.asList("vertical", "Dialog title", "Dialog body", "First", "Second", "Third", "Fourth"),
                show(dialogs, R.id.debug_alert_dialogs_four_buttons_dialog, "four_buttons_dialog"));
        assertEquals(Arrays.asList("horizontal", "The title", "The body", "The button"),
                show(dialogs, R.id.debug_alert_dialogs_generic_dialog_with_colors, "colors_somewhere"));

        // The image comes from the server stand-in, which answers the image's host.
        dialogs.findViewById(R.id.debug_alert_dialogs_generic_dialog_with_image).performClick();
        View dialog = StandIn.dialog(dialogs, "dialog_with_image").getView();
        ImageView image = dialog.findViewById(R.id.iv_top_image);
        // The image only becomes visible once it has been fetched from the server.
        StandIn.runUntil(() -> image.getVisibility() == View.VISIBLE);
        assertNotNull(image.getDrawable());
        assertEquals(Arrays.asList("The Title", "The Body", "Click me"), texts(dialog));
    }

    @Test
    public void thePriorityHudsShowAFakeConfigAndGiveTheDriverBackItsOwn() throws Exception {
        standIn.signIn("+447700900001", "alice-pass");
        standIn.launch();
        // The driver's own config is kept so it can be compared once the fake HUD is closed.
        PriorityDriversConfig own = standIn.app.getCache().getDriver().getPriorityDriversConfig();
        Activity huds = openFromDebug(R.id.debug_priority_huds);

        huds.findViewById(R.id.priority_debug_no_priority_working_on_it).performClick();
        Activity priority = standIn.openStarted();
        assertEquals(PriorityActivity.class, priority.getClass());
        assertEquals("The title", ((TextView) priority.findViewById(R.id.title)).getText().toString());
        // The HUD shows the fake config's numbers: 3 jobs done out of 5 required.
        assertEquals("3", ((TextView) priority.findViewById(R.id.jobs_completed)).getText().toString());
        assertEquals("5", ((TextView) priority.findViewById(R.id.jobs_required)).getText().toString());
        assertEquals(View.GONE, priority.findViewById(R.id.on_priority_description).getVisibility());

        priority.findViewById(R.id.button_ok).performClick();
        ShadowActivity.IntentForResult request = shadowOf(huds).getNextStartedActivityForResult();
        // The priority screen's result code is passed back with no intent; the debug screen then
        // puts the driver's own config back.
        shadowOf(huds).receiveResult(request.intent, shadowOf(priority).getResultCode(), null);
        assertEquals(own, standIn.app.getCache().getDriver().getPriorityDriversConfig());

        huds.findViewById(R.id.priority_debug_priority_not_working_on_next).performClick();
        Activity onPriority = standIn.openStarted();
        // The second HUD shows the on-priority layout, in which the top info block is hidden.
        assertEquals(View.GONE, onPriority.findViewById(R.id.top_info).getVisibility());
    }

    /** Signs Alice in, then home and the drawer's debug item (hidden in this build; its click opens the screen). */
    private Activity openDebug() {
        standIn.signIn("+447700900001", "alice-pass");
        return openDebugSignedIn();
    }

    private Activity openDebugSignedIn() {
        return standIn.openFromDrawer(standIn.launch(), R.id.navdraw_item_debug, DebugActivity.class);
    }

    /** Opens the screen of one of the debug list's buttons. */
    private Activity openFromDebug(int button) {
        // Uses the cached driver to tell whether a test has already signed in, so the sign-in
        // happens only once.
        Activity debug = standIn.app.getCache().getDriver() == null ? openDebug() : openDebugSignedIn();
        debug.findViewById(button).performClick();
        return standIn.openStarted();
    }

    /**
     * Taps the button, returns how the dialog lays out its buttons and the texts that it shows, and
     * closes it with its first button.
     */
    private static List<String> show(FragmentActivity screen, int button, String tag) {
        screen.findViewById(button).performClick();
        View dialog = StandIn.dialog(screen, tag).getView();
        List<String> texts = texts(dialog);
        View buttons = dialog.findViewById(R.id.group_vertical_buttons);
        // The dialog shows either a vertical or a horizontal button group, and the visible one
        // gives the layout label.
        texts.add(0, buttons.getVisibility() == View.VISIBLE ? "vertical" : "horizontal");
        (buttons.getVisibility() == View.VISIBLE ? buttons : dialog.findViewById(R.id.group_horizontal_buttons))
                .findViewById(R.id.button_one).performClick();
        // Waiting for the dialog to be removed lets the next call find a new dialog even when the
        // tag is reused, as standard_two_buttons_dialog is.
        StandIn.runUntil(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) == null);
        return texts;
    }

    private static List<String> tables(String databaseFile) {
        List<String> tables = new ArrayList<>();
        // Opened read-only, and try-with-resources closes the cursor and the database even if a
        // query fails.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.OPEN_READONLY);
                Cursor names = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null)) {
            while (names.moveToNext()) {
                tables.add(names.getString(0));
            }
        }
        return tables;
    }
}
