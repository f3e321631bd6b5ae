/*
 * Runs one log upload as a chain of three asynchronous tasks linked by local broadcasts.
 * UploadRequestTask obtains upload details, AmazonS3UploadTask sends the logs, and
 * UploadCompleteTask reports where they were stored. Each receiver rebroadcasts its step's error
 * code as a *_COMPLETED notification and starts the next task only when that code is 0; otherwise
 * it stops the service. The state field keeps a second start command from beginning another upload
 * while one runs, and a partial wake lock is held from onCreate until onDestroy.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.persistence.DBOpenHelper;
import com.renmelia.driver.persistence.responses.UploadRequestResponse;
import com.renmelia.driver.services.aux_tasks.AmazonS3UploadTask;
import com.renmelia.driver.services.blocking_tasks.UploadCompleteTask;
import com.renmelia.driver.services.blocking_tasks.UploadRequestTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

/**
 * This service is responsible for uploading the logs of the application into Amazon S3
 * 
 */
public class SendLogsService extends Service {

    private String TAG = getClass().getSimpleName();

    /**
     * Moves forward one step per successful broadcast. Nothing in this class sets it back to IDLE,
     * so an upload ends through stopSelf rather than by returning to IDLE.
     */
    private enum ServiceState {
        IDLE,
        UPLOAD_REQUEST,
        UPLOADING,
        UPLOAD_COMPLETE
    }

    private ServiceState state = ServiceState.IDLE;
    private PowerManager.WakeLock wakeLock;
    private HailoDriverApplication app;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by the first receiver and read by the later two. Its credentials, bucket and folder feed
     * the S3 upload, and its id feeds the completion call.
     */
    private UploadRequestResponse uploadRequestResponse;
    /**
     * Per-upload values copied from the start intent. A null intent, as on a sticky restart, gives
     * a null message and false.
     */
    private String message;
    private boolean sendExportedLogs;

    /**
     * Builds the start intent for sending the exported log file with a fixed message. Its extras
     * use the keys that onStartCommand reads.
     */
    public static Intent getSendExportedLogs(Context context) {
        Intent exportLogsService = new Intent(context, SendLogsService.class);
        exportLogsService.putExtra("extra_message", "Hailo requested logs");
        exportLogsService.putExtra("extra_send_exported", true);
        return exportLogsService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating service");
        app = (HailoDriverApplication) getApplicationContext();

        broadcastManager = app.getLocalBroadcastManager();
        // Receivers are registered before any task can broadcast, and each one is unregistered in
        // onDestroy.
        broadcastManager.registerReceiver(uploadRequestReceiver, new IntentFilter(
                BroadcastActions.UPLOAD_REQUEST));
        broadcastManager.registerReceiver(uploadToS3Receiver, new IntentFilter(
                BroadcastActions.UPLOAD_TO_S3));
        broadcastManager.registerReceiver(uploadCompleteReceiver, new IntentFilter(
                BroadcastActions.UPLOAD_COMPLETE));

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired once per service instance and released in onDestroy, so the CPU stays awake for
        // the whole chain.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Send logs wake lock");
        wakeLock.acquire();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Destroying service");
        broadcastManager.unregisterReceiver(uploadRequestReceiver);
        broadcastManager.unregisterReceiver(uploadToS3Receiver);
        broadcastManager.unregisterReceiver(uploadCompleteReceiver);
        wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests made while an upload is in progress are dropped. With no API token, the service
        // stops without uploading.
        if (state != ServiceState.IDLE) {
            Log.w(TAG, "Trying to send logs while in state " + state + " ignoring request");
        } else if (TextUtils.isEmpty(app.getPreferences().getApiToken())) {
            Log.w(TAG, "Not logged in, stopping the service");
            stopSelf();
        } else {
            Log.i(TAG, "Preparing to upload logs");
            state = ServiceState.UPLOAD_REQUEST;
            message = (intent != null) ? intent.getStringExtra("extra_message") : null;
            sendExportedLogs = intent != null && intent.getBooleanExtra("extra_send_exported", false);
            // The last location is optional: latitude, longitude and accuracy are each sent as
            // strings, or all three as null when no location is known.
            Location lastLocation = app.getHailoLocationClient().getLastLocation();
            new UploadRequestTask(app,
                    BroadcastActions.UPLOAD_REQUEST, (lastLocation != null) ? String
                            .valueOf(lastLocation.getLatitude()) : null,
                    (lastLocation != null) ? String.valueOf(lastLocation.getLongitude()) : null,
                    (lastLocation != null) ? String.valueOf(lastLocation.getAccuracy()) : null,
                    "S3", "logs"
            ).execute();
        }
        return START_STICKY;
    }

