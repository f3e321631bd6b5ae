/*
 * Builds Mixpanel event properties and people profiles for the driver app. sendEvent is the main
 * path: it replaces the super properties with a fresh set from getCommonProperties, re-identifies
 * the user through setIdentityAndPeople, then tracks the event. Identity state lives in static
 * fields shared by all callers: the cached API instance, the last identified driver id, and a
 * per-process random id used while nobody is logged in. The meter and migration helpers only
 * return JSON objects and send nothing themselves, while the increment helpers update people
 * counters directly.
 */
package com.renmelia.driver.analytics;

import android.location.Location;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tools to easily send events and associated properties to Mixpanel.
 */
public class MixPanelUtils {

    private static final String TAG = MixPanelUtils.class.getSimpleName();

    // GOOGLE PROJECT NUMBER
    private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    /* Stores the last driver id we identified. */
    private static String lastDriverId;

    /**
     * Filled lazily by sendEvent from the application and then reused; incrementWithParams and
     * setIdentityAndPeople fetch the instance from the application each time instead.
     */
    private static MixpanelAPI mixpanel = null;

    /**
     * One formatter shared by all calls; it uses the device's default time zone and writes no zone
     * offset, e.g. 0 ms in a UTC zone gives 1970-01-01T00:00:00.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.ENGLISH);

    /**
     * Each counter update writes one property per entry, so adding a period here adds a counter to
     * every increment helper.
     */
    private static final String[] RESET_PERIODS = {"Total", "Day", "Week", "Month"};

    // random id used while no driver is logged in
    private static final String RANDOM_DRIVER_ID = UUID.randomUUID().toString();

