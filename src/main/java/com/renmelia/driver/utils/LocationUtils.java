/*
 * Distance and location helpers: converting distances into the current city's units, choosing unit
 * string resources, formatting short distance labels, starting and stopping location updates
 * through the application's HailoLocationClient, and prompting the driver to open location
 * settings when location is unavailable. The city's distance display unit from I18nManager selects
 * miles when it is 0 and kilometres for any other value.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.location.HailoLocationClient.LocationSettingsState;
import com.renmelia.location.HailoLocationClient.LocationSettingsStateResult;
import com.renmelia.location.HailoLocationListener;

import java.text.DecimalFormat;

public class LocationUtils extends com.renmelia.utils.LocationUtils {

    /**
     * Gives at least one and at most two decimals with thousands grouping: 2.5 becomes "2.5" and
     * 1234.0 becomes "1,234.0".
     */
    public static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("#,##0.0#");

    /**
     * @param distance The value to convert
     * @param measuredInMiles True if the value above is measured in miles
     * @param cityDistanceIsMiles True if the distance accepted parameter in the API is measured in
     *            miles
     * @return Converted distance value
     */
    public static double convertToCityDistance(double distance, boolean measuredInMiles,
                    boolean cityDistanceIsMiles) {
        // When the city uses miles, metres are converted to miles (1609 m gives about 0.9998) and
        // miles pass through unchanged; otherwise the result is kilometres, so 2500 m gives about
        // 2.5.
        if (cityDistanceIsMiles) {
            if (!measuredInMiles) {
                distance *= 0.000621371204033494;
            }
        } else {
            if (measuredInMiles) {
                // Miles are first turned back into metres by dividing by the miles-per-metre
                // factor, then scaled to kilometres, so 1 mile gives about 1.609.
                distance = 0.001f * distance / 0.000621371204033494;
            } else {
                distance = 0.001f * distance;
            }
        }

        return distance;
    }

    public static int getDistanceUnitResourceId() {
        return I18nManager.getCity().getDistanceDisplayUnit() == 0 ? R.string.distance_miles
                        : R.string.distance_km;
    }

    public static int getShortDistanceUnitResourceId() {
        // Kilometres use the same string for the long and the short form; only miles have a
        // separate short label.
        return I18nManager.getCity().getDistanceDisplayUnit() == 0 ? R.string.distance_miles_short
                        : R.string.distance_km;
    }

    public static void requestLocationUpdatesWithDefaultParams(Context context,
                    HailoLocationListener locationListener) {
        // The application context must be a HailoDriverApplication, otherwise this cast throws
        // ClassCastException.
        HailoLocationClient hailoLocationClient =
                        ((HailoDriverApplication) context.getApplicationContext())
                                        .getHailoLocationClient();
        hailoLocationClient.requestLocationUpdates(
                        5000L,
                        locationListener);
    }

    public static void removeUpdates(Context context, HailoLocationListener locationListener) {
        HailoLocationClient hailoLocationClient =
                        ((HailoDriverApplication) context.getApplicationContext())
                                        .getHailoLocationClient();
        hailoLocationClient.removeLocationUpdates(locationListener);
    }

    public static float getDistanceInCityUnits(float distanceInMeters) {
        // Uses 1609 metres per mile rather than the factor in convertToCityDistance, so 3218 m
        // shows as exactly 2.0 miles.
        return I18nManager.getCity().getDistanceDisplayUnit() == 0 ? distanceInMeters
                        / 1609.0f : distanceInMeters / 1000.00f;
    }

    public static String getDistanceInShortFormat(Context context, float distanceInMeters) {
        // The formatted number is passed as the format argument of the short unit string.
        return context.getString(LocationUtils.getShortDistanceUnitResourceId(),
                        DISTANCE_FORMAT.format(getDistanceInCityUnits(distanceInMeters)));
    }

    public static void checkLocationAndShowFixDialog(HailoLocationClient hailoLocationClient,
                    final FragmentActivity activity, int requestCode) {
        hailoLocationClient.checkAndFixLocationSettings(activity, requestCode,
                        new LocationSettingsStateResult() {
                            @Override
                            public void onLocationSettingsStateReceived(
                                            LocationSettingsState locationSettingsState) {
                                // Only the UNAVAILABLE state opens a dialog; any other state
                                // returned by the settings check is ignored here. The positive
                                // button opens the system location settings and the deny button
                                // has no handler.
                                if (locationSettingsState == LocationSettingsState.UNAVAILABLE) {
                                    DialogUtils.showTwoButtonsDialog(activity.getApplicationContext(),
                                                    activity.getSupportFragmentManager(),
                                                    R.string.location_access,
                                                    R.string.this_requires_hailo_to_access_location,
                                                    R.string.open_settings, R.string.deny, new OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            activity.startActivity(new Intent()
                                                                            .setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                                        }
                                                    }, null, true, true);
                                }
                            }
                        });
    }
}
