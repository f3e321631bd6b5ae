/*
 * Builds and schedules system events for the driver API. sendSystemEvent gathers the cached
 * driver, its current job, the last known location and the city, and hands them to
 * TransactionManagerService as a SystemEventTask; the other methods wrap it with a fixed event
 * type and an "event" attribute.
 */
package com.renmelia.driver.utils;

import android.location.Location;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.SystemEventTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SystemEventUtils {

	/**
     * Sends a system event to the driver API.
     * 
     * @param context
     * @param eventType The event type
     * @param jobId The job ID, or <code>null</code>
     * @param attributes Optional attributes
     */
    public static void sendSystemEvent(HailoDriverApplication context, String eventType, String jobId, Map<String, String> attributes) {
    	Driver driver = context.getCache().getDriver();
    	Location lastLocation = context.getHailoLocationClient().getLastLocation();
    	HailoJob job = null;
    	
    	if (driver != null) {
    		job = driver.getCurrentJob();
    	}
    	
    	// A null or empty jobId falls back to the current job's ID, and stays null if there is
    	// none; with no driver the ID is "no_id", and each location field is null until a fix
    	// exists. The timestamp is truncated to whole seconds, e.g. 12,345 ms becomes 12.
    	TransactionManagerService.scheduleNonBlockingTask(new SystemEventTask(
		    	context, 
		    	eventType, 
		    	(driver != null) ? driver.getDriverId() : "no_id",
		    	!android.text.TextUtils.isEmpty(jobId) ? jobId : ((job != null) ? job.getJobId() : null),
		    	TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), 
		    	(lastLocation != null) ? String.valueOf(lastLocation.getLatitude()) : null,
		    	(lastLocation != null) ? String.valueOf(lastLocation.getLongitude()) : null,
		    	(lastLocation != null) ? String.valueOf(lastLocation.getAccuracy()) : null,
		    	I18nManager.getCity().getCityNameShort(), 
		    	attributes), context);
    }
    
    public static void sendDebugJobEvent(HailoDriverApplication context, String orderId, String event) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("event", event);
        SystemEventUtils.sendSystemEvent(context, "jobDebug", orderId, attributes);
    }

    public static void sendJobOfferDelayedEvent(HailoDriverApplication context, HmsMessage message, String event) {
        // Only cities with pending offers report this; otherwise nothing is sent.
        if (I18nManager.getCity().isPendingOffers()) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            attributes.put("event", "jobOfferDelayedEvent");
            attributes.put("queued", String.valueOf(message.isWasDelayed()));
            attributes.put("displayed", String.valueOf(message.isWasDisplayed()));
            attributes.put("outcome", event);
            attributes.put("maxDelay", String.valueOf(I18nManager.getCity().getMaxOfferPendingSec()));
            // Delay in milliseconds from creation to processing, e.g. created at 1000 and
            // processed at 3500 gives "2500"; maxDelay is in seconds, so the two use different
            // units.
            attributes.put("delay", String.valueOf(message.getProcessedAtMillis() - message.getCreatedAtMillis()));

            SystemEventUtils.sendSystemEvent(context, "jobDebug", message.getOrderId(), attributes);
        }
    }

    public static void sendMigrationEvent(HailoDriverApplication context, String event) {
    	Map<String, String> attributes = new HashMap<String, String>();
    	attributes.put("event", event);
    	// Passing null as the job ID makes sendSystemEvent use the current job's ID, if any.
    	SystemEventUtils.sendSystemEvent(context, "mytaxiMigrationDRV", null, attributes);
    }
}
