package com.renmelia.driver.utils;

import android.content.Intent;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.FareItem;
import com.renmelia.utils.Log;

import java.util.LinkedHashMap;

public class JobUtils {

    private static final String TAG = JobUtils.class.getSimpleName();

    /**
     * Hailo jobs on. Also sends a sync to myTaxi.
     *
     * @param app
     */
    public static void onHailoJobsOn(HailoDriverApplication app) {
        // Defaults to also syncing myTaxi.
        onHailoJobsOn(app, true);
    }

    /**
     * Hailo jobs on. Updates the notification icon and sends the jobs on broadcast.
     *
     * @param app
     * @param updateMyTaxi Whether myTaxi should be sent a sync
     */
    public static void onHailoJobsOn(HailoDriverApplication app, boolean updateMyTaxi) {
        Log.d(TAG, "onHailoJobsOn");
        Driver driver = app.getCache().getDriver();
        // Jobs have been enabled, so set notification icon
        if (driver != null && !"0".equals(driver.getShiftId())) {
            app.getNotificationManager().showHailoJobsAvailable();
        } else {
            app.getNotificationManager().removeNotification();
        }
        // Clear the reason jobs were disabled
        app.getPreferences().setAutoRejectOffersReason(null);
        app.getPreferences().setOfferingJobOrderid(null);
        // Unlike onHailoJobsOff, the broadcast and the preference reset happen even with no cached
        // driver.
        app.getLocalBroadcastManager().sendBroadcast(new Intent(BroadcastActions.HAILO_JOBS_ON));

        if (updateMyTaxi) {
            MyTaxiUtils.sendSyncIntent(app);
        }
    }

    /**
     * Hailo jobs off. Also sends a sync to myTaxi.
     *
     * @param app
     * @param reason
     */
    public static void onHailoJobsOff(HailoDriverApplication app, String reason) {
        onHailoJobsOff(app, reason, true);
    }

    /**
     * Hailo jobs off. Updates the notification icon and sends the jobs off broadcast.
     *
     * @param app
     * @param reason
     * @param updateMyTaxi Whether myTaxi should be sent a sync
     */
    public static void onHailoJobsOff(HailoDriverApplication app, String reason,
                    boolean updateMyTaxi) {
        Log.d(TAG, "onHailoJobsOff");
        Driver driver = app.getCache().getDriver();
        // With no cached driver, nothing happens: no reason is saved, no broadcast is sent and
        // there is no myTaxi sync.
        if (driver != null) {
            // Jobs have been disabled, so set notification icon
            if (!"0".equals(driver.getShiftId())) {
                app.getNotificationManager().showHailoJobsUnavailable();
            } else {
                app.getNotificationManager().removeNotification();
            }
            // Save that jobs were disabled and reason
            app.getPreferences().setAutoRejectOffersReason(reason != null ? reason : "unknown");
            app.getLocalBroadcastManager().sendBroadcast(new Intent(BroadcastActions.HAILO_JOBS_OFF));

            if (updateMyTaxi) {
                MyTaxiUtils.sendSyncIntent(app);
            }
        }
    }

    /**
     * Creates a payment configuration for pay with hailo. Meter amount is set to required.
     *
     * @param app
     * @param autoTipPercentage
     * @return a configuration.
     */
    public static LinkedHashMap<String, FareItem> createPayWithHailoFareScreenConfig(HailoDriverApplication app,
                    double autoTipPercentage) {
        // LinkedHashMap keeps the insertion order fare, tip, total, keyed by each item's uuid.
        final LinkedHashMap<String, FareItem> fareItemMap = new LinkedHashMap<String, FareItem>();
        // The meter item's upper bound is the current city's job max fare.
        final FareItem fareItem = new FareItem(app.getString(com.renmelia.driver.R.string.fare),
                        FareItem.FareItemType.METER, "fare", true, 0,
                        I18nManager.getCity().getJobMaxFare(), true);
        final FareItem tipItem = new FareItem(app.getString(com.renmelia.driver.R.string.tip),
                        FareItem.FareItemType.TIP, "tip", false,
                        autoTipPercentage, 0, false);
        final FareItem totalItem = new FareItem(
                        app.getString(com.renmelia.driver.R.string.total_uppercase),
                        FareItem.FareItemType.TOTAL, "total", false, 0,
                        0, false);
        fareItemMap.put(fareItem.getUuid(), fareItem);
        fareItemMap.put(tipItem.getUuid(), tipItem);
        fareItemMap.put(totalItem.getUuid(), totalItem);

        return fareItemMap;
    }
}
