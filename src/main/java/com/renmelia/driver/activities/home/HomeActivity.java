/*
 * Runs the driver's home screen: a map, a bottom bar, a navigation drawer and one swappable top
 * fragment whose type follows the cached driver state. updateTopFragment picks the top fragment
 * (unverified, job running or no job), and the lockTopFragment flag stops it from replacing the
 * go-on-shift, job-offer and take-payment fragments while they are shown. Fragment listener
 * callbacks and local broadcast receivers (the results of the async tasks started here) feed back
 * into updateTopFragment, the map and the drawer. Job-offer availability is switched with
 * JobUtils.onHailoJobsOn/onHailoJobsOff, based on the saved auto-reject reason. Receivers,
 * location updates and the wake lock are registered and released in matching lifecycle pairs.
 */
package com.renmelia.driver.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.VerificationActivity;
import com.renmelia.driver.activities.job.FastPayActivity;
import com.renmelia.driver.activities.migration.MigrationDriverTerminatedActivity;
import com.renmelia.driver.activities.migration.MigrationInfoActivity;
import com.renmelia.driver.activities.survey.SurveyActivity;
import com.renmelia.driver.analytics.AppboyUtils;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.home.BackPressedInterface;
import com.renmelia.driver.fragments.home.DriverStateNoJobFragment;
import com.renmelia.driver.fragments.home.FragmentSizeInterface;
import com.renmelia.driver.fragments.home.GoOnShiftFragment;
import com.renmelia.driver.fragments.home.HailoMapFragment;
import com.renmelia.driver.fragments.home.HandleBackKeyInterface;
import com.renmelia.driver.fragments.home.HomeBottomFragment;
import com.renmelia.driver.fragments.home.JobOfferFragment;
import com.renmelia.driver.fragments.home.JobRunningFragment;
import com.renmelia.driver.fragments.home.JobTakingPaymentFragment;
import com.renmelia.driver.fragments.home.NavigationDrawerFragment;
import com.renmelia.driver.fragments.home.RefreshUiInterface;
import com.renmelia.driver.fragments.home.UnverifiedDriverFragment;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.survey.Survey;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.persistence.responses.JobInfoResponse;
import com.renmelia.driver.persistence.responses.JobScrubResponse;
import com.renmelia.driver.persistence.responses.ShiftStartResponse;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.blocking_tasks.GetAcceptedPreBookJobsTask;
import com.renmelia.driver.services.blocking_tasks.GetVerificationFlowConfigTask;
import com.renmelia.driver.services.blocking_tasks.JobInfoBlockingLastCallTask;
import com.renmelia.driver.services.nonblocking_tasks.GetDriverProfileTask;
import com.renmelia.driver.ui.dialogs.DialogFragmentJobOptions;
import com.renmelia.driver.ui.dialogs.GenericDialogFragment;
import com.renmelia.driver.ui.dialogs.PreBookConfirmationDialogFragment;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.DriverUtils;
import com.renmelia.driver.utils.GoOnShiftHelper;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.driver.utils.PriorityUtils;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.List;

/**
 * Uses driver, app, prefs, cache, localBroadcastManager and TAG without declaring them, so they
 * come from the superclass chain.
 */
public class HomeActivity extends BaseActivitySecure {

    private HailoMapFragment mapFragment;
    private HomeBottomFragment homeBottomFragment;
    private View fastPayLayout;
    /**
     * While true, updateTopFragment returns at once. showGoOnShiftFragment, showJobOfferFragment
     * and showTakePaymentFragment set it. hideGoOnShift and the payment and job-offer listeners
     * clear it before they call updateTopFragment.
     */
    private boolean lockTopFragment;
    private boolean showProfileOnOpen; // set when the drawer should show the profile once it is opened
    /**
     * Created in onCreate, acquired in onStart and released in onStop, so every acquire has a
     * matching release.
     */
    private PowerManager.WakeLock wakeLock;

    private DrawerLayout navigationDrawer;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * A single instance carries the expected pre-book job id from
     * verifyAndDisplayPreBookingReminder to the ACCEPTED_JOBS broadcast. It is registered only
     * between onStart and onStop.
     */
    private ReminderForConfirmationBroadcastReceiver reminderForConfirmationReceiver = new ReminderForConfirmationBroadcastReceiver();

    /**
     * Takes no action on locations. The same instance is passed to
     * requestLocationUpdatesWithDefaultParams in onStart and to removeUpdates in onStop, so the
     * removal matches the request.
     */
    private HailoLocationListener locationListener = new HailoLocationListener.DummyHailoLocationListener();

