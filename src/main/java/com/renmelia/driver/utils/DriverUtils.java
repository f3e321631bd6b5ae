package com.renmelia.driver.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.responses.LoginResponse;
import com.renmelia.driver.services.SendLogsService;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.GoOffShiftNonBlockingTask;
import com.renmelia.driver.services.nonblocking_tasks.LogoutTask;
import com.renmelia.utils.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Utility functions for general driver operations
 *
 */
public class DriverUtils {

    /**
     * Preconditions shared by these helpers: a shift id of "0" means "not on shift".
     * goOffShiftSoft writes it, and goOffShiftHard and JobUtils check for it.
     */
    private static final String TAG = DriverUtils.class.getSimpleName();

    /**
     * Starts SignInActivity
     */
    public static void sendDriverToLogin(HailoDriverApplication app, Activity activity) {
        // Clears the session and opens sign-in. With a null activity the session is still cleared,
        // but no screen is opened.
        app.getNotificationManager().removeNotification();
        Driver driver = app.getCache().getDriver();
        // The driver and registration state are only logged when the token is null. Otherwise the
        // message just says "not null".
        Log.i(TAG, "Starting SignInActivity token: " + ((app.getPreferences().getApiToken() != null)
                        ? "not null"
                                        : "null driver: " + driver + " reg state: "
                                                        + ((driver != null) ? driver.getRegistrationState()
                                                                        : "nullconfig: " + I18nManager.getCity().hasCityConfig())));
        // Services are stopped before the token and config are wiped.
        app.stopServices(false);
        DriverPreferences preferences = app.getPreferences();
        // With the token gone, shouldLogoutUser returns true until a new login, unless the cache
        // is flagged as needing an update.
        preferences.setApiToken(null);
        preferences.setCityConfiguration("");
        preferences.setCityConfigurationHash("");
        app.getCache().setDriver(null);
        if (activity != null) {
            Intent intent = new Intent(app, SignInActivity.class)
                            .putExtra("extra_disable_back_actionbar", true);
            // The calling activity is finished so it does not stay under SignInActivity.
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /**
     * Check if the user has an outdated config or has logged out
     *
     * @param app
     * @return true if the user has logged out
     */
    public static boolean shouldLogoutUser(HailoDriverApplication app) {
        // Logout is reported only when the cache is up to date and the token is null or empty.
        boolean needsUpdate = app.getCache().needsUpdate();
        // A cache that still needs an update never triggers a logout
        if (needsUpdate) {
            return false;
        }
        String token = app.getPreferences().getApiToken();
        return token == null || token.length() == 0;
    }

    /**
     * Checks whether the driver is banned and sends the user back to the onboarding if the driver
     * shouldn't be on the home screen
     *
     * @param app
     * @param driver
     * @param activity Activity where this method was called from
     */
    public static void checkRegistrationState(HailoDriverApplication app, Driver driver,
                    Activity activity) {
        // A null driver or an empty registration state leaves everything unchanged.
        String registrationState = (driver != null) ? driver.getRegistrationState() : null;
        if (registrationState != null && registrationState.length() > 0) {
            // Driver was banned when logged in and is no longer on a job -> sign in
            if ("banned".equals(driver.getRegistrationState())) {
                // A banned driver still on a job is left alone. The early return also skips the
                // sign-in check below.
                if (driver.getCurrentJob() != null) {
                    return;
                }

                // This only schedules the server-side off-shift task. The local shift id is not
                // reset here.
                goOffShiftHard(app, driver);

                // Log the driver out on the server
                TransactionManagerService.scheduleNonBlockingTask(
                                new LogoutTask(app, driver.getDriverId(), I18nManager.getCity()
                                                .getCityNameShort()), app, true);
            }
            // If the current driver is not able to go on duty, sign them in
            if (!"completed".equals(driver.getRegistrationState())
                            && !"unknown".equals(driver.getRegistrationState())) {
                // Any state other than "completed" or "unknown" goes to sign-in, and "banned" is
                // one of them.
                sendDriverToLogin(app, activity);
            }
        }
    }

    /**
     * Handles successful user login
     * 
     * @param app Application
     * @param intent Intent with the broadcast
     */
    public static void processLoginSuccessful(HailoDriverApplication app, Intent intent) {

        // Analytics
        MixPanelUtils.sendEvent(app, "Existing User Login Success", null);

        Cache cache = app.getCache();
        DriverPreferences prefs = app.getPreferences();

        // Clearing the flag makes shouldLogoutUser look at the token again.
        cache.setNeedsUpdate(false);

        // The response may be absent. Both configs are then set to null rather than left at their
        // old values.
        LoginResponse response = intent.getParcelableExtra("broadcast_object_key");
        // The cache must already hold a driver, because it is dereferenced without a check.
        Driver driver = cache.getDriver();

        // A debug preference replaces the server's priority config with generated data.
        if (prefs.isFakePriorityData()) {
            driver.setPriorityDriversConfig(DebugUtils.Priority.getPriorityDriversConfig(false));
        } else {
            driver.setPriorityDriversConfig(response != null ? response.getPriorityDriversConfig()
                            : null);
        }
        driver.setGoingHomeConfig(response != null ? response.getGoingHomeConfig() : null);
        // Saving persists both configs set above.
        driver.save(app);

    }

    /**
     * Processes when the driver has successfully gone on duty
     */
    public static void processOnShiftSuccessful(HailoDriverApplication app) {
        // Update driver gone on shift date and clear cached driver job stats

        Cache cache = app.getCache();
        Driver driver = cache.getDriver();
        DriverPreferences prefs = app.getPreferences();

        // Analytics:
        MixPanelUtils.sendEvent(app, "Go On Duty Success", null);
        // Called only after the server has accepted the go-on-duty request.
        MixPanelUtils.incrementNumberOfShifts(app);

        driver.setLastGoOnShiftDate(Calendar.getInstance().getTimeInMillis());

        // Driver has successfully gone on shift so start the services
        app.startServices(true);
        // The reason is read before onHailoJobsOn clears it.
        final String autoRejectReason = prefs.getAutoRejectOffersReason();
        // Jobs disabled because of a pending migration are left off
        if (!"reason_in_migration".equals(autoRejectReason)) {
            JobUtils.onHailoJobsOn(app, true);
        }
        // Clear needUpdate flag
        cache.setNeedsUpdate(false);
        // Reset driver job stats
        driver.clearJobStats();
        // Persists the go-on-shift time and the cleared job stats together.
        driver.save(app);

        if (prefs.isSendExportedLogs()) {
            app.startService(SendLogsService.getSendExportedLogs(app));
        }
    }

    /**
     * Goes off shift locally, without notifying the server. Does nothing if app or driver is
     * null.
     * 
     * @param app
     * @param driver
     * @param stopServices Whether the services should be stopped
     */
    public static void goOffShiftSoft(HailoDriverApplication app, Driver driver, boolean stopServices) {
        if (app != null && driver != null) {
            // Local only. The server is not told, which is what goOffShiftHard is for.
            driver.setShiftId("0");
            app.getNotificationManager().removeNotification();
            driver.save(app);

            if (stopServices) {
                app.stopServices(false);
            }
        }
    }

    /**
     * Schedules a go off shift task for the driver's current shift.
     * 
     * @param app
     * @param driver
     */
    public static void goOffShiftHard(HailoDriverApplication app, Driver driver) {
        // The driver must not be null. The end time is sent in seconds, e.g. 1,500,000,000,123 ms
        // becomes 1,500,000,000.
        String shiftId = driver.getShiftId();

        // Do not go off shift if shiftid is 0.
        if (!TextUtils.isEmpty(shiftId) && !"0".equals(shiftId)) {
            TransactionManagerService.scheduleNonBlockingTask(
                            new GoOffShiftNonBlockingTask(app, driver.getShiftId(), TimeUnit.MILLISECONDS
                                            .toSeconds(System.currentTimeMillis()), I18nManager.getCity()
                                            .getCityNameShort()), app);
        }
    }
}