    /**
     * Returns an empty object when tracking is disabled; a JSONException stops filling midway, and
     * the partly filled object is still returned.
     */
    private static JSONObject getCommonProperties(HailoDriverApplication application) {
        JSONObject jsonObject = new JSONObject();
        if (isMixpanelEnabled(application)) {
            try {

                Driver driver = application.getCache().getDriver();
                if (driver != null) {
                    // The driver id is added only once the city configuration is loaded, the same
                    // condition setIdentityAndPeople uses before identifying the driver.
                    if (I18nManager.getCity().hasCityConfig()) {
                        jsonObject.put("Driver ID", getFormattedDriverId(driver.getDriverId()));
                    }
                }
                final City city = I18nManager.getCity();
                if (city.hasCityConfig()) {
                    jsonObject.put("Hailo City", city.getCityNameShort());
                }

                // TextUtils.isEmpty treats null and "" alike, so the driver counts as available
                // whenever no auto-reject reason is stored.
                jsonObject.put("Available", TextUtils
                        .isEmpty(application.getPreferences().getAutoRejectOffersReason()));
                // Job fields are left out when there is no current job, and because sendEvent
                // clears super properties first, a finished job's id does not carry over to later
                // events.
                if (driver != null && driver.getCurrentJob() != null) {
                    jsonObject.put("Job ID", driver.getCurrentJob().getJobId());
                    jsonObject.put("Pay with Hailo job", driver.getCurrentJob().isPayWithHailo());
                }

                // The key is always written, so events from logged-out sessions report 0 instead
                // of leaving it out.
                if (driver != null) {
                    jsonObject.put("Completed Jobs", driver.getCompletedJobs());
                } else {
                    jsonObject.put("Completed Jobs", 0);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Returns true unconditionally, so every check on it in this class passes.
     */
    private static boolean isMixpanelEnabled(HailoDriverApplication application) {
        return true;
    }

    /**
     * Prefixes the driver id with "driver-".
     */
    private static String getFormattedDriverId(String driverId) {
        // For example "1234" becomes "driver-1234".
        return "driver" + "-" + driverId;
    }

    /**
     * Identifies the current driver (or a random id when no driver is logged in) and updates
     * their people properties.
     */
    public static void setIdentityAndPeople(HailoDriverApplication application) {

        if (isMixpanelEnabled(application)) {

            final MixpanelAPI api = application.getMixpanel();

            if (api != null) {
                final Driver driver = application.getCache().getDriver();
                // With no driver, events go to the random id; clearing lastDriverId forces a full
                // identify the next time a driver appears, even if it is the same one as before.
                if (driver == null) {
                    api.identify(RANDOM_DRIVER_ID);
                    api.getPeople().identify(RANDOM_DRIVER_ID);
                    lastDriverId = null;
                } else {

                    final MixpanelAPI.People mixpanelPeople = api.getPeople();
                    setPeopleName(application, mixpanelPeople);

                    final City city = I18nManager.getCity();

                    // Identification waits for city configuration; until then the people
                    // properties below are still set, on whatever id was identified last.
                    if (city.hasCityConfig()) {

                        mixpanelPeople.set("Hailo City", city.getCityNameShort());

                        // Identify people with driverid, if that is different from the one which
                        // already in mixpanel.
                        String driverId = getFormattedDriverId(driver.getDriverId());
                        // lastDriverId stops identify and initPushHandling from running again on
                        // every event for the same driver. It changes when a different driver is
                        // seen, and is cleared while no driver is logged in.
                        if (!driverId.equals(lastDriverId)) {
                            api.identify(driverId);
                            mixpanelPeople.identify(driverId);
                            mixpanelPeople.initPushHandling(PROJECT_NUMBER);
                            lastDriverId = driverId;
                        }
                    }
                    mixpanelPeople.set("Verified", driver.isDriverProfileVerified());

                    // Dates of 0 or less are treated as unset and not sent, so any value already
                    // on the profile stays.
                    if (driver.getRegistrationDate() > 0) {
                        mixpanelPeople.set("Registration Date",
                                getFormattedDate(driver.getRegistrationDate()));
                    }
                    if (driver.getLastGoOnShiftDate() > 0) {
                        mixpanelPeople.set("Last On Shift",
                                getFormattedDate(driver.getLastGoOnShiftDate()));
                    }
                    if (driver.getLastCompletedJobDate() > 0) {
                        mixpanelPeople.set("Last completed Job",
                                getFormattedDate(driver.getLastCompletedJobDate()));
                    }
                }
            }
        }
    }

    /**
     * Updates the Mixpanel built-in name with the driver's "pref" name, e.g. their actual firstname
     */
    private static void setPeopleName(HailoDriverApplication application,
                                      MixpanelAPI.People mixpanelPeople) {
        if (isMixpanelEnabled(application)) {
            final Driver driver = application.getCache().getDriver();
            if (driver != null) {
                // An empty or null preferred name leaves the existing $name on the profile
                // unchanged.
                String name = driver.getProfileItem("prefname").getValue();
                if (name != null && name.length() > 0) {
                    mixpanelPeople.set("$name", name);
                }
            }
        }
    }

    public static void sendEvent(HailoDriverApplication application, String event,
                                 JSONObject jsonObject) {

        if (isMixpanelEnabled(application)) {
            // Once non-null, the instance is kept for the rest of the process; a null result is
            // retried on the next event.
            if (mixpanel == null) {
                mixpanel = application.getMixpanel();
            }
            if (mixpanel != null) {
                // Refresh the super properties for the current driver.
                mixpanel.clearSuperProperties();
                // Clearing first drops keys, such as Job ID, that the new common properties no
                // longer contain.
                mixpanel.registerSuperProperties(getCommonProperties(application));
                // Identity is refreshed before track so the event is attributed to the current
                // driver or to the random id.
                setIdentityAndPeople(application);
                mixpanel.track(event, jsonObject);
            }
        }
    }

    public static JSONObject getMixPanelFailedMeterCallParams(HailoDriverApplication application,
                                                              HailoJob job, double appMeterValue) {
        // Starts from the common properties so these keys sit alongside them; with a null job only
        // the common properties are returned.
        JSONObject jsonCallParams = getCommonProperties(application);

        if (job != null) {
            try {
                jsonCallParams.put("App Meter", appMeterValue);
                jsonCallParams.put("Job", job.getJobId());
                HailoGeocodeAddress pickup = job.getPickupAddress();
                // Coordinates use six decimals joined by "x", e.g. 51.5 and -0.12 give
                // "51.500000x-0.120000".
                jsonCallParams.put("Pickup",
                        pickup == null ? "none" : String.format("%.6fx%.6f", pickup.getLatitude(),
                                pickup.getLongitude()));

                HailoGeocodeAddress dropoff = job.getDropOffAddress();
                Location location = application.getHailoLocationClient().getLastLocation();
                // The drop-off falls back to the last known device location; with neither,
                // latitude and longitude are both NaN.
                double latitude = dropoff != null ? dropoff.getLatitude() :
                        location != null ? location.getLatitude() : Double.NaN;
                double longitude = dropoff != null ? dropoff.getLongitude() :
                        location != null ? location.getLongitude() : Double.NaN;

                // A NaN latitude means there is no end point, so Dropoff and Distance are both
                // left out.
                if (!Double.isNaN(latitude)) {
                    jsonCallParams
                            .put("Dropoff", String.format("%.6fx%.6f", latitude, longitude));
                }

                if (pickup != null && !Double.isNaN(latitude)) {
                    float[] results = new float[1];
                    Location.distanceBetween(pickup.getLatitude(), pickup.getLongitude(), latitude,
                            longitude, results);
                    // distanceBetween writes metres into results[0]; scaling by 0.001 gives
                    // kilometres with three decimals, e.g. 2500 m becomes "2.500".
                    jsonCallParams.put("Distance", String.format("%.3f", results[0] * 0.001));
                }

                jsonCallParams.put("Rate", job.getPerKmForBlackCar());
                jsonCallParams.put("Base", job.getBaseFareForBlackCar());
                jsonCallParams.put("Multiplier", 1.25);
                jsonCallParams.put("Meter", job.getServerMeter());
            } catch (Exception e) {
                // Any failure, not only a JSON one, stops adding keys, and the partly filled
                // object is returned.
                Log.e(TAG, "JSON issue", e);
            }
        }
        return jsonCallParams;
    }

    public static JSONObject getMixPanelSuccessfulMeterCallParams(
            HailoDriverApplication application, HailoJob job) {
        JSONObject jsonCallParams;
        // Same base as the failed-meter params, plus only the server meter and job id when a job
        // is given.
        jsonCallParams = getCommonProperties(application);
        if (job != null) {
            try {

                jsonCallParams.put("Meter", job.getServerMeter());
                jsonCallParams.put("Job", job.getJobId());
            } catch (Exception e) {
                Log.e(TAG, "JSON issue", e);
            }
        }
        return jsonCallParams;
    }

    public static void sendMixpanelPhoneCallEvent(HailoDriverApplication application, HailoJob job) {
        JSONObject data = new JSONObject();
        try {
            // If put throws, the event is still sent, just without the State key.
            data.put("State", job.getMixpanelState());
        } catch (JSONException e) {
            // send the data as is
        }
        MixPanelUtils.sendEvent(application, "Phone Call", data);
    }

    /**
     * Formats the date into DateTime syntax.
     */
    public static String getFormattedDate(long dateMillis) {
        // Takes milliseconds since the epoch and renders them through the shared formatter.
        return df.format(new Date(dateMillis));
    }

    /**
     * Increment the number of jobs by one for total, day, week, month.
     */
    public static void incrementNumberOfJobs(HailoDriverApplication application) {
        incrementWithParams(application, "Number of Jobs (%s)");
    }

    /**
     * Increment the number of declines by one for total, day, week, month.
     */
    public static void incrementNumberOfDeclines(HailoDriverApplication application) {
        incrementWithParams(application, "Number of Declines (%s)");
    }

    /**
     * Increment the number of ignores by one for total, day, week, month.
     */
    public static void incrementNumberOfIgnores(HailoDriverApplication application) {
        incrementWithParams(application, "Number of Ignores (%s)");
    }

    /**
     * Increment the number of shifts by one for total, day, week, month.
     */
    public static void incrementNumberOfShifts(HailoDriverApplication application) {
        incrementWithParams(application, "Number of Shifts (%s)");
    }

    private static void incrementWithParams(HailoDriverApplication application, String pattern) {
        if (isMixpanelEnabled(application)) {
            MixpanelAPI mixpanel = application.getMixpanel();
            if (mixpanel != null) {
                // For the jobs pattern this builds four keys, "Number of Jobs (Total)", "Number of
                // Jobs (Day)", "Number of Jobs (Week)" and "Number of Jobs (Month)", each with a
                // step of 1.
                Map<String, Integer> increments = new HashMap<String, Integer>();
                for (String period : RESET_PERIODS) {
                    increments.put(String.format(pattern, period), 1);
                }
                // All counters go up in a single increment call on whichever people profile was
                // last identified.
                mixpanel.getPeople().increment(increments);
            }
        }
    }

    /**
     * Builds the source flow and hard/soft migration type properties.
     */
    public static JSONObject getMixpanelSourceFlowMigrationTypeProperties(String source,
                                                                          HailoDriverApplication application) throws JSONException {
        // Unlike the other builders, this skips the common properties and lets a JSONException
        // reach the caller.
        JSONObject props = new JSONObject();
        props.put("Source Flow", source);
        Driver driver = application.getCache().getDriver();
        if (driver != null) {
            // Migration Type is omitted when no driver is cached; otherwise the driver's
            // isHardMigration result picks Hard or Soft.
            props.put("Migration Type", driver.isHardMigration(application) ? "Hard" : "Soft");
        }
        return props;
    }

}
