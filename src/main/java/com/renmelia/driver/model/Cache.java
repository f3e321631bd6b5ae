/*
 * Holds app-wide driver state in memory: the constructor restores the driver from stored
 * preferences, setDriver replaces it and persists a non-null one, and the remaining members keep
 * flags and order IDs that live only as long as this instance.
 */
package com.renmelia.driver.model;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.DriverPreferences;

import java.util.HashSet;
import java.util.Set;

public class Cache {

    private static final String TAG = Cache.class.getSimpleName();

    // Persistent cache
    private final HailoDriverApplication app;
    private Driver driver;

	// Non-persistent cache
	private boolean needsUpdate;

    /*
     * Used to store the Hailo IDs of orders that have been scrubbed.
     */
    private Set<String> scrubbedHailoOrderIds = new HashSet<String>();

    public Cache(final HailoDriverApplication app) {
        this.app = app;

        // De-serialize shared prefs.
        DriverPreferences prefs = app.getPreferences();

        // Only load if previously logged in.
        if (prefs.getApiToken() != null && prefs.getApiToken().length() > 0) {
            driver = Driver.fromJson(prefs.getDriver(prefs.getCurrentDriverId()));
        }
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
        // Passing null clears the in-memory driver without saving anything or touching stored
        // preferences.
        if (driver != null) {
            this.driver.save(app);
            app.registerCrashlyticsTags();
        }
    }

	public void addHailoScrubbedOrderId(final String hailoOrderId) {
		scrubbedHailoOrderIds.add(hailoOrderId);
	}
	
	public boolean orderWasScrubbed(final String hailoOrderId) {
	    return scrubbedHailoOrderIds.contains(hailoOrderId);
	}
	    
	public boolean needsUpdate() {
		return needsUpdate;
	}
	
    public void setNeedsUpdate(final boolean needsUpdate) {
    	this.needsUpdate = needsUpdate;
    }
}