    /**
     * Order matters: the layout and fragments must exist before checkIntentForActions and
     * setListeners use them, and job availability is set before the receivers start handling
     * results.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a city configuration or a driver, the driver is sent to login and the method
        // returns before any view or field is initialised.
        if (!I18nManager.getCity().hasCityConfig() || driver == null) {
            DriverUtils.sendDriverToLogin(app, this);
            return;
        }

        if (getIntent().hasExtra("extra_key_show_pre_book_remainder") && driver == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_home);
        FragmentManager fm = getSupportFragmentManager();

        // init section
        fastPayLayout = findViewById(R.id.fastpay_layout);
        // The map and drawer fragments come from the layout. The bottom fragment is created in
        // code so that its listener can be attached.
        mapFragment = (HailoMapFragment) fm.findFragmentById(R.id.home_map);
        navigationDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer.closeDrawer(Gravity.LEFT);

        View navigationDrawerView = findViewById(R.id.navigation_drawer_fragment);

        // resize navigation drawer
        ViewGroup.LayoutParams navDrawerLayoutParams = navigationDrawerView.getLayoutParams();
        // The drawer width becomes 90% of the display width, truncated to an int; for example,
        // 1080 px gives 972 px.
        navDrawerLayoutParams.width = (int) (0.9 * getWindowManager().getDefaultDisplay().getWidth());
        navigationDrawerView.setLayoutParams(navDrawerLayoutParams);

        // instantiate and set up views
        homeBottomFragment = new HomeBottomFragment();
        homeBottomFragment.setListener(homeBottomListener);
        // The bottom fragment is committed before updateTopFragment runs, because showTopFragment
        // calls homeBottomFragment.onDefaultHomeScreenDisplayed whenever it replaces the top
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.bottom_fragment, homeBottomFragment).commit();
        removeFragment(R.id.top_fragment);
        updateTopFragment();
        navigationDrawerFragment = (NavigationDrawerFragment) fm.findFragmentById(R.id.navigation_drawer_fragment);
        navigationDrawerFragment.setListener(navigationDrawerListener);

        // The launch intent may carry HUD, job-offer or cancel extras; the same method handles
        // later intents from onNewIntent.
        checkIntentForActions(getIntent());
        setListeners();

        // decide whether the driver may receive job offers
        HailoJob currentJob = getCurrentJob();
        // Example: with no current job, autoAcceptJobs is true. With a job in state "driver-pob"
        // or "driver-clear", it is true only if the city enables soon-to-clear and the driver has
        // no next job. A job in any other state gives false.
        boolean autoAcceptJobs = (currentJob == null)
                || (I18nManager.getCity().isEnabledSoonToClear()
                && !driver.hasNextJob()
                && ("driver-pob".equals(currentJob.getState())
                || "driver-clear".equals(currentJob.getState())
                ));
        // Offers are turned on only for an on-shift driver with no saved auto-reject reason.
        // Otherwise the saved reason is reused, or one is derived: a current job gives
        // "driver_on_job", shift id "0" gives "driver_offshift", and anything else gives
        // "driver_on_break".
        if (autoAcceptJobs && driver.isOnShift() && TextUtils.isEmpty(prefs.getAutoRejectOffersReason())) {
            JobUtils.onHailoJobsOn(app);
        } else {
            String reason = prefs.getAutoRejectOffersReason();
            if (reason == null || reason.length() == 0) {
                if (driver.getCurrentJob() != null) {
                    reason = "driver_on_job";
                } else if ("0".equals(driver.getShiftId())) {
                    reason = "driver_offshift";
                } else {
                    reason = "driver_on_break";
                }
            }
            JobUtils.onHailoJobsOff(app, reason);
        }

        // These four receivers stay registered from onCreate to onDestroy, so their results are
        // handled even while the activity is stopped. This differs from the receivers registered
        // in onStart and onResume.
        localBroadcastManager.registerReceiver(verificationConfigReciever, new IntentFilter(BroadcastActions.LOAD_VERIFICATION_CONFIG));
        localBroadcastManager.registerReceiver(jobInfoLastCallReceiver, new IntentFilter(BroadcastActions.JOB_INFO_LAST_CALL));
        localBroadcastManager.registerReceiver(jobScrubReceiver, new IntentFilter(BroadcastActions.JOB_SCRUB));
        localBroadcastManager.registerReceiver(shiftStartReceiver, new IntentFilter(BroadcastActions.SHIFT_START));

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // With ACQUIRE_CAUSES_WAKEUP, acquiring this full wake lock in onStart also turns the
        // screen on.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");

        processReminders();
        processDeepLinkUri();

        // Off-shift drivers are checked for termination or migration here. fullUiRefresh, run from
        // onResume, calls the same check for any non-null driver.
        if (!driver.isOnShift()) {
            showTerminatedOrHardMigration();
        }
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(verificationConfigReciever);
        localBroadcastManager.unregisterReceiver(jobInfoLastCallReceiver);
        localBroadcastManager.unregisterReceiver(jobScrubReceiver);
        localBroadcastManager.unregisterReceiver(shiftStartReceiver);

        // Queued analytics events are flushed before the activity is torn down.
        if (app.getMixpanel() != null) {
            app.getMixpanel().flush();
        }

        super.onDestroy();
    }

    private void setListeners() {

        // A tap on the dim layer closes only the go-on-shift fragment. With any other top
        // fragment, the tap does nothing.
        findViewById(R.id.dim_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment topFragment = getTopFragment();
                if (topFragment != null && topFragment instanceof GoOnShiftFragment) {
                    hideGoOnShift();
                }
            }
        });
        navigationDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            private boolean refreshDrawer = true; // refresh the drawer once per opening

            @Override
            public void onDrawerStateChanged(int chVal) {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
                // Only the first slide event of each opening refreshes the drawer. onDrawerClosed
                // resets the flag for the next opening.
                if (refreshDrawer) {
                    navigationDrawerFragment.refreshUi();
                    refreshDrawer = false;
                }
            }

            @Override
            public void onDrawerOpened(View arg0) {
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.onDrawerOpened();
                    // showProfileOnOpen is set by onReviewProfileClicked when the drawer was
                    // closed. Otherwise processDeepLinkUri runs again, which completes a profile,
                    // bankdetails or licenses deep link that opened the drawer on its first pass.
                    if (showProfileOnOpen) {
                        showProfileOnOpen = false;
                        navigationDrawerFragment.showProfile();

                    } else {
                        processDeepLinkUri();
                    }
                }
            }

            @Override
            public void onDrawerClosed(View arg0) {
                refreshDrawer = true;
                if (navigationDrawerFragment != null) {
                    navigationDrawerFragment.onDrawerClosed();
                }
                // Actions taken in the drawer may have changed the driver state, so the top
                // fragment refreshes itself on close.
                refreshTopFragment();
            }
        });
        mapFragment.setOverlapCallback(new HailoMapFragment.HailoMapFragmentOverlapCallback() {

            @Override
            public int getTopFragmentOverlapSize() {
                // Every top fragment must implement FragmentSizeInterface, or this cast throws.
                // With no top fragment, the map gets an overlap of 0.
                FragmentSizeInterface frag = (FragmentSizeInterface) getTopFragment();
                return (frag != null) ? frag.getTopHeight() : 0;
            }

            @Override
            public int getBottomFragmentOverlapSize() {
                FragmentSizeInterface frag = (FragmentSizeInterface) getTopFragment();
                return (frag != null) ? frag.getBottomHeight() : 0;
            }
        });
        fastPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, FastPayActivity.class));
            }
        });
    }

    /**
     * Only top fragments that implement RefreshUiInterface are refreshed; others are left as they
     * are.
     */
    private void refreshTopFragment() {
        Fragment frag = getTopFragment();
        if (frag != null && frag instanceof RefreshUiInterface) {
            ((RefreshUiInterface) frag).refreshUi();
        }
    }

    private void refreshMap() {
        mapFragment.refreshUi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Later intents go through the same handling as the launch intent. checkIntentForActions
        // stores the intent with setIntent, so processReminders and processDeepLinkUri read the
        // new one.
        super.onNewIntent(intent);
        checkIntentForActions(intent);
    }

