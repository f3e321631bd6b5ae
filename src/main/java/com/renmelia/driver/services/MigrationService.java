/*
 * Handles control intents sent to this service, one at a time: some actions act at once, and sync
 * actions may log the driver in again. onStartCommand does nothing while the driver is on a job.
 * Otherwise it holds a partial wake lock for the life of the service and queues intents while a
 * login is in flight. A sync with a changed token, or with no driver on shift, starts a LoginTask.
 * Its result comes back to loginReceiver on a local broadcast, and that receiver applies the login
 * and then drains the queue. onDestroy unregisters the receiver, releases the wake lock and sends
 * the update broadcast.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.services.aux_tasks.GetTimeTask;
import com.renmelia.driver.services.blocking_tasks.LoginTask;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.utils.Log;
import com.renmelia.utils.MyTaxiUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class MigrationService extends Service {

    /**
     * Random action made once per class load, so the receiver's filter matches only the result of
     * the LoginTask started here.
     */
    private static final String LOGIN_BROADCAST_ACTION = UUID.randomUUID().toString();

    private final String TAG = this.getClass().getSimpleName();

    /**
     * True while loginReceiver is registered, which keeps registration and unregistration from
     * running twice.
     */
    private boolean unregisterReceivers;

    /**
     * Set when a LoginTask starts and cleared in loginReceiver; while it is true, new intents wait
     * in pendingIntents.
     */
    private boolean processingIntent;
    /**
     * First-in, first-out queue; the head is always taken with index 0.
     */
    private List<Intent> pendingIntents = new LinkedList<Intent>();
    private PowerManager.WakeLock wakeLock;
    private String token;
    private String registrationPlate;
    /**
     * Read from the intent extra, defaulting to false, and later used to switch jobs on or off.
     */
    private boolean driverFree;
    private HailoDriverApplication app;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received intent " + MyTaxiUtils.getIntentAsString(intent));
        app = (HailoDriverApplication) getApplication();

        Driver driver = app.getCache().getDriver();
        // On a job, the service stops and returns START_NOT_STICKY, so the system does not restart
        // it for this intent.
        if (driver != null && driver.isOnJob()) {
            Log.i(TAG, "on job, ignoring sync");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Created and acquired at most once per service instance and released only in onDestroy,
        // so the CPU stays awake across queued intents.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MigrationServiceWakeLock");
            wakeLock.acquire();
        }

        if (processingIntent) {
            Log.i(TAG, "Already processing an intent, adding to pending ones");
            pendingIntents.add(intent);
        } else {
            // A false result means no sync started and stopSelf was already called, so the system
            // should not restart the service.
            if (!processIntent(intent)) {
                return START_NOT_STICKY;
            }
        }

        return START_STICKY;
    }

    /**
     * Returns true only when a sync was started. Example: a CHECK intent is handled as a simple
     * action, so sync stays false; with a queued intent it recurses on the head, otherwise it
     * stops and returns false.
     */
    private boolean processIntent(Intent intent) {
        boolean sync = false;
        // A null intent counts as handled here, so it only reaches the queue-or-stop branch.
        if (!executeSimpleActions(intent)) {
            if (mustSyncState(intent)) {
                sync = true;
                handleCheckResponseAndSync(intent);
                sendMytaxiBroadcast();
            }
        }
        if (!sync) {
            if (!pendingIntents.isEmpty()) {
                sendMytaxiBroadcast();
                // Each queued intent that starts no sync adds one level of recursion before the
                // queue empties or a login starts.
                return processIntent(pendingIntents.remove(0));
            }
            stopSelf();
            sendMytaxiBroadcast();
            return false;
        }
        return true;
    }

    private void sendMytaxiBroadcast() {
        app.getLocalBroadcastManager().sendBroadcast(new Intent(BroadcastActions.MYTAXI_UPDATE));
    }

    public void handleCheckResponseAndSync(Intent intent) {
        token = intent.getStringExtra("taxi.android.driver.extra.TOKEN");
        registrationPlate = intent.getStringExtra("taxi.android.driver.extra.CAR");
        driverFree = intent.getBooleanExtra("taxi.android.driver.extra.FREE", false);

        // A missing or empty token takes the driver off shift, both hard and soft, and ends the
        // service.
        if (TextUtils.isEmpty(token)) {
            Driver driver = app.getCache().getDriver();
            if (driver != null) {
                DriverUtils.goOffShiftHard(app, driver);
                DriverUtils.goOffShiftSoft(app, driver, true);
            }
            stopSelf();
        } else {
            // The decrypted token may be null; the comparison below handles null on either side.
            token = MyTaxiUtils.decryptToken(token);
            registerReceivers();
            DriverPreferences prefs = app.getPreferences();
            String existingToken = prefs.getApiToken();

            Driver driver = app.getCache().getDriver();

            // Log in again unless the same token is already in use and the driver is on shift
            if ((token == null && existingToken != null) ||
                    (token != null && !token.equals(existingToken)) ||
                    driver == null ||
                    !driver.isOnShift()) {
                // The result arrives on LOGIN_BROADCAST_ACTION at loginReceiver, registered just
                // above; processingIntent makes later intents wait until then.
                new LoginTask(app,
                        true,
                        LOGIN_BROADCAST_ACTION,
                        null,
                        null,
                        null,
                        prefs.getDeviceId(),
                        null,
                        null,
                        null,
                        token,
                        true).execute();
                processingIntent = true;
            } else {
                // Same token and already on shift: no login, only the availability from the intent
                // is applied.
                updateDriverAvailability();
                stopSelf();
            }
        }
    }

    /**
     * Only these two actions start a sync; any other action that is not a simple one is dropped.
     */
    private boolean mustSyncState(Intent intent) {
        return "com.renmelia.driver.action.SYNC".equals(intent.getAction()) ||
                "com.renmelia.driver.action.CHECK_RESPONSE".equals(intent.getAction());
    }

    /**
     * Returns true for a null intent or for CHECK, FOREGROUND_APP and LOGOUT; it returns false for
     * every other action, including both sync actions.
     */
    private boolean executeSimpleActions(Intent intent) {
        if (intent == null) {
            return true;
        }
        String action = intent.getAction();
        boolean result = true;
        HailoDriverApplication app = (HailoDriverApplication) getApplicationContext();
        if ("com.renmelia.driver.action.CHECK".equals(action)) {
            com.renmelia.driver.utils.MyTaxiUtils.sendCheckResponse(app);
        } else if ("com.renmelia.driver.action.FOREGROUND_APP".equals(action)) {
            startHomeActivity();
        } else if ("com.renmelia.driver.action.LOGOUT".equals(action)) {
            Driver driver = app.getCache().getDriver();
            if (driver != null) {
                DriverUtils.goOffShiftHard(app, driver);
                DriverUtils.goOffShiftSoft(app, driver, true);
            }
        } else {
            result = false;
        }
        return result;
    }

    private void updateDriverAvailability() {
        if (driverFree) {
            JobUtils.onHailoJobsOn(app, false);
        } else {
            JobUtils.onHailoJobsOff(app, "MyTaxi", false);
        }
    }

    /**
     * Opens the home screen only when an API token is stored; NEW_TASK is needed to start an
     * activity from a service context.
     */
    private void startHomeActivity() {
        if (!TextUtils.isEmpty(app.getPreferences().getApiToken())) {
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();

        if (wakeLock != null) {
            wakeLock.release();
        }

        sendMytaxiBroadcast();

        super.onDestroy();
    }

    private void registerReceivers() {
        if (!unregisterReceivers) {
            app.getLocalBroadcastManager().registerReceiver(loginReceiver,
                    new IntentFilter(LOGIN_BROADCAST_ACTION));
            unregisterReceivers = true;
        }
    }

    private void unregisterReceivers() {
        if (unregisterReceivers) {
            unregisterReceivers = false;
            app.getLocalBroadcastManager().unregisterReceiver(loginReceiver);
        }
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received login broadcast");

            // Unregistered first, so each registration handles one login result.
            unregisterReceivers();

            // A missing extra reads as -1 and is treated as a failure; only 0 counts as success.
            int error = intent.getIntExtra("broadcast_error_key", -1);

            if (error == 0) {
                // Login data is applied first, then shift state and availability, and then a time
                // fetch starts.
                DriverUtils.processLoginSuccessful(app, intent);
                DriverUtils.processOnShiftSuccessful(app);
                updateDriverAvailability();
                new GetTimeTask(app, null).execute();
            } else {
                Log.e(TAG, "Failed to login  " + error);
            }

            // Cleared before draining, so the next queued sync can start another login.
            processingIntent = false;

            if (!pendingIntents.isEmpty()) {
                Log.i(TAG, "Found pending intent, starting to process it");
                Intent buffIntent = pendingIntents.get(0);
                pendingIntents.remove(0);
                processIntent(buffIntent);
            } else {
                stopSelf();
            }
        }
    };
}
