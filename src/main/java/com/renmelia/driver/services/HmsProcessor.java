/*
 * Routes each incoming HMS push message by its type: it shows, parks or auto-declines job offers,
 * accepts or scrubs pay-with-Hailo checkins, updates the tip or destination of the current job,
 * handles scrubs, cancellations and FastPay notices, and starts log export. processMessage reads
 * the cached driver and DriverPreferences, drops duplicates, and works out eligibility through
 * canAcceptJob, canAcceptCheckin and an on-break pre-booking exception before it branches on the
 * type. Offer state is shared through the preferences' offering flag and offering order id, the
 * cache's scrubbed order ids and the driver's pending-HMS map. It returns false when a message is
 * dropped or parked as pending, and true otherwise.
 */
package com.renmelia.driver.services;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.home.JobScrubActivity;
import com.renmelia.driver.activities.job.FastPayNotificationActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.JobsDBHelper;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.aux_tasks.CheckinAckTask;
import com.renmelia.driver.services.nonblocking_tasks.DeclineJobTask;
import com.renmelia.driver.services.nonblocking_tasks.JobInfoTask;
import com.renmelia.driver.services.nonblocking_tasks.JobScrubTaskNonBlockingTask;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HmsProcessor {

    private static final String TAG = HmsProcessor.class.getSimpleName();

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private HmsProcessor() {
    }

    /**
     * Every condition must hold for a checkin to be accepted; if any one fails, processMessage
     * scrubs the checkin with code 5003 instead of creating a job.
     */
    private static boolean canAcceptCheckin(HailoDriverApplication app, DriverPreferences preferences,
            Driver driver, HmsMessage message, Cache cache) {

        return !preferences.isOfferingJob() // not offering
                && driver != null // driver is not null
                && "invalid_job_db_id".equals(driver.getJobDbId()) // current job is null
                && !"0".equals(driver.getShiftId()) // is on shift
                && !cache.orderWasScrubbed(message.getOrderId()) // not
                                                                 // scrubbed
                                                                 // previously
                && message.expirationInSeconds(app) >= 1; // expires in at least 1 sec

    }

    /**
     * Besides returning a verdict, this can switch job offers off, and it settles soon-to-clear
     * eligibility before the final check.
     */
    private static boolean canAcceptJob(HailoDriverApplication app, DriverPreferences preferences,
            Driver driver, HmsMessage message, Cache cache, boolean goingHomeModeEnabled) {

        // This is a side effect before any check: a driver who is not on a job but already holds a
        // next job, with no auto-reject reason set, has offers switched off, which usually sets
        // the auto-reject reason that then makes the final check reject.
        if (driver != null && !driver.isOnJob() && driver.hasNextJob()
                && TextUtils.isEmpty(preferences.getAutoRejectOffersReason())) {
            //INFO: if the driver has started STC job, DCO the driver
            JobUtils.onHailoJobsOff(app, "driver_starting_stc_job");
        }

        // currentJobState stays null when there is no current job, and that keeps soon-to-clear
        // off.
        String currentJobState = null;
        if (driver.getCurrentJob() != null) {
            currentJobState = driver.getCurrentJob().getState();
        }

        boolean soonToClearEnabled = false;

        // Soon-to-clear needs three things: the city flag is on, no next job is queued, and the
        // current job is in a passenger-on-board, payment or clearing state. For example, a driver
        // in "driver-payment" with no next job, in such a city, can take a new offer even though
        // the job db id is not the invalid marker.
        if (I18nManager.getCity().isEnabledSoonToClear() && !driver.hasNextJob() && currentJobState != null) {
            if ("driver-pob".equals(currentJobState) || "driver-payment".equals(currentJobState)
                    || "driver-clear".equals(currentJobState)) {
                soonToClearEnabled = true;
            }
        }

        // The expression is a negated OR, so the job is accepted only if none of the listed
        // rejection conditions holds; a single true term rejects the offer.
        return !(preferences.isOfferingJob() // is (offerning or
                || driver == null // driver is null or (
                || (!"invalid_job_db_id".equals(driver.getJobDbId()) && !soonToClearEnabled) // current
                                                                                               // job
                                                                                               // is
                                                                                               // null
                                                                                               // or
                                                                                               // soon
                                                                                               // to
                                                                                               // clear
                || "0".equals(driver.getShiftId()) // and is not on shift or
                || cache.orderWasScrubbed(message.getOrderId()) // was already scrubbed
                || message.expirationInSeconds(app) < 1 // is offer expired
                || !TextUtils.isEmpty(preferences.getAutoRejectOffersReason()) // or
                                                                               // the
                                                                               // driver
                                                                               // already
                                                                               // was
                                                                               // auto-rejecting
                                                                               // (for
                                                                               // example
                                                                               // on
                                                                               // break)
                || (goingHomeModeEnabled && !message.isGoingHomeJob())); // or
                                                                         // is
                                                                         // not
                                                                         // job
                                                                         // going
                                                                         // home
                                                                         // while
                                                                         // in
                                                                         // going
                                                                         // home
                                                                         // mode.
    }

    // city is enabled for pending offers and processing is not forced
    private static boolean canAddToPendingHms(boolean forcePending) {
        return I18nManager.getCity().isPendingOffers() && !forcePending;
    }

    public static boolean processMessage(final Context context, final HmsMessage message) {
        // forcePending is false by default, so a new offer may be parked behind offers already
        // waiting in the pending list.
        return processMessage(context, message, false);
    }


    /**
     * Checks if this offer is a duplicate to the one currently being shown to the user
     */
    public static boolean isDuplicatedOffer(HailoDriverApplication application, HmsMessage message) {
        // A message is dropped when it is null, when it is an offer for the order already on
        // screen, or when it is an offer or a cancellation for an order waiting in the pending
        // list, as a cancellation closes whatever offer is on screen. A scrub for a waiting order
        // goes through, so the order is marked scrubbed.
        return message == null
                || (message.getOrderId().equals(
                        application.getPreferences().getOfferingJobOrderId()) && "offer-notification"
                        .equals(message.getType()))
                || (("offer-notification".equals(message.getType())
                        || "offer-cancelled".equals(message.getType())) && application.getCache()
                        .getDriver().getPendingHms(message.getOrderId()) != null);
    }

    /**
     * With forcePending true, the offer never joins the pending queue, and an ineligible offer is
     * declined at once instead of being parked.
     */
    public static boolean processMessage(final Context context, final HmsMessage message,
            boolean forcePending) {

        // This assumes the application context is a HailoDriverApplication; any other type makes
        // the cast throw.
        final HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();
        final Cache cache = app.getCache();
        final DriverPreferences prefs = app.getPreferences();
        Driver driver = cache.getDriver();

        // When no driver is cached, the home screen opens in a new task and the message counts as
        // handled, though nothing in it is acted on.
        if (driver == null) {
            context.startActivity(new Intent(context, HomeActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        final String type = message.getType();

        Log.i(TAG, "offerType:" + type + " isOffering:" + prefs.isOfferingJob() +
                " hms id " + message.getOrderId()
                + " driver id:" + driver.getDriverId());

        // if offer is a duplicate of the one being shown
        if (isDuplicatedOffer(app, message)) {
            Log.w(TAG, "Duplicated offer received, ignoring");
            // A duplicate returns false, the same result as a parked offer.
            return false;
        }

        // get if we are in going home mode
        boolean goingHomeModeEnabled = false;
        // Any exception thrown while reading the profile item leaves going-home mode off.
        // Boolean.parseBoolean yields true only for "true" in any letter case, so any other value
        // also means off.
        try {
            goingHomeModeEnabled = Boolean.parseBoolean(driver.getProfileItem("going_home_enabled")
                    .getValue());
        } catch (Exception e) {
            Log.e(TAG, "Cannot parse going home state, got:"
                    + driver.getProfileItem("going_home_enabled"), e);
        }

        // A pre-booking offer received on break is not auto-declined for the break alone; the
        // offer screen, scrub and expiry checks still apply.
        boolean acceptPreBookingOnBreak = (message.isPreBookingOffer() && "driver_on_break"
                .equals(prefs.getAutoRejectOffersReason())
                && !prefs.isOfferingJob()
                && !cache.orderWasScrubbed(message.getOrderId())
                && message.expirationInSeconds(app) >= 1);

        // An offer that canAcceptJob rejects only because the driver is on break is still taken
        // when it is a pre-booking.
        boolean acceptOffer = (canAcceptJob(app, prefs, driver, message, cache,
                goingHomeModeEnabled) || acceptPreBookingOnBreak);
        // This is computed for every message type but read only by the two checkin branches.
        final boolean acceptCheckin = canAcceptCheckin(app, prefs, driver, message, cache);

        // When other offers are already waiting and this order is not among them, the new offer is
        // parked without being evaluated. For example, with A pending, offer B is added and false
        // is returned; a repeat of A is already in the map, so it falls through to evaluation.
        if ("offer-notification".equals(type) && !forcePending && driver.getPendingHMSes().size() > 0
                && !driver.getPendingHMSes().containsKey(message.getOrderId())) {

            // log current ids in HMS list
            StringBuilder ids = new StringBuilder("");
            // These keys go only into the log line below.
            for (String key : driver.getPendingHMSes().keySet()) {
                ids.append(" " + key);
            }

            Log.i(TAG, "Added to pending " + message.getOrderId() + " all ids " + ids);
            driver.addPendingHms(app, message);
            return false;
        }

        if ("offer-notification".equals(type) && !acceptOffer) {
            // The reason is picked in a fixed priority: scrubbed, then offer screen showing,
            // going-home mismatch, under one second left, then the stored auto-reject reason.
            // "unknown" remains when none applies, for example a driver who is off shift. An offer
            // that was scrubbed and has also expired reports "previously_scrubbed".
            String reason = "unknown";
            if (cache.orderWasScrubbed(message.getOrderId())) {
                reason = "previously_scrubbed";
            } else if (prefs.isOfferingJob()) {
                reason = "offer_screen";
            } else if (goingHomeModeEnabled && !message.isGoingHomeJob()) {
                reason = "in_going_home_mode";
            } else if (message.expirationInSeconds(app) < 1) {
                reason = "offer_under_1_sec";
            } else {
                String tmpReason = prefs.getAutoRejectOffersReason();
                if (!TextUtils.isEmpty(tmpReason)) {
                    reason = tmpReason;
                }
            }

            Log.i(TAG, "offerType:" + type + " Reason: " + reason + " so auto-decline");

            // The last location may be null, and then the latitude, longitude and accuracy are
            // sent as null.
            final Location location = app.getHailoLocationClient().getLastLocation();

            // An immediate decline is sent only when the city has no pending offers, processing is
            // forced, or under a second is left. For example, in a pending-offers city with 10
            // seconds left and no forcing, nothing is declined here and the offer is parked below.
            if (!canAddToPendingHms(forcePending) || message.expirationInSeconds(app) < 1) {
                // Decline the offer, passing the auto-reject reason
                DeclineJobTask declineJobTask = new DeclineJobTask(app, message.getOrderId(), true,
                        location != null ? String.valueOf(location.getLatitude()) : null,
                        location != null ? String.valueOf(location.getLongitude()) : null,
                        location != null ? String.valueOf(location.getAccuracy()) : null,
                        System.currentTimeMillis(), I18nManager.getCity().getCityNameShort(),
                        reason);

                TransactionManagerService.scheduleNonBlockingTask(declineJobTask, app);
            }

            // An offer with under a second left always takes the expiry event, even in
            // pending-offer cities, so it is never parked.
            if (message.expirationInSeconds(app) < 1) {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(),
                        "jobofferAutoReject1s");
            } else if (canAddToPendingHms(forcePending)) {
                Log.i(TAG, "Added to pending");
                driver.addPendingHms(app, message);
                // A parked offer returns before the processed timestamp and the delayed-offer
                // event below are recorded.
                return false;
            } else {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(), "jobofferAutoReject");
            }

            // The processing time is stamped just before the delayed-offer event is sent with this
            // message.
            message.setProcessedAtMillis(System.currentTimeMillis());
            //Send system event
            SystemEventUtils.sendJobOfferDelayedEvent(app, message,
                    "previously_scrubbed".equals(reason) ? "customerScrub" : "autoRejected");

        } else if ("checkin".equals(type) && !acceptCheckin) {
            // The rejected checkin is scrubbed on the server with code 5003, and no job is created
            // locally.
            Log.i(TAG, "Checking job that will be auto rejected");

            final Location location = app.getHailoLocationClient().getLastLocation();

            JobScrubTaskNonBlockingTask scrubTask = new JobScrubTaskNonBlockingTask(app,
                    driver.getDriverId(), message.getOrderId(), 5003, "Cannot accept PwH job",
                    location != null ? String.valueOf(location.getLatitude()) : null,
                    location != null ? String.valueOf(location.getLongitude()) : null,
                    location != null ? String.valueOf(location.getAccuracy()) : null,
                    I18nManager.getCity().getCityNameShort());

            TransactionManagerService.scheduleNonBlockingTask(scrubTask, app);

        } else if ("offer-notification".equals(type)) {
            Log.i(TAG, "Offer that will be processed");

            // Recording the offering order id before the offer screen opens lets isDuplicatedOffer
            // drop repeats of this order and lets scrub handling match it.
            prefs.setOfferingJobOrderid(message.getOrderId());
            //Start job offer service for sound
            app.startService(new Intent(app, JobOfferService.class).putExtra(
                    JobOfferService.JOB_OFFER_EXTRA_PLAY_SOUND_SECONDS,
                    message.expirationInSeconds(app)));
            //Make sure the offer is tagged as displayed
            message.setWasDisplayed(true);
            // Sound runs for the seconds left until expiry, and the message is passed to
            // HomeActivity, where CLEAR_TOP brings the existing home screen forward.
            message.setProcessedAtMillis(System.currentTimeMillis());
            context.startActivity(new Intent(context, HomeActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                    "extra_key_show_job_offer", message));

        } else if ("checkin".equals(type)) {

            Log.i(TAG, "Checkin that will be processed");

            // process pay with hailo, place it in DB, set and update driver
            new AsyncTask<Void, Void, HailoJob>() {
                @Override
                protected HailoJob doInBackground(Void... params) {
                    // create job
                    HailoJob job;

                    // The order id serves as both identifiers, the start time is in epoch seconds,
                    // the state starts at "driver-pob", and the fare screen config is built from
                    // the message's tip percentage.
                    job = new HailoJob(message.getOrderId(), message.getOrderId(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                            message.getPhone(), 2, 0d, null, null,
                            "driver-pob", message.getName(), message.getCredit(),
                            driver.getDriverId(), 0d, 0d, true, false, false, 0,null,null, false,false, "unknown_job_type",
                            JobUtils.createPayWithHailoFareScreenConfig(app, message.getTipPercentage()),
                            I18nManager.getCity().getHailoJobMaxUnverifiedFare(), null, null, null, null, false, 0.0);

                    // Insert job into DB
                    JobsDBHelper jobsDBHelper = app.getJobsDbHelper();
                    // Blocking on the insert Future is allowed because this runs on the AsyncTask
                    // worker thread. A negative row id or an exception nulls the job, so no
                    // polling starts and onPostExecute does nothing.
                    Future<Long> future = jobsDBHelper.insert(job);
                    try {
                        if (future.get() < 0) {
                            Log.e(TAG, "Inserting job into DB failed!!");
                            job = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to insert into DB", e);
                        job = null;
                    }

                    // Fetch job info
                    if (job != null) {
                        // Job info polling is scheduled only after the row is stored.
                        JobInfoTask task = new JobInfoTask(app, driver.getDriverId(),
                                job.getJobId(), I18nManager.getCity().getCityNameShort());
                        // polled until stopPolling says it is done
                        task.setPriority(NonBlockingTask.PRIORITY_POLL);
                        TransactionManagerService.scheduleNonBlockingTask(task, app, true);
                    }

                    return job;
                }

                @Override
                protected void onPostExecute(HailoJob job) {
                    // This runs on the main thread. A scrub that arrived for this order while the
                    // insert was running blocks the job from becoming current, because the scrub
                    // branch records the order id in the cache.
                    if (job != null && !app.getCache().orderWasScrubbed(message.getOrderId())) {
                        // The job is saved on the driver before the ack is sent and before offers
                        // are switched off with "driver_on_job".
                        driver.setCurrentJob(app, job, true);
                        driver.save(app);

                        // Send job-checkin-ack
                        new CheckinAckTask(app, message.getOrderId()).execute();

                        // Update UI
                        app.startActivity(new Intent(app, HomeActivity.class).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
                        MixPanelUtils.sendEvent(app, "PwH job initiated", null);
                        //Stop the driver from getting offers
                        JobUtils.onHailoJobsOff(app, "driver_on_job");
                    }
                }
            }.execute();

            // The checkin sound plays right away, without waiting for the insert, so it also plays
            // when the insert later fails.
            app.getAudioManager().playPwhJobSound();
        } else if ("changetip".equals(type) && driver.getCurrentJob() != null
                && driver.getCurrentJob().getOrderId() != null
                && driver.getCurrentJob().getOrderId().equals(message.getOrderId())) {

            // A tip change counts only for the current job with the same order id; any other falls
            // through to the final ignore branch.
            Log.i(TAG, "Change tip that is being processed");

            HailoJob job = driver.getCurrentJob();
            job.setAutoTip(message.getTipPercentage());
            // The new tip is written to the database through a scheduled update, and the driver is
            // then saved.
            job.scheduleDbUpdate(app);

            driver.save(app);
        } else if (("early-scrub".equals(type) || "late-scrub".equals(type)
                || "system-scrub".equals(type) || "checkin-scrub".equals(type))
                && !"0".equals(driver.getShiftId())
                && (prefs.isOfferingJob() || driver.getJobByOrderId(message.getOrderId()) != null)) {
            // Scrubs are only handled on shift, and only while offering or when the driver holds the order

            Log.i(TAG, "Processing scrub message");

            // The order is marked scrubbed first, so later offers or checkins for it are refused
            // and a checkin whose insert is still running does not become the current job.
            cache.addHailoScrubbedOrderId(message.getOrderId());

            // While offering, a scrub for a different order is only recorded and does not change
            // the screen.
            if (prefs.isOfferingJob()) {
                // Only care if this is that offer
                if (message.getOrderId().equals(prefs.getOfferingJobOrderId())) {
                    //Send system event
                    SystemEventUtils.sendJobOfferDelayedEvent(app, message, "customerScrub");
                    // Cancel offer
                    context.startActivity(new Intent(context, HomeActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("extra_key_job_offer_canceled", true)
                            .putExtra("extra_key_allocated_to_another_driver",
                                    message.wasAllocatedToAnotherDriver()));
                }
            } else {
                // The branch condition guarantees that getJobByOrderId finds the job here, because
                // the driver is not offering; getScrubMessageId picks the body text for the scrub
                // type.
                context.startActivity(new Intent(context, JobScrubActivity.class).putExtra(
                        "extra_scrub_message", getScrubMessageId(type)).putExtra(
                        "extra_job_id", driver.getJobByOrderId(message.getOrderId()).getJobId()).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
            }

            // Each scrub type sends its own debug event name.
            if ("early-scrub".equals(type)) {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(), "jobEarlyScrubReceived");
            } else if ("late-scrub".equals(type)) {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(), "jobLateScrubReceived");
            } else if ("checkin-scrub".equals(type)) {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(), "checkinScrubReceivedPWH");
            } else if ("system-scrub".equals(type)) {
                SystemEventUtils.sendDebugJobEvent(app, message.getOrderId(), "jobSystemScrubReceived ");
            }
            // The offer sound is stopped only when the scrub is for the order currently offered.
            if (message.getOrderId().equals(prefs.getOfferingJobOrderId())) {
                stopOfferSound(app);
            }
        } else if ("offer-cancelled".equals(type)) {
            Log.i(TAG, "Processing offer canceled, isOfferingJob=" + prefs.isOfferingJob());

            // The cancellation screen opens only while an offer is showing. The stop-sound request
            // below is sent in every case, and JobOfferService ignores it when nothing is playing.
            if (prefs.isOfferingJob()) {
                // offer has been cancelled
                context.startActivity(new Intent(context, HomeActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("extra_key_job_offer_canceled", true)
                        .putExtra("extra_key_allocated_to_another_driver",
                                message.wasAllocatedToAnotherDriver()));
            }

            stopOfferSound(app);

        } else if ("job-destination".equals(type)) {
            Log.i(TAG, "Processing job destination message");

            if (driver == null) {
                return true;
            }
            HailoJob currentJob = driver.getCurrentJob();

            // A destination update with no current job is treated as handled and ignored.
            if (currentJob == null) {
                // no current job do nothing
                return true;
            }

            // With more than one address, the second entry is used, otherwise the first. For
            // example, ["A","B","C"] gives "B" and ["A"] gives "A"; a null or empty list leaves
            // the destination unchanged.
            List<String> destinationAddrs = message.getDestinationAddressStrings();
            if (!(destinationAddrs == null || destinationAddrs.isEmpty())) {
                // If no destinations are supplied, do nothing.
                currentJob.setDestinationAddress(new HailoGeocodeAddress((destinationAddrs == null || destinationAddrs.isEmpty()) ? "" : destinationAddrs.get(destinationAddrs.size() > 1 ? 1 : 0),
                        message.getDestinationLatitude(), message.getDestinationLongitude()));
                // The new destination is saved to the database through a scheduled update.
                currentJob.scheduleDbUpdate(app);
            }
        } else if ("fastpay-notification".equals(type)) {
            // FastPay data received during an offer is stored on the driver and saved until the
            // offer is resolved; otherwise the notification screen opens at once.
            if (prefs.isOfferingJob()) {
                // if driver is offering a job, stash this away until the offer is determined
                if (driver != null) {
                    driver.setFastPayHmsJson(message.getFastPayHms());
                    driver.save(app);
                }
            } else {
                // Display a FastPay notification right away
                app.startActivity(FastPayNotificationActivity.getLaunchIntent(app, message));
            }

        } else if ("send-logs".equals(type)) {
            // send logs
            WakefulIntentService.sendWakefulWork(app, ExportLogsService.class);
        } else {

            // This fallback catches unknown types, and also tip changes or scrubs whose extra
            // conditions failed, and logs the driver's state for diagnosis.
            if (cache.getDriver() == null) {
                Log.e(TAG, "*****Ignoring HMS***** Driver == null");
            } else {
                Log.e(TAG, "*****Ignoring HMS***** Driver: " + cache.getDriver()
                        + ", currentJobId: " + driver.getJobDbId() + ",  ShiftId: "
                        + driver.getShiftId() + ", AutoRejectReason: "
                        + prefs.getAutoRejectOffersReason());
            }
        }
        // Every branch that does not return early reaches this line and reports the message as
        // handled.
        return true;
    }

    /**
     * This sends the stop extra to JobOfferService, which acts only while a sound is playing and
     * then stops itself.
     */
    private static void stopOfferSound(HailoDriverApplication app) {
        Intent stopIntent = new Intent(app, JobOfferService.class);
        stopIntent.putExtra(JobOfferService.JOB_OFFER_EXTRA_STOP_SOUND, true);
        app.startService(stopIntent);
    }

    /**
     * Early and checkin scrubs share one body, late scrubs have their own, and any other type gets
     * the system scrub body.
     */
    private static int getScrubMessageId(String type) {
        if ("late-scrub".equals(type)) {
            return R.string.late_scrub_body;
        } else if ("early-scrub".equals(type) || "checkin-scrub".equals(type)) {
            return R.string.early_scrub_body; //early and checkin have the same message
        } else {
            return R.string.system_scrub_body;
        }
    }

}