    /**
     * Handles one kind of request per intent, in this priority: HUD message, then job offer, then
     * offer cancellation, then reminders and deep links. The extras are removed once read, so the
     * same intent does not trigger them again.
     */
    private void checkIntentForActions(Intent intent) {
        // check for hud
        int messageTitleId = intent.getIntExtra("extra_key_show_hud_message_title", -1);
        int messageSubtitleId = intent.getIntExtra("EXTRA_KEY_SHOW_HUD_MESSAGE_SUBTITLE", -1);
        int imageId = intent.getIntExtra("extra_key_show_hud_image", -1);

        // remove the extras
        intent.removeExtra("extra_key_show_hud_message_title");
        intent.removeExtra("EXTRA_KEY_SHOW_HUD_MESSAGE_SUBTITLE");
        intent.removeExtra("extra_key_show_hud_image");

        setIntent(intent);

        // A missing extra reads as -1, so any id of 0 or more shows the HUD. The drawer stays
        // locked until hudDismissListener unlocks it.
        if ((messageTitleId >= 0) || (messageSubtitleId >= 0 || (imageId >= 0))) {
            lockDrawer(true);
            DialogUtils.showHud(getSupportFragmentManager(), hudDismissListener,
                    messageTitleId, messageSubtitleId, imageId);
        } else {
            // check for showing a job offer
            HmsMessage jobOffer = intent.getParcelableExtra("extra_key_show_job_offer");
            intent.removeExtra("extra_key_show_job_offer");

            if (jobOffer != null) {
                // The current top fragment is removed and the bottom fragment is told that the
                // drawer is disabled before the offer is shown. showJobOfferFragment then locks
                // the top slot.
                removeFragment(R.id.top_fragment);
                homeBottomFragment.onNavigationDrawerDisabled();
                showJobOfferFragment(jobOffer);
            } else {
                if (intent.hasExtra("extra_key_job_offer_canceled")) {
                    intent.removeExtra("extra_key_job_offer_canceled");
                    Fragment topFragment = getTopFragment();
                    // A cancellation is acted on only if the offer fragment is still on top. In
                    // that case a sync is sent and the method returns without processing reminders
                    // or deep links. Otherwise control falls through to them.
                    if (topFragment instanceof JobOfferFragment) {
                        boolean allocatedToAnotherDriver = intent.getBooleanExtra("extra_key_allocated_to_another_driver", false);
                        ((JobOfferFragment) topFragment).scrubJob(allocatedToAnotherDriver);
                        MyTaxiUtils.sendSyncIntent(app);
                        return;
                    }
                }

                processReminders();
                processDeepLinkUri();
            }
        }
    }

    /**
     * Reads the reminder job id from the current intent and removes it, so each reminder request
     * is checked once.
     */
    private void processReminders() {
        Intent intent = getIntent();

        if (intent.hasExtra("extra_key_show_pre_book_remainder")) {
            String jobId = intent.getStringExtra("extra_key_show_pre_book_remainder");
            intent.removeExtra("extra_key_show_pre_book_remainder");

            verifyAndDisplayPreBookingReminder(jobId);
        }
    }

    private void verifyAndDisplayPreBookingReminder(String jobId) {
        // The expected id must be set before the task runs, because the task's ACCEPTED_JOBS
        // broadcast is matched against it in ReminderForConfirmationBroadcastReceiver.
        reminderForConfirmationReceiver.setExpectedJobId(jobId);

        new GetAcceptedPreBookJobsTask(app, BroadcastActions.ACCEPTED_JOBS).execute();
    }

    /**
     * Loads the pre-booked job on a background thread and shows the confirmation dialog on the UI
     * thread. The dialog appears only if the job was found and its reminder flag is still unset.
     */
    private void showPreBookingReminder(final String jobId) {
        navigationDrawer.closeDrawer(Gravity.LEFT);

        Log.i(TAG, String.format("showing a reminder for job[%s]", jobId));

        new HailoAsyncTask<Void, Void, PreBookedJob>() {
            @Override
            protected PreBookedJob doInBackground(Void... params) {
                PreBookedJob job;

                // Any exception during the lookup is logged and turned into a null job, so no
                // dialog appears.
                try {
                    job = app.getPreBookedJobsDBHelper().getById(jobId).get();

                } catch (Exception e) {
                    Log.e(TAG, "Unable to get next confirmed job", e);
                    job = null;
                }
                return job;
            }

            @Override
            protected void onPostExecute(PreBookedJob preBookedJob) {
                if (preBookedJob != null && !preBookedJob.wasReminderDisplayed()) {
                    // The flag is persisted before the dialog is shown, so a repeated trigger for
                    // the same job finds wasReminderDisplayed true and shows nothing.
                    preBookedJob.setWasReminderDisplayed(true);
                    app.getPreBookedJobsDBHelper().updateJob(preBookedJob);

                    PreBookConfirmationDialogFragment dialogFragment = new PreBookConfirmationDialogFragment();
                    dialogFragment.setJob(preBookedJob);
                    dialogFragment.setListener(preBookConfirmationDialogFragmentListener);
                    dialogFragment.show(getSupportFragmentManager(), "pre_book_confirmation_dialog_fragment");
                }
            }
        }.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // These two receivers listen only while the activity is started and are unregistered in
        // onStop.
        localBroadcastManager.registerReceiver(jobSettleReceiver, new IntentFilter(BroadcastActions.JOB_SETTLE));
        localBroadcastManager.registerReceiver(reminderForConfirmationReceiver, new IntentFilter(BroadcastActions.ACCEPTED_JOBS));

        LocationUtils.requestLocationUpdatesWithDefaultParams(app, locationListener);
        wakeLock.acquire();

        // Keeps the screen on and shows the activity over the lock screen while it is started;
        // onStop clears the same four flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground rebuilds the top fragment and the fast-pay bar from
        // current state.
        fullUiRefresh();

        // Registered only while resumed; onPause removes it.
        localBroadcastManager.registerReceiver(mytaxiStateChangeReceiver, new IntentFilter(BroadcastActions.MYTAXI_UPDATE));
    }

    @Override
    protected void onPause() {
        super.onPause();

        localBroadcastManager.unregisterReceiver(mytaxiStateChangeReceiver);
    }

    /**
     * The saved-availability flag is set before a migration screen opens, and only when no
     * auto-reject reason was active. On return, offers are turned back on and the flag is cleared,
     * so the restore happens once.
     */
    private void fullUiRefresh() {
        if (prefs.getSavedDriverAvailability()) {
            JobUtils.onHailoJobsOn(app);
            prefs.setSavedDriverAvailability(false);
        }

        updateTopFragment();
        updateUi();

        if (driver != null) {
            // refresh driver info
            if (isShowingUnverifiedFragment() && !isFinishing()) {
                TransactionManagerService
                        .scheduleNonBlockingTask(new GetDriverProfileTask(app, driver.getDriverId(),
                                        I18nManager.getCity().getCityNameShort()),
                                app, true);
            }
            showTerminatedOrHardMigration();
        }
    }

