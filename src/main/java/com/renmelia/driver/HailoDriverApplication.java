/*
 * Process-wide setup and shared state for the driver app. onCreate runs once per process in a
 * fixed order: crash reporting, preferences and cache, city configuration, logging, the task
 * dispatcher, database helpers sharing one open helper, location, notifications and analytics,
 * then a default crash handler and GCM registration off the main thread. The getters then hand
 * these single instances to the rest of the app. startServices and stopServices bind and start, or
 * unbind and stop, the background services, and hold power locks and an automatic off-shift alarm
 * between those two calls.
 */
package com.renmelia.driver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.appboy.Appboy;
import com.appboy.IAppboy;
import com.appboy.IAppboyNavigator;
import com.appboy.ui.AppboyNavigator;
import com.appboy.ui.actions.ActivityAction;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.activities.news.NewsFeedActivity;
import com.renmelia.driver.analytics.AppboyUtils;
import com.renmelia.driver.audio.HailoAudioManager;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.notifications.HailoNotificationManager;
import com.renmelia.driver.persistence.DBOpenHelper;
import com.renmelia.driver.persistence.DriverPointsDBHelper;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.ExperimentPreferences;
import com.renmelia.driver.persistence.JobsDBHelper;
import com.renmelia.driver.persistence.LocationsDBHelper;
import com.renmelia.driver.persistence.PreBookedJobsDBHelper;
import com.renmelia.driver.persistence.TasksDBHelper;
import com.renmelia.driver.power.HailoPowerManager;
import com.renmelia.driver.receivers.GoOffShiftReceiver;
import com.renmelia.driver.services.JobsPollingService;
import com.renmelia.driver.services.JobsRemainderSchedulerService;
import com.renmelia.driver.services.MessageReceiverService;
import com.renmelia.driver.services.PendingOffersService;
import com.renmelia.driver.services.PointsRecordingService;
import com.renmelia.driver.services.PointsSendingService;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.GetAcceptedPreBookJobsTask;
import com.renmelia.driver.services.nonblocking_tasks.SendCrashReportTask;
import com.renmelia.driver.services.queuing_dispatcher.QueuingDispatcher;
import com.renmelia.driver.utils.BearingSensor;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.utils.GeocodingUtils;
import com.renmelia.utils.Log;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class HailoDriverApplication extends Application {

    private static final String TAG = HailoDriverApplication.class.getSimpleName();

    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String MIXPANEL_PROJECT_TOKEN = "YOUR_MIXPANEL_PROJECT_TOKEN";

    /**
     * Pause of 35 seconds that restartServices waits between stopping the services and starting
     * them again.
     */
    private static final long MILLISEC_TO_SEND_GO_OFFSHIFT = TimeUnit.SECONDS.toMillis(35);

    /**
     * Local broadcast manager obtained in onCreate; invalidateSession uses it to announce the lost
     * API token inside the app.
     */
    protected LocalBroadcastManager localBroadcastManager;

    private QueuingDispatcher queuingDispatcher;
    private TasksDBHelper taskDbHelper;
    private JobsDBHelper jobsDbHelper;
    private DriverPointsDBHelper driverPointsDBHelper;
    private LocationsDBHelper locationsDBHelper;
    private PreBookedJobsDBHelper preBookedJobsDBHelper;
    private DriverPreferences prefs;
    private Cache cache;
    private HailoNotificationManager notificationManager;
    private HailoLocationClient hailoLocationClient;
    private HailoAudioManager audioManager;
    private GeocodingUtils geocodingUtils;
    private AlarmManager alarmManager;
    private ExperimentPreferences experimentPrefs;


    // internal services

    private MessageReceiverService messageReceiverService;
    /**
     * Local binder references: each is set by its ServiceConnection once bound and reset to null
     * on disconnect or in stopServices, and startServices binds a service only while its field is
     * null.
     */
    private PointsSendingService pointsSendingService;
    private PointsRecordingService pointsRecordingService;
    private TransactionManagerService transactionManagerService;

    // mixpanel api
    private MixpanelAPI mixpanel;

    /**
     * Appboy client; stays null if Appboy.getInstance throws in initialiseAppboy.
     */
    private IAppboy appboy;

    @Override
    public void onCreate() {
        super.onCreate();

        // A Crashlytics start-up failure is only logged, so the app still launches without crash
        // reporting.
        try {
            Fabric.with(this, new Crashlytics());
        } catch (Exception e) {
            Log.w(TAG, "Crashlytics failed to start");
        }

        // Sets the http.maxConnections system property before any HTTP work this method starts, so
        // the platform's connection pooling reads the limit of 10.
        System.setProperty("http.maxConnections", "10");

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Log.setShowLogsInSystemConsole(false);

        prefs = new DriverPreferences(this);
        experimentPrefs = new ExperimentPreferences(this);
        cache = new Cache(this);

        // The City is registered with I18nManager before it is populated, so I18nManager.getCity()
        // returns this object even when no configuration or a bad one is stored; startServices and
        // registerCrashlyticsTags check hasCityConfig() before reading it.
        City city = new City(this);
        I18nManager.setCity(city);
        String cityConfigStr = prefs.getCityConfiguration();
        try {
            // A null or empty stored string skips parsing; the stored hash is passed along with
            // the JSON.
            if (cityConfigStr != null && cityConfigStr.length() > 0) {
                city.populate(cityConfigStr, prefs.getCityConfigurationHash());
            } else {
                Log.w(TAG, "No city configuration");
            }
        } catch (JSONException err) {
            Log.e(TAG, "Invalid city config " + cityConfigStr, err);
            // Invalid JSON is wiped from preferences, so the next launch takes the
            // no-configuration branch instead of failing to parse again.
            prefs.setCityConfiguration("");
        }

        Log.setContext(this);
        Log.setPreferences(prefs);
        // The dispatcher is started once here and shared through getQueuingDispatcher.
        queuingDispatcher = new QueuingDispatcher();
        queuingDispatcher.start();

        // One DBOpenHelper backs all five table helpers, so they share the same database.
        DBOpenHelper dbOpenHelper = new DBOpenHelper(this);
        taskDbHelper = new TasksDBHelper(dbOpenHelper);
        jobsDbHelper = new JobsDBHelper(this, dbOpenHelper);
        driverPointsDBHelper = new DriverPointsDBHelper(dbOpenHelper);
        preBookedJobsDBHelper = new PreBookedJobsDBHelper(dbOpenHelper);
        locationsDBHelper = new LocationsDBHelper(dbOpenHelper);
        // Created before any service start; startServices acquires its locks and stopServices
        // releases them.
        powerManager = new HailoPowerManager(this);
        notificationManager = new HailoNotificationManager(this);
        hailoLocationClient = HailoLocationClient.getInstance(this);
        // Clears any fake location provider on the shared client at each process start.
        updateFakeLocationProvider();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        geocodingUtils = new GeocodingUtils(prefs);
        try {
            // Mixpanel failures are swallowed and leave mixpanel null, so callers of getMixpanel
            // may receive null.
            mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_PROJECT_TOKEN);
        } catch (Exception e) {/*swallow*/}
        // Runs after cache is built, because it reads the driver ID from it.
        initialiseAppboy();

        // register crashlytics hailo tags
        registerCrashlyticsTags();

        // A crash is stored as a task before the process ends; the task queue sends it on a later
        // run. The insert is awaited here, on the crashing thread.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                SendCrashReportTask task = new SendCrashReportTask(HailoDriverApplication.this, getDriverId(),
                        Build.MODEL, Log.getStackTraceString(ex), true);
                try {
                    // get() blocks on the insert's future; any failure is logged and the previous
                    // handler still runs.
                    taskDbHelper.insert(task.getClass().getName(), task.getPriority(), task.getTaskParams(), false).get();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to store the crash report", e);
                }
                // Handing on to the previous default handler keeps the normal crash behaviour,
                // such as ending the process, after the report has been stored.
                previousHandler.uncaughtException(thread, ex);
            }
        });

        // GCM registration blocks on network I/O, so it runs on its own thread rather than on the
        // main thread that calls onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(HailoDriverApplication.this);
                    if (gcm != null) {
                        gcm.register(GCM_SENDER_ID);
                    }
                    Log.i(TAG, "Registered to gcm");
                } catch (Exception e) {
                    Log.e(TAG, "Unable to register for gcm", e);
                }
            }
        }).start();
    }

    public void updateFakeLocationProvider() {
        // Always passes null, so any fake provider is cleared; onCreate calls this once the
        // location client exists.
        hailoLocationClient.setFakeLocationProvider(null);
    }

    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    public IAppboy getAppboy() {
        return appboy;
    }

    public DriverPreferences getPreferences() {
        return prefs;
    }

    public ExperimentPreferences getExperimentPreferences() {
        return experimentPrefs;
    }

    public Cache getCache() {
        return cache;
    }

    public TasksDBHelper getTaskDbHelper() {
        return taskDbHelper;
    }

    public JobsDBHelper getJobsDbHelper() {
        return jobsDbHelper;
    }

    public PreBookedJobsDBHelper getPreBookedJobsDBHelper() {
        return preBookedJobsDBHelper;
    }

    public DriverPointsDBHelper getDriverPointsDBHelper() {
        return driverPointsDBHelper;
    }

    public LocationsDBHelper getLocationsDBHelper() {
        return locationsDBHelper;
    }

    /**
     * Created on the first request and reused for the rest of the process's life.
     */
    public HailoAudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = new HailoAudioManager(this);
        }
        return audioManager;
    }

    public QueuingDispatcher getQueuingDispatcher() {
        return queuingDispatcher;
    }

    public HailoNotificationManager getNotificationManager() {
        return notificationManager;
    }

    public GeocodingUtils getGocodingUtils() {
        return geocodingUtils;
    }

    public BearingSensor getBearingSensor() {
        // Builds a new BearingSensor on every call, over the shared location client and the system
        // sensor service.
        return new BearingSensor(getHailoLocationClient(), (SensorManager) getSystemService(SENSOR_SERVICE));
    }

    /**
     * The field each connection sets or clears is read by startServices to skip rebinding and by
     * stopServices to decide what to unbind.
     */
    private ServiceConnection messagingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service connected: " + this.getClass().getSimpleName());
            messageReceiverService = ((MessageReceiverService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected: " + this.getClass().getSimpleName());
            messageReceiverService = null;
        }
    };

    private ServiceConnection transactionServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service connected: " + this.getClass().getSimpleName());
            transactionManagerService = ((TransactionManagerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected: " + this.getClass().getSimpleName());
            transactionManagerService = null;
        }
    };

    private ServiceConnection pointSendingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service connected: " + this.getClass().getSimpleName());
            pointsSendingService = ((PointsSendingService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected: " + this.getClass().getSimpleName());
            pointsSendingService = null;
        }
    };

    private ServiceConnection pointRecordingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "service connected: " + this.getClass().getSimpleName());
            pointsRecordingService = ((PointsRecordingService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "service disconnected: " + this.getClass().getSimpleName());
            pointsRecordingService = null;
        }
    };

    /**
     * Always binds and starts TransactionManagerService; the other services start only when a
     * driver is cached with a shift ID other than "0" and an API token is stored. Binding with
     * BIND_AUTO_CREATE gives this class a direct reference, while startService keeps each service
     * running apart from that binding. extendPowerTimer decides whether the automatic off-shift
     * alarm is armed again.
     */
    public void startServices(boolean extendPowerTimer) {
        if (transactionManagerService == null) {
            bindService(new Intent(getApplicationContext(), TransactionManagerService.class),
                    transactionServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent(getApplicationContext(), TransactionManagerService.class));

        Driver driver = getCache().getDriver();
        // Returning here leaves power locks, the off-shift alarm and the remaining services
        // untouched.
        if (driver == null || "0".equals(driver.getShiftId()) || getPreferences().getApiToken() == null) {
            return;
        }

        Log.d(TAG, "Starting service");
        powerManager.acquireLocks();
        // The delay stays 0 without a city configuration, and no alarm is set; e.g.
        // getAutoOffShiftMinutes() of 120 gives 7,200,000 ms from now.
        long autoOffShiftDelay = 0;
        if (I18nManager.getCity().hasCityConfig()) {
            autoOffShiftDelay = TimeUnit.MINUTES.toMillis(I18nManager.getCity().getAutoOffShiftMinutes());
        }
        if (extendPowerTimer && autoOffShiftDelay > 0) {
            long timeOffShift = System.currentTimeMillis() + autoOffShiftDelay;
            // Fires GoOffShiftReceiver at that wall-clock time and wakes the device; setting an
            // alarm again with an equal PendingIntent replaces the earlier one, so each call moves
            // the deadline forward.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeOffShift, getOffShiftPendingIntent());
        }
        notificationManager.bindToService();
        if (messageReceiverService == null) {
            bindService(new Intent(getApplicationContext(), MessageReceiverService.class),
                    messagingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent(getApplicationContext(), MessageReceiverService.class));

        if (pointsRecordingService == null) {
            bindService(new Intent(getApplicationContext(), PointsRecordingService.class),
                    pointRecordingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent(getApplicationContext(), PointsRecordingService.class));

        if (pointsSendingService == null) {
            bindService(new Intent(getApplicationContext(), PointsSendingService.class),
                    pointSendingServiceConnection, Context.BIND_AUTO_CREATE);
        }
        startService(new Intent(getApplicationContext(), PointsSendingService.class));

        // start the pending offers service
        startService(new Intent(this, PendingOffersService.class));
    }

    /**
     * Request code 0 and the same explicit intent each time, so the cancel in stopServices matches
     * the alarm set in startServices; FLAG_UPDATE_CURRENT reuses the existing PendingIntent.
     */
    private PendingIntent getOffShiftPendingIntent() {
        Intent intent = new Intent(this, GoOffShiftReceiver.class);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Stops everything with force, then restarts after 35 seconds on the main thread. Because
     * stopServices cancels the off-shift alarm and the restart passes false, no off-shift alarm is
     * armed after a restart until startServices(true) runs again.
     */
    public void restartServices() {
        Log.i(TAG, "restarting services");
        stopServices(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                startServices(false);
            }
        }, MILLISEC_TO_SEND_GO_OFFSHIFT);
    }

    /**
     * Declared here but assigned in onCreate; startServices and stopServices depend on it being
     * set.
     */
    private HailoPowerManager powerManager;

    /**
     * Installs a navigator that opens NewsFeedActivity for news-feed actions and hands URIs to the
     * library's default navigator, then syncs the Appboy user ID when a non-empty cached driver ID
     * differs from it. Any exception is logged, and appboy keeps whatever was assigned before it.
     */
    private void initialiseAppboy() {
        try {
            appboy = Appboy.getInstance(this);
            appboy.setAppboyNavigator(new IAppboyNavigator() {
                @Override
                public void gotoNewsFeed(Context context, Bundle extras) {
                    Intent intent = new Intent(context, NewsFeedActivity.class);
                    ActivityAction activityAction = new ActivityAction(intent);
                    activityAction.execute(context);
                }

                @Override
                public void gotoURI(Context context, Uri uri, Bundle extras) {
                    new AppboyNavigator().gotoURI(context, uri, extras);
                }
            });
            String currentDriverId = getDriverId();
            if (currentDriverId != null &&
                    currentDriverId.length() > 0 &&
                    !currentDriverId.equals(appboy.getCurrentUser().getUserId())) {
                AppboyUtils.updateUserId(this);
            }
        } catch (Exception err) {
            Log.e(TAG, "Appboy init failed", err);
        }
    }

    /**
     * Attaches process-wide keys to crash reports; values fall back to fixed strings ("null",
     * "unknown", "none") when the city configuration, driver or job is missing, and any exception
     * is ignored.
     */
    public void registerCrashlyticsTags() {
        try {
            CrashlyticsCore core = Crashlytics.getInstance().core;
            if (core != null) {
                core.setString("hailo_version", MiscUtils.getVersion(this));
                core.setString("hailo_locale", I18nManager.getCity() != null && I18nManager.getCity().hasCityConfig() ? I18nManager.getCity().getCityName() : "null");
                core.setString("hailo_device", MiscUtils.getDeviceType());
                core.setString("hailo_os", Integer.toString(Build.VERSION.SDK_INT));
                core.setString("hailo_device_id", prefs.getDeviceId());
                Driver driver = cache != null ? cache.getDriver() : null;
                core.setString("hailo_driver", driver == null ? "unknown" : driver.getDriverId() + " " + driver.getName());
                HailoJob job;
                // The assignment inside the condition reads the current job once, and only after
                // driver has been checked for null.
                core.setString("hailo_current_job", driver != null && (job = driver.getCurrentJob()) != null ? job.getJobId() : "none");
            }
        } catch (Exception ignored) {
        }
    }

    private String getDriverId() {
        // Returns null when no driver is cached.
        return cache.getDriver() != null ? cache.getDriver().getDriverId() : null;
    }

    /**
     * For each bound service, it unbinds first, then calls the service's stop method and clears
     * the reference, so a later startServices binds afresh. Only the points sender receives
     * forceStop. The off-shift alarm is cancelled and the power locks released even when no
     * service was bound.
     */
    public void stopServices(boolean forceStop) {
        Log.i(TAG, "stopServices");
        notificationManager.unbindFromService();
        if (messageReceiverService != null) {
            Log.d(TAG, "stopping service:" + messageReceiverService);
            unbindService(messagingServiceConnection);
            messageReceiverService.stop();
            messageReceiverService = null;
        }
        if (transactionManagerService != null) {
            Log.d(TAG, "stopping service:" + transactionManagerService);
            unbindService(transactionServiceConnection);
            transactionManagerService.stop();
            transactionManagerService = null;
        }
        if (pointsRecordingService != null) {
            Log.d(TAG, "stopping service:" + pointsRecordingService);
            unbindService(pointRecordingServiceConnection);
            pointsRecordingService.stop();
            pointsRecordingService = null;
        }
        if (pointsSendingService != null) {
            Log.d(TAG, "stopping service:" + pointsSendingService);
            unbindService(pointSendingServiceConnection);
            pointsSendingService.stop(forceStop);
            pointsSendingService = null;
        }

        // stop the pending offers service
        stopService(new Intent(this, PendingOffersService.class));

        alarmManager.cancel(getOffShiftPendingIntent());
        powerManager.releaseLocks();
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }


    public HailoLocationClient getHailoLocationClient() {
        return hailoLocationClient;
    }

    /**
     * The token is cleared before stopping, so a later startServices returns right after starting
     * TransactionManagerService; the broadcast then tells local receivers the session has ended.
     */
    public void invalidateSession() {
        Log.i(TAG, "logging out the user");
        prefs.setApiToken(null);
        stopServices(false);
        localBroadcastManager.sendBroadcast(new Intent(BroadcastActions.INVALID_API_TOKEN));
    }

    public boolean openAppboySession(BaseActivity activity) {
        // Delegates session tracking for the given activity to Appboy and returns its result.
        return appboy.openSession(activity);
    }

    public void updateUserId() {
        AppboyUtils.updateUserId(this);
    }

    /**
     * Starts the service that schedules job reminders.
     */
    public void scheduleNextJobReminder() {
        startService(new Intent(this, JobsRemainderSchedulerService.class));
    }

    /**
     * Schedule a non-blocking task to update prebooks that we think we have
     * accepted.
     */
    public void syncPreBookedAcceptedJobs() {
        City city = I18nManager.getCity();
        // call only if system does support prebooks
        if (city.isPrebookEnabled()) {
            TransactionManagerService.scheduleNonBlockingTask(
                    new GetAcceptedPreBookJobsTask(this, city.getCityNameShort()), this, true);
        }
    }

    /**
     * Starts JobsPollingService now and then about every getPrebookPollIntervalMs() milliseconds;
     * ELAPSED_REALTIME does not wake a sleeping device, and inexact repeating lets the system
     * batch the triggers.
     */
    public void startPrebooksPolling() {
        Log.d(TAG, "start polling available jobs");
        City city = I18nManager.getCity();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // service will start immediately
        Intent i = new Intent(this, JobsPollingService.class);
        // Request code 0 and flags 0 give a PendingIntent equal to the one stopPrebooksPolling
        // builds, which lets its cancel remove this alarm; calling this method again replaces the
        // schedule rather than adding a second one.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                city.getPrebookPollIntervalMs(), pi);
    }

    public void stopPrebooksPolling() {
        Log.d(TAG, "stop polling available jobs");
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, JobsPollingService.class);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        am.cancel(pi);
    }

    /**
     * Adds nothing beyond the platform's own base-context attachment.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
