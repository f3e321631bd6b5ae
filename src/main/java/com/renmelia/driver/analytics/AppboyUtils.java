/*
 * Pushes the logged-in driver's identity and custom user attributes to the Appboy SDK held by the
 * application object. The setters act on whichever user the SDK currently holds, so updateUserId
 * should run first for attributes to reach the driver.
 */
package com.renmelia.driver.analytics;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.utils.Log;

public class AppboyUtils {
    private static final String TAG = AppboyUtils.class.getSimpleName();
    
    /**
     * Without a cached driver the call does nothing, and the SDK's current user stays as it was.
     */
    public static void updateUserId(HailoDriverApplication application) {
        // set User Id only if a driver is logged in
        final Driver driver = application.getCache().getDriver();
        if (driver != null) {
            application.getAppboy().changeUser(driver.getDriverId());
        }
    }
    
    public static void setAttribute(HailoDriverApplication application, String attributeName, boolean value) {
        // setCustomUserAttribute reports failure only through its boolean result, which is turned
        // into an error log here rather than an exception.
        if (!application.getAppboy().getCurrentUser().setCustomUserAttribute(attributeName, value)) {
            Log.e(TAG, "Failed to set attribute " + attributeName + " to " + value);
        }
    }
    
    public static void setAttribute(HailoDriverApplication application, String attributeName, String value) {
        if (!application.getAppboy().getCurrentUser().setCustomUserAttribute(attributeName, value)) {
            Log.e(TAG, "Failed to set attribute " + attributeName + " to " + value);
        }
    }
    
    public static void setAttributeDateToNow(HailoDriverApplication application, String attributeName) {
        if (!application.getAppboy().getCurrentUser().setCustomUserAttributeToNow(attributeName)) {
            Log.e(TAG, "Failed to set attribute " + attributeName);
        }
    }
}
