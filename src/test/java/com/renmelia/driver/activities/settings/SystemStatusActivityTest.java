/*
 * Covers what the app does for an on-shift driver who loses the messaging connection or reports no
 * location, what the system status screen shows, and sending logs from that screen or on a
 * send-logs push. passTimeUntil moves SystemHost's clock five seconds per step so the app's
 * background loops run, while locate feeds GPS fixes through the shadow LocationManager. Started
 * activities are drained from the shadow application, and the one carrying a given boolean extra
 * is kept and later built with Robolectric. Diagnostics reach the server as event records with
 * eventType driverDiagnostics, which hasEvent scans for.
 */
package com.renmelia.driver.activities.settings;

import static com.renmelia.driver.StandIn.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.ErrorDialogActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.SendLogsService;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.standin.host.SystemHost;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SystemStatusActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aLostMessagingConnectionLeadsToTheSystemStatusWhereTheDriverSendsLogs() throws Exception {
        // signInOnShift signs in without the sign-in screen, and the first fix is fed before the
        // endpoint is broken.
        signInOnShift();
        locate();
        // The messaging server cannot be reached from here on.
        standIn.app.getPreferences().setHmsEndpoint("http://127.0.0.1:1");
        standIn.launch();

        // A one-element array lets the lambda keep the intent it finds across passes.
        Intent[] diagnostics = new Intent[1];
        passTimeUntil(() -> {
            // A fresh fix on every pass keeps location reporting working, so the connection loss
            // is the one problem the app sees.
            locate();
            // Each pass drains all started activities; the one with extra_show_diagnostics is the
            // error screen to open.
            for (Intent started; (started = shadowOf(standIn.app).getNextStartedActivity()) != null; ) {
                if (started.getBooleanExtra("extra_show_diagnostics", false)) {
                    diagnostics[0] = started;
                }
            }
            return diagnostics[0] != null;
        });
        // The noConnectivity event is checked separately, since it can reach the server after the
        // error screen has started.
        passTimeUntil(() -> hasEvent("noConnectivity"));

        // The shadow only records the started intent, so the error screen is built from that
        // intent here.
        Activity error = standIn.open(Robolectric.buildActivity(ErrorDialogActivity.class, diagnostics[0]));
        DialogFragment dialog = dialog(error, "one_button_dialog");
        TextView statusButton = dialog.getDialog().findViewById(R.id.button_one);
        assertEquals(error.getString(R.string.system_status), statusButton.getText().toString());
        statusButton.performClick();

        Activity status = standIn.openStarted();
        assertEquals(SystemStatusActivity.class, status.getClass());
        // Only the messaging endpoint was broken; the API is still reached, so its row must turn
        // to connected.
        StandIn.runUntil(() -> status.getString(R.string.connected).equals(line(status, R.id.status_api_connection)));
        assertEquals(status.getString(R.string.not_accepting), line(status, R.id.status_jobs));
        // The location row only reads accurate once fresh fixes come in, so each check feeds one.
        StandIn.runUntil(() -> {
            locate();
            return status.getString(R.string.accurate).equals(line(status, R.id.status_location));
        });

        status.findViewById(R.id.status_send_logs).performClick();
        Activity sendLogs = standIn.openStarted();
        assertEquals(SendLogsActivity.class, sendLogs.getClass());
        ((EditText) sendLogs.findViewById(R.id.edit_text)).setText("No jobs since the tunnel");
        sendLogs.findViewById(R.id.toolbar_action).performClick();

        // The thanks dialog confirms that the upload has finished, so the server records below can
        // be read at once.
        DialogFragment thanks = dialog(sendLogs, "one_ok_dialog");
        assertEquals(sendLogs.getString(R.string.thanks_for_sending_the_logs),
                ((TextView) thanks.getDialog().findViewById(R.id.tv_body)).getText().toString());
        // The first upload record carries the typed comment, and the uploaded files are searched
        // for the one holding the on-demand logs text.
        JSONObject upload = standIn.server.records("upload").get(0);
        assertEquals("No jobs since the tunnel", upload.optString("comments"));
        String logs = null;
        for (String name : standIn.server.uploadedNames()) {
            String content = new String(standIn.server.uploaded(name), StandardCharsets.UTF_8);
            if (content.contains("On demand logs")) {
                logs = content;
            }
        }
        assertNotNull(logs);
        // The logs must include the messaging task's connection error written while the endpoint
        // was unreachable.
        assertTrue(logs.contains("Connection error in MessageReceiverTask"));
    }

    @Test
    public void anUnreachableServerShowsAsNotConnected() {
        standIn.signIn("+447700900002", "bob-pass");
        standIn.launch();
        // The endpoint is changed after launch, so the address is only used by the status screen's
        // check.
        standIn.app.getPreferences().setApiEndpoint("http://127.0.0.1:1/v1");
        Activity status = standIn.open(Robolectric.buildActivity(SystemStatusActivity.class));
        StandIn.runUntil(() -> status.getString(R.string.not_connected).equals(line(status, R.id.status_api_connection)));
    }

    @Test
    public void aDriverWhoseLocationIsNotReportedIsPutOnABreak() throws Exception {
        // No fix is ever fed in this test, so the app has no location to report.
        signInOnShift();
        standIn.launch();

        Intent[] noLocation = new Intent[1];
        passTimeUntil(() -> {
            for (Intent started; (started = shadowOf(standIn.app).getNextStartedActivity()) != null; ) {
                // The error screen started for this case carries extra_dialog_put_on_long_break.
                if (started.getBooleanExtra("extra_dialog_put_on_long_break", false)) {
                    noLocation[0] = started;
                }
            }
            return noLocation[0] != null;
        });
        passTimeUntil(() -> hasEvent("noLocation"));
        Activity error = standIn.open(Robolectric.buildActivity(ErrorDialogActivity.class, noLocation[0]));
        assertEquals(error.getString(R.string.error_no_location_reported),
                ((TextView) dialog(error, "one_button_dialog").getDialog().findViewById(R.id.tv_body)).getText().toString());
        // Putting the driver on the break stores "unknown" as the reason offers are auto-rejected.
        assertEquals("unknown", standIn.app.getPreferences().getAutoRejectOffersReason());
    }

    @Test
    public void aSendLogsPushExportsTheLogsAndTheNextOneSendsThem() throws Exception {
        signInOnShift();
        locate();
        standIn.launch();
        // Pushes only reach the app once it reports the messaging connection as up.
        StandIn.runUntil(() -> standIn.app.getPreferences().isHmsConnected());

        // push returns the id of the message it sent, which the app acknowledges.
        String first = standIn.server.push("1001", new JSONObject().put("type", "send-logs"));
        // The first send-logs push only exports the logs to a file and sets a flag; nothing is
        // uploaded yet.
        StandIn.runUntil(() -> standIn.app.getPreferences().isSendExportedLogs());
        StandIn.runUntil(() -> standIn.server.acks("1001").contains(first));
        assertTrue(standIn.server.records("upload").isEmpty());
        String exported = new String(Files.readAllBytes(new File(standIn.app.getFilesDir(), "HailoExportedLogs.txt")
                .toPath()), StandardCharsets.UTF_8);
        assertTrue(exported.length() > 0);

        // A second push while the flag is set uploads the exported file and clears the flag.
        standIn.server.push("1001", new JSONObject().put("type", "send-logs"));
        StandIn.runUntil(() -> !standIn.server.records("upload").isEmpty()
                && !standIn.app.getPreferences().isSendExportedLogs());
        // The upload's comment is the extra_message carried by the intent
        // SendLogsService.getSendExportedLogs builds.
        assertEquals(SendLogsService.getSendExportedLogs(standIn.app).getStringExtra("extra_message"),
                standIn.server.records("upload").get(0).optString("comments"));
        // What was sent is the file that the first push exported.
        boolean sent = false;
        for (String name : standIn.server.uploadedNames()) {
            sent |= new String(standIn.server.uploaded(name), StandardCharsets.UTF_8).equals(exported);
        }
        assertTrue(sent);
    }

    /**
     * Lets the app's time pass five seconds at a time (the loops that wait for a fix or for the
     * messaging server go round once each) until the condition holds, at most about half an hour.
     */
    private static void passTimeUntil(BooleanSupplier condition) throws InterruptedException {
        // 400 steps of 5000 ms give 2,000,000 ms, about 33 minutes of app time, before the test
        // fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 400) {
                throw new AssertionError("the app did not get there in time");
            }
            SystemHost.step(5000);
            // The short real sleep gives the app's background threads time to act on each step.
            Thread.sleep(25);
        }
    }

    private void signInOnShift() {
        // Signs in directly through LoginTask as the account with this number, so no screen is
        // involved.
        new LoginTask(standIn.app, true, BroadcastActions.LOGIN, null, "+447700900001", "alice-pass",
                standIn.app.getPreferences().getDeviceId(), "51.5308", "-0.1238", "10", null, true).execute();
        // The sign-in ends when the driver is in the cache, so callers can rely on it being there.
        StandIn.runUntil(() -> standIn.app.getCache().getDriver() != null);
    }

    /** A fix from the device's GPS, as it gives one every few seconds. */
    private void locate() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5308);
        fix.setLongitude(-0.1238);
        fix.setAccuracy(5);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // current by either clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) standIn.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private boolean hasEvent(String event) {
        for (JSONObject record : standIn.server.records("event")) {
            // Only events whose eventType is driverDiagnostics count; the same event name with
            // another type is ignored.
            if (event.equals(record.optString("event")) && "driverDiagnostics".equals(record.optString("eventType"))) {
                return true;
            }
        }
        return false;
    }

    private static String line(Activity status, int row) {
        // Each status row holds its own status_bottom_line view, whose text is the state shown for
        // that row.
        return ((TextView) status.findViewById(row).findViewById(R.id.status_bottom_line)).getText().toString();
    }
}
