/*
 * Keeps a long-lived streaming HTTP connection to a messaging endpoint for the current driver and
 * reconnects every 5 seconds until told to stop. onStartCommand first syncs server time with
 * GetTimeTask, then starts at most one ReaderTask. ReaderTask reads the stream line by line. Each
 * JSON line becomes an HmsMessage, which is acknowledged through HmsRequestTask and handed to
 * HmsProcessor on the main thread. It also counts rounds without a 2xx connection, opens an error
 * dialog after 10 minutes of them, and closes that dialog once messages flow again. stop() ends
 * the loop, and the task's completion clears readerTask and stops the service.
 */
package com.renmelia.driver.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.ErrorDialogActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.services.aux_tasks.HmsRequestTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class MessageReceiverService extends Service {

    private static final String TAG = MessageReceiverService.class.getSimpleName();

    /**
     * Passed to HttpUtils.get as the timeout for each connection attempt (30000 ms).
     */
    private static final int HMS_SOCKET_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * Both the pause between connection attempts and the amount added to the disconnected counter
     * on each round.
     */
    private static final int TIME_BETWEEN_RECONECTION_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);
    /**
     * The counter grows by 5000 per round, so the dialog opens on the 122nd straight round without
     * a 2xx line, when 121 × 5000 = 605000 exceeds 600000.
     */
    private static final int MAX_DISCONNECTED_TIME_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);

    /**
     * Lines of one character or less are logged at most once a minute, and the lines skipped in
     * between are counted.
     */
    private static final long MINIMUM_TIME_BETWEEN_LOGS = TimeUnit.MINUTES.toMillis(1);

    private HailoDriverApplication app;
    private Driver driver;

    /**
     * Set when the connection is expected to close, so the reader stops reconnecting.
     */
    private volatile boolean expectingShutdown;

    /**
     * Set when the disconnected dialog is started and cleared when a line arrives on a 2xx
     * connection, so each dialog is opened and closed only once.
     */
    boolean disconnectedDialogShown = false;

    /**
     * Task regularly reads message by message from the stream stored as a separate task.
     */
    private ReaderTask readerTask = null;


    private long lastLogTimestamp = 0L;
    private long logMessagesSkipped = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (HailoDriverApplication) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every start command, so a service started again after stop() can run its read
        // loop once more.
        expectingShutdown = false;

        driver = app.getCache().getDriver();
        final DriverPreferences prefs = app.getPreferences();
        // The null check keeps to a single reader. Messaging runs only for a city that has a
        // config with jobs enabled.
        if ((readerTask == null) && I18nManager.getCity().hasCityConfig()
                && I18nManager.getCity().isHailoJobsEnabled()) {
            Log.i(TAG, "Starting MessageReceiverService, readerTask=" + readerTask);
            new GetTimeTask(app, new GetTimeTask.Listener() {
                @Override
                public void onLoadSucceeded(long time) {
                    startReaderTask();
                }

                @Override
                public void onLoadFailed() {
                    // If time sync fails, reading starts only when a server time delta was stored
                    // earlier, because the URL and the acks include that delta.
                    if (prefs.serverTimeDeltaSet()) {
                        startReaderTask();
                    }
                }
            }).execute();
        }

        // We want the service to continue running until it is explicitly stopped,
        // so return sticky.
        return START_STICKY;
    }

    private void startReaderTask() {
        Log.d(TAG, "Started the reader task");

        // Guards against a second reader when start requests overlap.
        if (readerTask == null) {
            readerTask = new ReaderTask();
            readerTask.execute();
        }
    }

    /**
     * With no reader, the service stops at once. Otherwise it stops later, from onPostExecute,
     * once the loop has ended.
     */
    public void stop() {
        if (readerTask != null) {
            readerTask.stopReaderTask();
        } else {
            stopSelf();
        }
    }

    /**
     * Fills the given map, or a new one if it is null. These four entries overwrite any same-named
     * debug headers.
     */
    private Map<String, String> addHeaders(Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        // The request asks for identity encoding because the reader cannot handle gzip and rejects
        // a gzip response below.
        headers.put("Content-Type", "text/plain");
        headers.put("Connection", "keep-alive");
        headers.put("Accept", "*/*");
        // disable gzip encoding in the response
        headers.put("Accept-Encoding", "identity");

        return headers;
    }

    /***
     * Each request is followed by asynchronous ack of the request.
     */
    private void sendAck(String driverId, HmsMessage msg) {
        Log.i(TAG, "sending ack");
        // The ack runs as its own task, so the reader goes on reading while it is sent.
        HmsRequestTask task = new HmsRequestTask(this.app,
                this.app.getPreferences().getDeviceId(), driverId, msg.ackJsonString(),
                this.app.getPreferences().getServerTimeDeltaSeconds());
        task.execute();
    }

    /**
     * Task reads message by message from the stream, creates HMS objects and processes them using the
     * HmsProcessor.
     */
    private class ReaderTask extends HailoAsyncTask<Void, HmsMessage, Void> {

        private HttpURLConnection request;

        private InputStream is;

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("HailoAsyncTask: ReaderTask@MessageReceiverService");

            // Without a driver or driver id the loop never runs, and onPostExecute then clears
            // readerTask and stops the service.
            if (app.getCache().getDriver() == null) {
                return null;
            }
            String driverId = app.getCache().getDriver().getDriverId();
            if (driverId == null) {
                return null;
            }
            int millisSinceLastSuccessfulConnection = 0;
            final DriverPreferences prefs = app.getPreferences();

            String currentLine;
            while (!expectingShutdown) {
                try {
                    String url = NetworkManager.buildMessagingUrl(
                            I18nManager.getCity().getHmsEndpointUrl(), prefs.getDeviceId(), driverId,
                            prefs.getServerTimeDeltaSeconds(), MiscUtils.getVersion(app),
                            prefs.getApiToken());

                    request = HttpUtils.get(url, HMS_SOCKET_TIMEOUT_MILLIS, null, addHeaders(MiscUtils.getDebugHeaders()));
                    request.connect();

                    // A 503 response skips reading altogether and goes straight to the finally
                    // block and the 5 s retry.
                    if (request.getResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
                        Log.i(TAG, "Connected to the messaging service at:" + url);

                        // Only a 2xx response counts as an established connection to the HMS service.
                        boolean connected = request.getResponseCode() / 100 == 2;
                        prefs.setHmsConnected(connected);

                        // A non-2xx body is still read through the error stream. Its JSON lines
                        // are acked and processed, but they neither reset the counter nor close
                        // the dialog.
                        if (request.getResponseCode() / 100 == 2) {
                            is = request.getInputStream();
                        } else {
                            is = request.getErrorStream();
                        }
                        String responseEncoding = request.getHeaderField("Content-Encoding");
                        // Thrown as JSONException so that a gzip reply is logged by the
                        // parse-error handler and the loop reconnects.
                        if (responseEncoding != null && "gzip".equalsIgnoreCase(responseEncoding)) {
                            throw new JSONException("Unable to process gzip streams.");
                        }
                        do {
                            // A null line ends the inner loop, and the stream is then closed.
                            currentLine = NetworkManager.readLine(is);
                            // A line longer than one character is always logged. Shorter lines,
                            // such as single-character keep-alives, are logged only when a minute
                            // has passed since the last log.
                            if (System.currentTimeMillis() - lastLogTimestamp > MINIMUM_TIME_BETWEEN_LOGS
                                    || (currentLine != null && currentLine.length() > 1)) {
                                // Only log messages that are relatively rare
                                Log.i(TAG, "read HMS: [" + currentLine + "] skipped " + logMessagesSkipped
                                        + " logs");
                                logMessagesSkipped = 0;
                                lastLogTimestamp = System.currentTimeMillis();
                            } else {
                                logMessagesSkipped++;
                            }
                            // message received => HMS connection alive
                            if (connected && disconnectedDialogShown) {
                                startActivity(new Intent(getApplicationContext(),
                                        ErrorDialogActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                                        "extra_close_dialog", true));
                                disconnectedDialogShown = false;
                            }
                            if (connected) {
                                millisSinceLastSuccessfulConnection = 0;
                            }

                            // Only lines starting with "{" are parsed as messages, and each one is
                            // acked before it is published.
                            if (currentLine != null && currentLine.startsWith("{")) {
                                HmsMessage msg = HmsMessage.create(currentLine);
                                sendAck(driverId, msg);
                                // Delivers the message to onProgressUpdate on the main thread.
                                publishProgress(msg);
                            }
                        } while (currentLine != null);
                        is.close();
                    }

                } catch (JSONException jse) {
                    Log.e(TAG, "Error parsing JSON in MessageReceiverTask.run()", jse);
                } catch (IOException e) {
                    Log.e(TAG, "Connection error in MessageReceiverTask.run()", e);
                    NetworkManager.disableWifiNetworkIfNeeded(app, e);
                } catch (Exception e) {
                    Log.e(TAG, "An unexpected error in MessageReceiverTask.run()", e);
                } finally {
                    try {
                        // Setting request to null stops the check after the loop from
                        // disconnecting the same connection again.
                        if (request != null) {
                            request.disconnect();
                            request = null;
                        }
                    } catch (Exception e) {}
                    // No message received => Possible HMS connection failure
                    prefs.setHmsConnected(false);
                    // The dialog is sent once per disconnected stretch, together with a
                    // noConnectivity diagnostics event, and the counter restarts from zero.
                    if (millisSinceLastSuccessfulConnection > MAX_DISCONNECTED_TIME_MILLIS && !disconnectedDialogShown) {
                        millisSinceLastSuccessfulConnection = 0;
                        disconnectedDialogShown = true;
                        // Send event to the server
                        HashMap<String, String> event = new HashMap<String, String>();
                        event.put("event", "noConnectivity");
                        SystemEventUtils.sendSystemEvent(app, "driverDiagnostics", null, event);
                        // Start error dialog
                        startActivity(new Intent(getApplicationContext(),
                                ErrorDialogActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("extra_dialog_header",
                                        R.string.error)
                                .putExtra("extra_show_diagnostics",
                                        true)
                                .putExtra(
                                        "extra_positive_button_text",
                                        getString(R.string.system_status))
                                .putExtra("extra_dialog_body",
                                        R.string.error_diconnected_for_too_long));
                    }
                }
                // increment the numbers of millis connectivity failed
                millisSinceLastSuccessfulConnection += TIME_BETWEEN_RECONECTION_MILLIS;
                Log.i(TAG, "Stopping listening for messages ("
                        + (expectingShutdown ? "" : "Not ") + "Expected)");
                // The flag is checked only after this pause, so a shutdown can take up to 5 s more
                // to end the loop.
                SystemClock.sleep(TIME_BETWEEN_RECONECTION_MILLIS);
            }

            // Covers the case where the loop ended while a connection was still assigned.
            if (request != null) {
                try {
                    request.disconnect();
                } catch (Throwable t) {}
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(HmsMessage... datums) {
            // Each publishProgress call passes one message, so only the first element is read.
            HmsProcessor.processMessage(MessageReceiverService.this, datums[0]);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Clearing readerTask lets a later onStartCommand start a new reader after the service
            // stops.
            readerTask = null;
            stopSelf();
        }

        /***
         * Terminates the reading task.
         */
        public void stopReaderTask() {
            // The reader thread reads this volatile flag at the top of each round.
            expectingShutdown = true;

            // send disconnect request
            new HmsRequestTask(app, app.getPreferences().getDeviceId(), driver.getDriverId(),
                    HmsMessage.disconnectJsonString(),
                    app.getPreferences().getServerTimeDeltaSeconds()).execute();

            // The reader may be blocked in readLine. Closing the stream lets that read end, so the
            // loop can reach the shutdown check.
            if (is != null) {
                // close the stream on another thread to unblock the reader
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            is.close();
                        } catch (Exception e) {}
                    }
                }).start();
            }
        }
    }

    public void showNotification(int id, Notification notification) {
        // Marks the service as foreground with the given notification id.
        startForeground(id, notification);
    }

    public void removeNotification() {
        // Leaves the foreground state and removes its notification.
        stopForeground(true);
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Clients bound in the same process use getService to call stop and the notification methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MessageReceiverService getService() {
            // Return this instance of MessageReceiverService so clients can call public methods
            return MessageReceiverService.this;
        }
    }

}
