package com.renmelia.driver.activities.jobs_list;

import static com.renmelia.driver.StandIn.withText;
import static com.renmelia.driver.StandIn.text;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.services.blocking_tasks.OnShiftStartTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Test support for the pre-booking screens: reaching them as a driver does, and reading what they show. */
final class Prebooks {

    static final String KINGS_CROSS = "King's Cross Station £62";
    static final String HEATHROW = "Heathrow Airport Terminal 5";

    private Prebooks() {
    }

    /** Alice signs in, the app starts, and she opens the pre-bookings from the navigation drawer. */
    static Activity openList(StandIn standIn) {
        standIn.signIn("+447700900001", "alice-pass");
        Activity home = standIn.launch();
        // The home screen's first poll of the pre-bookings is in before the list asks on its own.
        StandIn.runUntil(() -> !standIn.app.getCache().getDriver().getAvailablePrebookedJobs().isEmpty());
        return standIn.openFromDrawer(home, R.id.navdraw_item_bookings, PreBookJobsActivity.class);
    }

    /** The driver goes on shift, with the app's own task, as the go-on-shift screen does. */
    static void goOnShift(StandIn standIn) {
        new OnShiftStartTask(standIn.app, "shift_start", System.currentTimeMillis(),
                standIn.app.getCache().getDriver().getDriverId(), new HashMap<>()).execute();
        StandIn.runUntil(() -> standIn.app.getCache().getDriver().isOnShift());
    }

    /** The available list once its answer is in: the job rows, by pickup and the fare if shown. */
    static List<String> availableRows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.jobs_list);
        View noJobs = screen.findViewById(R.id.swipeContainerNoJobs);
        StandIn.runUntil(() -> list.getVisibility() == View.VISIBLE
                && (list.getAdapter() != null && list.isShown() || noJobs.isShown()));
        return list.isShown() ? rows(list) : new ArrayList<>();
    }

    /** The job rows a list of pre-bookings shows: pickup, and the fare if shown. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof PreBookedJob) {
                View row = adapter.getView(i, null, list);
                TextView money = (TextView) row.findViewById(R.id.textViewMoney);
                rows.add(text(row, R.id.textViewPickup) + (money.getVisibility() == View.VISIBLE ? " " + money.getText() : ""));
            }
        }
        return rows;
    }

    /** Taps the row of the job picked up at the given place. */
    static void tapRow(ListView list, String pickup) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PreBookedJob && pickup.equals(((PreBookedJob) item).getPickup().getLocation())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row picked up at " + pickup);
    }

    /** Presses the dialog's button that reads so. */
    static void press(DialogFragment dialog, String label) {
        View button = withText(dialog.getView(), label);
        if (button == null) {
            throw new AssertionError("no button " + label);
        }
        button.performClick();
    }

    /** A new pre-booking in London from Paddington to the Tower, through the server's control path (more: "&name=value"); returns its id. */
    static String addPrebook(StandIn standIn, int inMinutes, String... more) throws Exception {
        return new JSONObject(post(standIn, "/control/prebook?city=LON&pickup_lat=51.5154&pickup_lon=-0.1755"
                + "&pickup=Paddington+Station&dest_lat=51.5081&dest_lon=-0.0759&dest=Tower+of+London&fare=30"
                + "&fare_type=fixed&passengers=1&in_minutes=" + inMinutes + String.join("", more))).getString("id");
    }

    /** The driver accepts a job of the available list from its details screen, and is back on the list. */
    static void accept(StandIn standIn, Activity list, String pickup) {
        tapRow((ListView) list.findViewById(R.id.jobs_list), pickup);
        Activity details = standIn.openStarted();
        details.findViewById(R.id.prebooked_job_submit).performClick();
        press(StandIn.dialog(details, "standard_two_buttons_dialog"), "Accept");
        StandIn.runUntil(details::isFinishing);
        standIn.returnResult(details, list);
    }

    /** The driver gives the pre-booking up, straight to the server with her session (not through these screens). */
    static void releasedElsewhere(StandIn standIn, String prebookId) throws Exception {
        post(standIn, "/v1/job/scrubbed?reason=5003&job=" + prebookId + "&api_token=" + standIn.app.getPreferences().getApiToken());
    }

    /** A driver accepts the pre-booking on another phone. */
    static void acceptedElsewhere(StandIn standIn, String phone, String password, String prebookId) throws Exception {
        String token = new JSONObject(post(standIn, "/v1/driver/login?email=" + phone.replace("+", "%2B")
                + "&password=" + password)).getString("api_token");
        post(standIn, "/v1/job/pbaccept?jobId=" + prebookId + "&api_token=" + token);
    }

    private static String post(StandIn standIn, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.server.port() + path)
                .openConnection();
        connection.setRequestMethod("POST");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
