/*
 * Fetches the list of available pre-booked jobs once per intent on the IntentService worker
 * thread, blocking until the task finishes. The filter position is the driver's saved filter
 * coordinates, or the current location when the filter type is NEAR_ME and a location is known.
 * With no driver, the coordinates are 0.0 and the type is empty; cities that hide prebook filters
 * also send zeroes and an empty type.
 */
package com.renmelia.driver.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.services.blocking_tasks.GetAvailablePreBookJobsTask;
import com.renmelia.utils.Log;

import java.util.concurrent.ExecutionException;

public class JobsPollingService extends IntentService {

    private static final String TAG = JobsPollingService.class.getName();

    public JobsPollingService() {
        super(JobsPollingService.class.getName());
    }

    /**
     * Fetches the available pre-booked jobs using the driver's prebook filter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            HailoDriverApplication application = (HailoDriverApplication) getApplication();
            Location location = application.getHailoLocationClient().getLastLocation();

            Driver driver = application.getCache().getDriver();
            // The latitude and longitude are each chosen the same way: the saved value, replaced
            // by the live location only in NEAR_ME mode with a known location.
            double filterPrebookFilterLat = driver != null ? driver
                    .getPrebookFilterLat() : 0.0;
            if (driver != null
                    && driver.getPrebookFilterType() == Driver.PrebookFilterType.NEAR_ME
                    && location != null) {
                filterPrebookFilterLat = location.getLatitude();
            }
            double filterPrebookFilterLon = driver != null ? driver
                    .getPrebookFilterLon() : 0.0;
            if (driver != null
                    && driver.getPrebookFilterType() == Driver.PrebookFilterType.NEAR_ME
                    && location != null) {
                filterPrebookFilterLon = location.getLongitude();
            }
            // The filter type goes to the API under its API name.
            String filterPrebookFilterType = driver != null ? driver
                    .getPrebookFilterType().getApiName() : "";

            // Prebook filters are disabled for this city, so send no filter
            if (!I18nManager.getCity().isShowPrebookFilters()) {
                filterPrebookFilterLat = 0f;
                filterPrebookFilterLon = 0f;
                filterPrebookFilterType = "";
            }

            GetAvailablePreBookJobsTask task = new GetAvailablePreBookJobsTask(
                    application,
                    null,
                    location != null ? String.valueOf(location.getLatitude()) : null,
                    location != null ? String.valueOf(location.getLongitude()) : null,
                    location != null ? String.valueOf(location.getAccuracy()) : null,
                    filterPrebookFilterLat, filterPrebookFilterLon, filterPrebookFilterType);

            // Calling get() blocks until the task completes. Interruption or a failure inside the
            // task is only logged, with no retry until the next intent.
            task.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "exception while getting list of jobs", e);
        }
    }

}