    /**
     * Both checks run independently, so a terminated driver who is also on shift under hard
     * migration can have two activities started.
     */
    private void showTerminatedOrHardMigration() {
        if (driver.isTerminated(app)) {
            // Only a null reason counts as available here, so an empty-string reason saves false.
            prefs.setSavedDriverAvailability(prefs.getAutoRejectOffersReason() == null);
            JobUtils.onHailoJobsOff(app, "reason_in_migration");
            Intent intent = new Intent(this, MigrationDriverTerminatedActivity.class);
            startActivity(intent);
        }

        if (driver.isHardMigration(app) && driver.isOnShift()) {
            startMigrationFlow();
        }
    }

    /**
     * The source extra is "Now" for this flow and "Deeplink" for the one started from
     * processDeepLinkUri.
     */
    private void startMigrationFlow() {
        prefs.setSavedDriverAvailability(prefs.getAutoRejectOffersReason() == null);
        JobUtils.onHailoJobsOff(app, "reason_in_migration");
        Intent intent = new Intent(this, MigrationInfoActivity.class);
        intent.putExtra("extra_migration_flow_source", "Now");
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        localBroadcastManager.unregisterReceiver(jobSettleReceiver);
        localBroadcastManager.unregisterReceiver(reminderForConfirmationReceiver);

        LocationUtils.removeUpdates(app, locationListener);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Releases the lock acquired in onStart; the two must stay paired across the lifecycle.
        wakeLock.release();
    }

    /**
     * Chooses the top fragment from the cached driver. An unverified driver who is not on a job
     * gets the unverified fragment. A driver on a job gets the job-running fragment. Everyone else
     * gets the no-job fragment, and only that case can dim the map.
     */
    private void updateTopFragment() {
        if (lockTopFragment) {
            return;
        }

        // This local reads the cache and shadows the inherited driver field for the rest of the
        // method.
        Driver driver = cache.getDriver();
        if (driver != null) {

            // switchToNextJob is called before isOnJob, so onJob reflects a job that the switch
            // may have just made current.
            boolean isSwitchedToNextJob = driver.switchToNextJob(app);
            boolean onJob = driver.isOnJob();

            prefs.setOnHailoJob(onJob);

            if (!driver.isVerified() && !onJob) {
                showUnverifiedDriverFragment();
                updateDisabledMapState(false);
            } else {
                if (onJob) {
                    navigationDrawer.closeDrawer(Gravity.LEFT);
                    // When the driver moved to the next job, replacement is forced, because
                    // showTopFragment would otherwise keep the existing JobRunningFragment of the
                    // same class.
                    showJobRunningFragment(isSwitchedToNextJob);
                    updateDisabledMapState(false);
                    if (isSwitchedToNextJob) {
                        JobUtils.onHailoJobsOff(app, "driver_on_job");
                        Log.i(TAG, "switched to next job, id = " + getCurrentJob().getJobId());
                    }
                } else {
                    showNoJobFragment();
                    updateDisabledMapState(true);
                }
            }

        }
    }

    private void updateUi() {
        fastPayLayout.setVisibility(showFastPay() ? View.VISIBLE : View.GONE);
    }

    private void updateDisabledMapState(boolean showingNoJobFragment) {
        // Example: an on-shift driver on the no-job screen with reason "driver_on_break" gets the
        // dim layer; the same driver with an empty reason does not.
        if (showingNoJobFragment && driver.isOnShift() && !TextUtils.isEmpty(prefs.getAutoRejectOffersReason())) {
            setDimLayerVisible(true);
        } else {
            setDimLayerVisible(false);
        }
    }

    /**
     * Example: in a fast-pay city, an on-shift driver who is not being offered a job and whose
     * reason is "driver_on_break" sees the bar. The same driver with an empty reason does not.
     */
    private boolean showFastPay() {
        return I18nManager.getCity().isFastPayEnabled() &&
                driver != null && driver.isOnShift() &&
                !prefs.isOfferingJob() &&
                ("driver_on_break".equals(prefs.getAutoRejectOffersReason()) ||
                        "MyTaxi".equals(prefs.getAutoRejectOffersReason()));
    }

    private void setDimLayerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the layer's space in the layout when it is hidden.
        findViewById(R.id.dim_layer).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void lockDrawerAndDim(boolean lock) {
        setDimLayerVisible(lock);
        lockDrawer(lock);
    }