    private BroadcastReceiver uploadRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error extra reads as -1 and counts as failure; only 0 advances the chain.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            sendNotification(BroadcastActions.UPLOAD_REQUEST_COMPLETED, errorCode);
            if (errorCode == 0) {
                state = ServiceState.UPLOADING;
                uploadRequestResponse = intent
                        .getParcelableExtra("broadcast_object_key");
                // Logs are read on a new thread rather than inside onReceive, which
                // LocalBroadcastManager calls on the main thread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String logs;
                        // Exported mode reads the log file. Otherwise current logs are collected,
                        // with the feedback header and an on-demand marker passed along.
                        if (SendLogsService.this.sendExportedLogs) {
                            logs = Log.readLogsFromFile();
                        } else {
                            String feedbackHeaders = MiscUtils.getFeedbackHeader(app, false);
                            feedbackHeaders += "\n\n\n\nOn demand logs\n\n\n\n";
                            logs = com.renmelia.utils.Log.getLogs(2048000, feedbackHeaders);
                        }

                        // A null result stops the service from this worker thread, with no
                        // broadcast beyond the UPLOAD_REQUEST_COMPLETED already sent.
                        if (logs == null) {
                            Log.e(TAG, "Unable to export the logs, sendExported "
                                    + sendExportedLogs);
                            stopSelf();
                            return;
                        }

                        // The database file name is passed along with the log text and the upload
                        // details from the first step.
                        new AmazonS3UploadTask(app,
                                BroadcastActions.UPLOAD_TO_S3,
                                uploadRequestResponse.getAccessKeyId(),
                                uploadRequestResponse.getSecretAccessKey(),
                                uploadRequestResponse.getSessionToken(),
                                uploadRequestResponse.getBucket(),
                                uploadRequestResponse.getBucketFolder(), logs,
                                DBOpenHelper.getDatabaseFileName(app)).execute();
                    }
                }).start();

            } else {
                stopSelf();
            }
        }
    };

    private BroadcastReceiver uploadToS3Receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            sendNotification(BroadcastActions.UPLOAD_TO_S3_COMPLETED, errorCode);
            if (errorCode == 0) {
                state = ServiceState.UPLOAD_COMPLETE;
                // The S3 locations returned by the upload task are reported together with the
                // upload request id and the message from the start intent.
                String[] s3Locations = intent.getStringArrayExtra("broadcast_object_key");
                Location lastLocation = app.getHailoLocationClient().getLastLocation();
                new UploadCompleteTask(app, BroadcastActions.UPLOAD_COMPLETE,
                        (lastLocation != null) ? String.valueOf(lastLocation.getLatitude()) : null,
                        (lastLocation != null) ? String.valueOf(lastLocation.getLongitude())
                                : null,
                        (lastLocation != null) ? String.valueOf(lastLocation.getAccuracy())
                                : null, s3Locations, uploadRequestResponse.getId(), message)
                        .execute();
            } else {
                stopSelf();
            }
        }
    };

    private BroadcastReceiver uploadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            if (errorCode == 0) {
                // Success clears the preference flag for sending exported logs; after a failure
                // the flag keeps its value.
                app.getPreferences().setSendExportedLogs(false);
            }
            sendNotification(BroadcastActions.UPLOAD_COMPLETE_COMPLETED, errorCode);
            // The chain ends here whatever the outcome.
            stopSelf();
        }
    };

    /**
     * Broadcasts the action with errorCode under broadcast_error_key, the same key these receivers
     * read from task results.
     */
    public void sendNotification(String action, int errorCode) {
        Intent notifyIntent = new Intent(action);
        notifyIntent.putExtra("broadcast_error_key", errorCode);
        broadcastManager.sendBroadcast(notifyIntent);
    }
}