    private void lockDrawer(boolean lock) {
        // LOCKED_CLOSED also stops the driver from opening the drawer by swiping.
        navigationDrawer.setDrawerLockMode(lock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void startGoOnShift() {
        // The shift flow starts only when the location settings check returns OK. UNAVAILABLE
        // shows a fix dialog, and any other state does nothing. Both calls use the same request
        // code, 192.
        app.getHailoLocationClient().checkAndFixLocationSettings(this,
                192,
                new HailoLocationClient.LocationSettingsStateResult() {
                    @Override
                    public void onLocationSettingsStateReceived(HailoLocationClient.LocationSettingsState state) {
                        if (state == HailoLocationClient.LocationSettingsState.OK) {
                            navigationDrawer.closeDrawer(Gravity.LEFT);
                            GoOnShiftHelper.goOnShift(app, HomeActivity.this, goOnShiftHelperListener);

                        } else if (state == HailoLocationClient.LocationSettingsState.UNAVAILABLE) {
                            LocationUtils.checkLocationAndShowFixDialog(app.getHailoLocationClient(),
                                    HomeActivity.this,
                                    192);
                        }
                    }
                });
    }

    private void showTopFragment(Fragment fragment, boolean shouldAnimate,
                                 boolean animateFadeIn) {
        showTopFragment(fragment, shouldAnimate, animateFadeIn, false);
    }

    /**
     * The fragment is replaced only when forced, when the slot is empty, or when the class
     * differs. With the same class, the existing instance stays, and the new fragment and its
     * listener are dropped.
     */
    private void showTopFragment(Fragment fragment, boolean shouldAnimate,
                                 boolean animateFadeIn, boolean forceReplaceFragment) {
        Fragment topFragment = getTopFragment();

        if (forceReplaceFragment ||
                topFragment == null || topFragment.getClass() != fragment.getClass()) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (shouldAnimate) {
                ft.setCustomAnimations(R.anim.fragment_slide_top_enter,
                        R.anim.fragment_slide_top_exit);
            }
            // If both flags were true, this second setCustomAnimations call would override the
            // slide. The four values are the enter, exit, pop-enter and pop-exit animations.
            if (animateFadeIn) {
                ft.setCustomAnimations(2130968602, 2130968599,
                        2130968597, 2130968603);
            }

            // commitAllowingStateLoss lets the swap happen even after the activity state has been
            // saved, where commit would throw.
            ft.replace(R.id.top_fragment, fragment).commitAllowingStateLoss();

            homeBottomFragment.onDefaultHomeScreenDisplayed();
        }
    }

    private void hideGoOnShift() {
        // The lock must be cleared before updateTopFragment, or that call would return without
        // replacing the go-on-shift fragment.
        lockTopFragment = false;
        updateTopFragment();
        lockDrawerAndDim(false);

        refreshMap();
    }

    private void showNoJobFragment() {
        DriverStateNoJobFragment frag = new DriverStateNoJobFragment();
        frag.setDriverStateNoJobListener(driverStateNoJobListener);

        // The termination and migration check runs only when the no-job fragment is not already on
        // top, that is, on a change into the no-job state.
        Fragment topFragemnt = getTopFragment();
        if (topFragemnt == null || (topFragemnt.getClass() != frag.getClass())) {
            showTerminatedOrHardMigration();
        }

        showTopFragment(frag, false, false);
        mapFragment.onNoJob();

        refreshMap();
    }

    private void showJobRunningFragment(boolean forceReplaceFragment) {
        // Reads the job from the cache; a missing job is only logged, and the current top fragment
        // stays.
        HailoJob job = cache.getDriver().getCurrentJob();
        if (job == null) {
            Log.e(TAG, "Expected to have a job in showJobRunningFragment()");
        } else {
            JobRunningFragment frag = new JobRunningFragment();
            frag.setListener(jobRunningListener);
            showTopFragment(frag, false, false, forceReplaceFragment);
        }
    }

    private void showGoOnShiftFragment(ConfigurationResponse configResponse, Bundle extras) {
        // Locks the top slot, slides the fragment in, and locks and dims the drawer. hideGoOnShift
        // undoes all three.
        lockTopFragment = true;

        GoOnShiftFragment goOnShiftFragment = GoOnShiftFragment.create(configResponse, extras);
        goOnShiftFragment.setListener(goOnShiftListener);
        showTopFragment(goOnShiftFragment, true, false);

        lockDrawerAndDim(true);
        homeBottomFragment.onNavigationDrawerDisabled();
    }

    private void showUnverifiedDriverFragment() {
        UnverifiedDriverFragment frag = new UnverifiedDriverFragment();
        frag.setListener(unverifiedDriverListener);
        showTopFragment(frag, false, false);

        refreshMap();
    }

    private void showJobOfferFragment(HmsMessage jobOffer) {
        lockTopFragment = true;

        JobOfferFragment frag = new JobOfferFragment();

        // The offer travels to the fragment in its arguments bundle under "extra_key_job_offer".
        Bundle b = new Bundle();
        b.putParcelable("extra_key_job_offer", jobOffer);
        frag.setArguments(b);

        frag.setListener(jobOfferListener);
        showTopFragment(frag, false, false);
    }

    private Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.top_fragment);
    }

    private boolean isShowingUnverifiedFragment() {
        Fragment topFrag = getTopFragment();
        // An exact class comparison, so a subclass of UnverifiedDriverFragment would not count.
        return (topFrag != null) && (topFrag.getClass() == UnverifiedDriverFragment.class);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Fragment topFragment = getTopFragment();
                if (topFragment instanceof HandleBackKeyInterface) {
                    boolean consumed = ((HandleBackKeyInterface) topFragment).handleBackKey();
                    if (consumed) {
                        return true;
                    }
                }
            }
            moveTaskToBack(true);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up Back goes to a top fragment that implements BackPressedInterface; if it returns
        // true, the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment topFragment = getTopFragment();

            if ((topFragment != null)
                    && (topFragment instanceof BackPressedInterface)
                    && (((BackPressedInterface) topFragment).onBackPressed())) {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1, offers are turned off with "driver_on_break" whatever the result
        // code; all other codes go to the superclass.
        switch (requestCode) {
            case 1:
                JobUtils.onHailoJobsOff(app, "driver_on_break");
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void showTakePaymentFragment() {
        // Locks the top slot and fades the payment fragment in; a settle or dismiss callback in
        // jobTakingPaymentListener releases the lock.
        lockTopFragment = true;
        JobTakingPaymentFragment frag = new JobTakingPaymentFragment();
        frag.setListener(jobTakingPaymentListener);
        showTopFragment(frag, false, true);

        homeBottomFragment.onNavigationDrawerDisabled();
    }

    /**
     * Handles deep links whose scheme matches the crm_deep_link_schema string. Handled links are
     * cleared from the intent so that later calls ignore them; the migrate links are not cleared.
     */
    private void processDeepLinkUri() {
        Uri data = getIntent().getData();

        if (data != null) {
            String scheme = data.getScheme();

            if (getString(R.string.crm_deep_link_schema).equals(scheme)) {
                String authority = data.getAuthority();

                if ("newsfeed".equals(authority)) {
                    clearIntentData();
                    navigationDrawerFragment.showNewsFeed();

                } else if ("available_prebook_jobs".equals(authority)) {
                    clearIntentData();
                    navigationDrawerFragment.showPrebooks();

                } else if ("profile".equals(authority) ||
                        "bankdetails".equals(authority) ||
                        "licenses".equals(authority)) {
                    // Profile-type links take two passes. The first opens the drawer and leaves
                    // the data in place. onDrawerOpened calls back here, and the second pass
                    // clears the data and shows the profile.
                    if (!navigationDrawer.isDrawerOpen(Gravity.LEFT)) {
                        navigationDrawer.openDrawer(Gravity.LEFT);
                    } else {
                        clearIntentData();
                        navigationDrawerFragment.showProfile(data);
                    }

                } else if ("soft_migrate".equals(authority) || "hard_migrate".equals(authority)) {
                    boolean isSoftMigrate = "soft_migrate".equals(authority);

                    // The migration mode is stored on the driver as "soft" or "hard" before the
                    // migration info screen starts.
                    driver.setProfileDetail("migration", isSoftMigrate ? "soft" : "hard");
                    Intent intent = new Intent(this, MigrationInfoActivity.class);
                    intent.putExtra("extra_migration_flow_source", "Deeplink");
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Removing the data from the stored intent stops the same link from being handled again on
     * later calls.
     */
    private void clearIntentData() {
        Intent intent = getIntent();
        intent.setData(null);
        setIntent(intent);
    }

    private final HomeBottomFragment.HomeBottomListener homeBottomListener = new HomeBottomFragment.HomeBottomListener() {

        @Override
        public void drawerIconClicked() {
            // The drawer icon toggles the drawer.
            if (navigationDrawer.isDrawerOpen(Gravity.LEFT)) {
                navigationDrawer.closeDrawer(Gravity.LEFT);
            } else {
                navigationDrawer.openDrawer(Gravity.LEFT);
            }
        }
    };

    private final NavigationDrawerFragment.NavigationDrawerListener navigationDrawerListener = new NavigationDrawerFragment.NavigationDrawerListener() {

        @Override
        public void onEndShift() {
            navigationDrawer.closeDrawer(Gravity.LEFT);

            setDimLayerVisible(false);
            mapFragment.offShift();

            refreshTopFragment();
            refreshMap();
            navigationDrawerFragment.refreshUi();
            updateUi();

            MyTaxiUtils.sendLogoutIntent(app);
        }
    };

    private final GoOnShiftFragment.GoOnShiftListener goOnShiftListener = new GoOnShiftFragment.GoOnShiftListener() {

        @Override
        public void onShiftSucceeded(Bundle extras) {
            hideGoOnShift();
            showReminderIfNeeded(extras);

            navigationDrawerFragment.refreshUi();

            Fragment topFragment = getTopFragment();
            if (topFragment != null && topFragment.getClass() == DriverStateNoJobFragment.class) {
                ((DriverStateNoJobFragment) topFragment).refreshUi();
            }
        }

        @Override
        public void onFragmentDismissed(Bundle extras) {
            hideGoOnShift();
            showReminderIfNeeded(extras);
        }

        // Extras carry a pre-booked job id only when the shift was started from a snoozed
        // reminder, through getGoOnShiftHelperListenerWithReminder.
        private void showReminderIfNeeded(Bundle extras) {
            if (extras != null && extras.containsKey("extra_key_pre_booked_job_id")) {
                String jobId = extras.getString("extra_key_pre_booked_job_id");

                verifyAndDisplayPreBookingReminder(jobId);
            }
        }
    };

    private final DriverStateNoJobFragment.DriverStateNoJobListener driverStateNoJobListener = new DriverStateNoJobFragment.DriverStateNoJobListener() {

        @Override
        public void onStartShiftClicked() {
            startGoOnShift();
        }

        // Only the dim layer and fast-pay bar change here; fast-pay visibility depends on the
        // auto-reject reason.
        @Override
        public void onHailoJobsOnClicked() {
            setDimLayerVisible(false);
            updateUi();
        }

        @Override
        public void onHailoJobsOffClicked() {
            setDimLayerVisible(true);
            updateUi();
        }

        @Override
        public void onFragmentDisplayed() {
            // The map enters on-shift mode only for an on-shift driver.
            if (driver != null && driver.isOnShift()) {
                mapFragment.onShift();
            }
        }
    };

    private final UnverifiedDriverFragment.UnverifiedDriverListener unverifiedDriverListener = new UnverifiedDriverFragment.UnverifiedDriverListener() {

        @Override
        public void onGetVerifiedClicked() {
            MixPanelUtils.sendEvent(app, "Get Verified", null);
            DialogUtils.showWorkingDialog(HomeActivity.this, R.string.loading_please_wait);

            Location lastLocation = app.getHailoLocationClient().getLastLocation();
            new GetVerificationFlowConfigTask(
                    app,
                    BroadcastActions.LOAD_VERIFICATION_CONFIG,
                    (lastLocation != null) ? String.valueOf(lastLocation.getLatitude()) : null,
                    (lastLocation != null) ? String.valueOf(lastLocation.getLongitude()) : null,
                    (lastLocation != null) ? String.valueOf(lastLocation.getAccuracy()) : null,
                    I18nManager.getCity().getCityNameShort()
            ).execute();

            AppboyUtils.setAttribute(app, "began_verification", true);
            AppboyUtils.setAttributeDateToNow(app, "date_began_verification");
        }

        @Override
        public void onDriverStateVerified() {
            updateTopFragment();
        }

        @Override
        public void onReviewProfileClicked() {
            if (!navigationDrawer.isDrawerOpen(Gravity.LEFT)) {
                navigationDrawer.openDrawer(Gravity.LEFT);
                showProfileOnOpen = true;
            } else {
                navigationDrawerFragment.showProfile();
            }
        }
    };

    private final JobRunningFragment.JobRunningListener jobRunningListener = new JobRunningFragment.JobRunningListener() {

        @Override
        public void onOptionsClicked() {
            DialogFragmentJobOptions dialog = new DialogFragmentJobOptions();
            dialog.setListener(dialogFragmentJobOptionsListener);

            dialog.show(getSupportFragmentManager(), "dialog_job_options_layout");
        }

        @Override
        public void onTakePaymentClicked() {
            HailoJob job = getCurrentJob();

            if (job == null) {
                Log.e(TAG, "Job is null in onTakePaymentClicked");
                return;
            }

            // Payment starts directly for jobs paid through the app or with a non-virtual meter. A
            // virtual meter first fetches the last meter reading, and jobInfoLastCallReceiver then
            // opens the payment fragment.
            if (job.isPayWithHailo() || !"virtual".equals(job.getMeterType())) {
                showTakePaymentFragment();
            } else {
                // virtual meter without Hailo payment: fetch the last meter reading first
                DialogUtils.showWorkingDialog(HomeActivity.this, R.string.testing_ping);
                String city = I18nManager.getCity().getCityNameShort();
                new JobInfoBlockingLastCallTask(app, BroadcastActions.JOB_INFO_LAST_CALL,
                        driver.getDriverId(), driver.getCurrentJob().getJobId(), city).execute();
            }

            // Offers are turned off with "in_payment" only if none were already off and the city
            // enables soon-to-clear. onFragmentDismissed in jobTakingPaymentListener reverses
            // this.
            if (TextUtils.isEmpty(prefs.getAutoRejectOffersReason()) && I18nManager.getCity().isEnabledSoonToClear()) {
                JobUtils.onHailoJobsOff(app, "in_payment");
            }
        }

        @Override
        public void onFragmentDisplayed() {
            mapFragment.onJobStarted();
        }

        // getCurrentJob is used without a null check, so this callback assumes a current job
        // exists.
        @Override
        public void jobStateUpdated() {
            if (getCurrentJob().isWaitingForPassenger()) {
                mapFragment.onDriverArrived();

            } else if (getCurrentJob().isRunning()) {
                mapFragment.onJobStatePob();
            }
        }
    };

    private final JobTakingPaymentFragment.JobTakingPaymentListener jobTakingPaymentListener = new JobTakingPaymentFragment.JobTakingPaymentListener() {

        // updateTopFragment runs with the lock already cleared by the caller, so the payment
        // fragment can be replaced.
        private void updateHomeScreen() {
            updateTopFragment();
            homeBottomFragment.onDefaultHomeScreenDisplayed();
        }

        @Override
        public void onJobSettled() {
            lockTopFragment = false;
            if (!driver.hasNextJob()) {
                JobUtils.onHailoJobsOn(app);
            }
            updateHomeScreen();
        }

        @Override
        public void onFragmentDismissed() {
            // On dismissal, offers are turned back on only when an auto-reject reason is set,
            // soon-to-clear is enabled and no next job is queued.
            lockTopFragment = false;

            if (!TextUtils.isEmpty(app.getPreferences().getAutoRejectOffersReason())
                    && I18nManager.getCity().isEnabledSoonToClear()
                    && !driver.hasNextJob()) {
                JobUtils.onHailoJobsOn(app);
            }
            
            updateHomeScreen();
        }
    };

    private final DialogFragmentJobOptions.DialogFragmentJobOptionsListener dialogFragmentJobOptionsListener = new DialogFragmentJobOptions.DialogFragmentJobOptionsListener() {

        // After a cancellation, the map clears the job and the top fragment is rebuilt from the
        // cached state.
        @Override
        public void jobCancelled() {
            mapFragment.onJobScrub();
            updateTopFragment();
        }
    };

    private final JobOfferFragment.JobOfferFragmentListener jobOfferListener = new JobOfferFragment.JobOfferFragmentListener() {

        // Unlocks and rebuilds the top fragment, removes the offer's pickup marker, and restores
        // the bottom bar before the fast-pay confirmation.
        private void showNextFragmentAndClear(HmsMessage jobOffer) {
            lockTopFragment = false;
            updateTopFragment();

            mapFragment.clearPickupMarker(jobOffer);

            homeBottomFragment.onDefaultHomeScreenDisplayed();
            homeBottomFragment.refreshUI();

            showFastPayConfirmation();
        }

        @Override
        public void finishedAndHudNeeded(int messageId, HmsMessage jobOffer) {
            showNextFragmentAndClear(jobOffer);

            // A messageId of -1 means no HUD; otherwise the drawer stays locked until the HUD is
            // dismissed.
            if (messageId >= 0) {
                lockDrawer(true);
                DialogUtils.showHud(getSupportFragmentManager(), hudDismissListener, -1,
                        messageId, -1);
            }

        }

        @Override
        public void dismissFragment(HmsMessage jobOffer) {
            showNextFragmentAndClear(jobOffer);
        }

        @Override
        public void onFragmentDisplayed(HmsMessage jobOffer) {
            mapFragment.showPickupMarker(jobOffer);
            navigationDrawer.closeDrawer(Gravity.LEFT);
        }
    };

    private final DialogInterface.OnDismissListener hudDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Unlocks the drawer that was locked when any HUD was shown.
            lockDrawer(false);
        }
    };

    private final PreBookConfirmationDialogFragment.PreBookConfirmationDialogFragmentListener preBookConfirmationDialogFragmentListener = new PreBookConfirmationDialogFragment.PreBookConfirmationDialogFragmentListener() {

        @Override
        public void onSnoozeClicked(PreBookConfirmationDialogFragment preBookConfirmationDialogFragment, PreBookedJob preBookedJob) {
            preBookConfirmationDialogFragment.dismissAllowingStateLoss();

            if (driver.isOnShift()) {
                homeBottomFragment.refreshUI();
            } else {
                GoOnShiftHelper.goOnShift(app, HomeActivity.this,
                        getGoOnShiftHelperListenerWithReminder(preBookedJob.getJobId()));
            }
        }
    };

    /**
     * Used by startGoOnShift; success opens the go-on-shift fragment without reminder extras, and
     * an error shows the matching error text.
     */
    private final GoOnShiftHelper.GoOnShiftHelperListener goOnShiftHelperListener = new GoOnShiftHelper.GoOnShiftHelperListener() {

        @Override
        public void success(ConfigurationResponse configuration) {
            try {
                showGoOnShiftFragment(configuration, null);
            } catch (Exception e) {
                // failures while showing the fragment are ignored
            }
        }

        @Override
        public void error(int errorCode) {
            DialogUtils.showOkDialog(
                    app, getSupportFragmentManager(),
                    R.string.sorry, ErrorCodes.getErrorDescriptionResource(errorCode),
                    null, null, true);
        }
    };

    /**
     * Like goOnShiftHelperListener, but on success it passes the pre-booked job id in the extras
     * that showReminderIfNeeded reads.
     */
    private GoOnShiftHelper.GoOnShiftHelperListener getGoOnShiftHelperListenerWithReminder(final String preBookedJobId) {
        return new GoOnShiftHelper.GoOnShiftHelperListener() {

            @Override
            public void success(ConfigurationResponse configuration) {
                Bundle extras = new Bundle();
                extras.putString("extra_key_pre_booked_job_id", preBookedJobId);

                showGoOnShiftFragment(configuration, extras);
            }

            @Override
            public void error(int errorCode) {
                DialogUtils.showOkDialog(
                        app, getSupportFragmentManager(),
                        R.string.sorry, ErrorCodes.getErrorDescriptionResource(errorCode),
                        null, null, true);
            }
        };
    }

    private final BroadcastReceiver verificationConfigReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.LOAD_VERIFICATION_CONFIG.equals(action)) {
                DialogUtils.removeWorkingDialog(HomeActivity.this);

                // A missing error extra reads as -1 and is treated as a failure; only 0 starts the
                // verification screen with the returned configuration.
                int error = intent.getIntExtra("broadcast_error_key", -1);
                if (error == 0) {
                    ConfigurationResponse config = intent.getParcelableExtra("broadcast_object_key");

                    Intent startVerificationIntent = new Intent(HomeActivity.this, VerificationActivity.class);
                    startVerificationIntent.putExtra("extra_key_config", config);

                    startActivity(startVerificationIntent);
                } else {
                    DialogUtils.showOkDialog(
                            app, getSupportFragmentManager(),
                            R.string.sorry, ErrorCodes.getErrorDescriptionResource(error),
                            null, null, true);
                }
            }
        }
    };

    /**
     * Handles the last meter reading requested by onTakePaymentClicked, then always opens the
     * payment fragment.
     */
    private final BroadcastReceiver jobInfoLastCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.JOB_INFO_LAST_CALL.equals(action)) {
                DialogUtils.removeWorkingDialog(HomeActivity.this);

                int error = intent.getIntExtra("broadcast_error_key", -1);

                JobInfoResponse jobInfo = intent.getParcelableExtra("broadcast_object_key");
                HailoJob job = getCurrentJob();

                // use the server meter reading if valid, otherwise compute the fare in app
                if (error == 0 && (job.isUseLastFare() ||
                        (jobInfo != null && jobInfo.getMeter() >= job.getServerMeter())) &&
                        !Double.isNaN(job.getServerMeter()) && job.getServerMeter() > 0) {
                    // mixpanel
                    MixPanelUtils.sendEvent(app, "Fetch Calculated Fare Succeeded",
                            MixPanelUtils.getMixPanelSuccessfulMeterCallParams(app, job));
                } else {
                    job.computeInAppFare(app);
                }
                job.setServerMeter(job.getServerMeter());

                showTakePaymentFragment();
            }
        }
    };

    private final BroadcastReceiver jobSettleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.JOB_SETTLE.equals(action)) {
                int error = intent.getIntExtra("broadcast_error_key", -1);

                // On a successful settlement, the drawer and a no-job top fragment are refreshed,
                // and the priority-driver banner check runs.
                if (error == 0) {
                    navigationDrawerFragment.refreshUi();

                    Fragment topFragment = getTopFragment();
                    if (topFragment != null && topFragment.getClass() == DriverStateNoJobFragment.class) {
                        ((DriverStateNoJobFragment) topFragment).refreshUi();
                    }

                    PriorityUtils.showPriorityDriverBanner(driver, HomeActivity.this);
                }
            }
        }
    };

    private final BroadcastReceiver jobScrubReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.JOB_SCRUB.equals(action)) {
                int error = intent.getIntExtra("broadcast_error_key", -1);

                // The survey activity starts only if the scrub response contains a survey. It uses
                // FLAG_ACTIVITY_NEW_TASK, and the intent is started from the activity context.
                if (error == 0) {
                    JobScrubResponse jobScrubResponse = intent.getParcelableExtra("broadcast_object_key");
                    Survey survey = (jobScrubResponse != null) ? jobScrubResponse.getSurvey() : null;

                    if (survey != null) {
                        Intent surveyIntent = new Intent(HomeActivity.this, SurveyActivity.class);
                        surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        surveyIntent.putExtra("extra_survey_key", survey);
                        startActivity(surveyIntent);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver shiftStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only for SHIFT_START, so the action is not checked. A migrated driver
            // without the other app installed gets a non-cancelable install prompt; a driver who
            // can migrate starts the migration flow.
            int error = intent.getIntExtra("broadcast_error_key", -1);

            if (error == 0) {
                ShiftStartResponse shiftStartResponse = intent.getParcelableExtra("broadcast_object_key");
                if (driver.isMigrated(app)) {
                    if (!MyTaxiUtils.isMyTaxiInstalled(app)) {
                        GenericDialogFragment.Builder builder = new GenericDialogFragment.Builder();
                        builder.withTopBackgroundColor(getResources().getColor(R.color.transparent_grey));
                        builder.withTopImage(R.drawable.ic_migration_mytaxi_logo);
                        builder.withTitle(R.string.you_re_migrated);
                        builder.withBody(R.string.please_install_mytaxi_to_enjoy);
                        builder.withCancelable(false);
                        builder.withUppercaseButtons(false);

                        GenericDialogFragment.ButtonSpec.Builder installMyTaxiButtonBuilder = new GenericDialogFragment.ButtonSpec.Builder();
                        installMyTaxiButtonBuilder.withLabel(R.string.install_my_taxi);
                        installMyTaxiButtonBuilder.withClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MixPanelUtils.sendEvent(app, "mytaxi Reminder Popup Install Button Pressed", null);
                                MyTaxiUtils.installMyTaxi(app);
                            }
                        });

                        GenericDialogFragment.ButtonSpec.Builder remindMeLaterButtonBuilder = new GenericDialogFragment.ButtonSpec.Builder();
                        remindMeLaterButtonBuilder.withLabel(R.string.remind_me_later);
                        remindMeLaterButtonBuilder.withColor(getResources().getColor(R.color.app_red));
                        remindMeLaterButtonBuilder.withClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MixPanelUtils.sendEvent(app, "mytaxi Reminder Popup Later Button Pressed", null);
                            }
                        });

                        builder.addButton(installMyTaxiButtonBuilder.build());
                        builder.addButton(remindMeLaterButtonBuilder.build());
                        builder.withVerticalButtons(true);

                        builder.build().show(getSupportFragmentManager(), "migrated_user_dialog");
                        MixPanelUtils.sendEvent(app, "View Install mytaxi Reminder Popup", null);
                    }
                } else if (driver.isCanMigrate(app)) {
                    startMigrationFlow();
                }

            }
        }
    };

    /**
     * Any update broadcast received while resumed runs the same full refresh as onResume.
     */
    private final BroadcastReceiver mytaxiStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            fullUiRefresh();
        }
    };

    /**
     * Decides whether to show a pre-book reminder once the accepted-jobs fetch reports back, then
     * clears the expected id so later broadcasts are ignored.
     */
    private class ReminderForConfirmationBroadcastReceiver extends BroadcastReceiver {

        private String expectedJobId;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BroadcastActions.ACCEPTED_JOBS.equals(action) && !TextUtils.isEmpty(expectedJobId)) {
                int error = intent.getIntExtra("broadcast_error_key", -1);
                boolean shouldShowReminder = true;

                // On success, the reminder shows only if the job is in the accepted list and has
                // not been reminded; a job missing from the list gives false.
                if (error == 0) {
                    shouldShowReminder = false;

                    List<PreBookedJob> jobs = driver.getAcceptedPrebookedJobs();
                    for (PreBookedJob job : jobs) {
                        if (expectedJobId.equals(job.getJobId())) {
                            shouldShowReminder = !job.wasReminderDisplayed();
                            break;
                        }
                    }
                } else {
                    // On failure, the accepted jobs are fetched again in the background and
                    // shouldShowReminder stays true; showPreBookingReminder still checks the
                    // stored reminder flag before showing anything.
                    TransactionManagerService.scheduleNonBlockingTask(
                            new com.renmelia.driver.services.nonblocking_tasks.GetAcceptedPreBookJobsTask(app,
                                    I18nManager.getCity().getCityNameShort()), app, true, true);
                }

                if (shouldShowReminder) {
                    showPreBookingReminder(expectedJobId);
                }

                homeBottomFragment.refreshUI();
                expectedJobId = null;
            }
        }

        /**
         * Must be called before the fetch task runs; an empty or null id makes onReceive ignore
         * the broadcast.
         */
        public void setExpectedJobId(String expectedJobId) {
            this.expectedJobId = expectedJobId;
        }
    }

}
