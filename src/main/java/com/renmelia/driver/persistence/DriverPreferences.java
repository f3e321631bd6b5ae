/*
 * Keeps the driver app's settings in a named key-value store that it inherits from
 * RenmeLiaPreferences, through pairs of getters and setters that share one fixed key per setting.
 * Each getter supplies its own default for a missing key, and most setters write one key and call
 * apply at once. The release type is read once, when the object is built, and kept in a field that
 * setReleaseType updates together with the store. The device ID is likewise cached in an inherited
 * field after its first read, and several getters use a sentinel default (NaN, "unset", an absent
 * key) to tell "never set" apart from a real value.
 */
package com.renmelia.driver.persistence;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.persistance.RenmeLiaPreferences;
import com.renmelia.utils.Log;

/**
 * Every read goes through the inherited preferences object and every write through the inherited
 * preferencesEditor, so all instances built with the same store name read and write the same keys.
 */
public class DriverPreferences extends RenmeLiaPreferences {

    /**
     * Used as the log tag by setApiToken and setAutoRejectOffersReason.
     */
    private static final String TAG = DriverPreferences.class.getSimpleName();

    private Context context;

    /**
     * Cached copy of "release_type_key", so getReleaseType does not read the store; a value that
     * another instance writes after this one is built is not seen here.
     */
    private int releaseType;

    /**
     * Uses the store name "driver_prefs_h2"; pass a different name to the second constructor to
     * keep settings in a separate store.
     */
    public DriverPreferences(Context context) {
        this(context, "driver_prefs_h2");
    }

    public DriverPreferences(Context context, String prefName) {
        // The super call has to come first because it supplies the preferences object that the
        // release-type read below depends on.
        super(context, prefName);
        this.context = context;
        // The stored release type, 2 until setReleaseType is first called.
        releaseType = preferences.getInt("release_type_key", 2);
    }

    /**
     * Returns the cached device ID, or reads it from the stored value and stores it
     * when it is not cached yet.
     *
     * @return The device ID as a string for use in the driver's app API calls.
     */
    @Override
    public String getDeviceId() {
        // An empty string counts as not cached, the same as null, so the stored value is read
        // again in that case.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        // Reads the stored ID (null when absent), passes it through readDeviceId, then stores the
        // result with setDeviceId, so later calls return it from the field at the top of this
        // method.
        deviceId = preferences.getString("DeviceId", null);
        deviceId = readDeviceId(deviceId);
        setDeviceId(deviceId);
        return deviceId;
    }

    public void setServerTimeDeltaSeconds(long serverTimeDelta) {
        preferencesEditor.putLong("server_time_delta_key", serverTimeDelta).apply();
    }

    public long getServerTimeDeltaSeconds() {
        // Returns 0 both when the delta is zero and when it was never stored; serverTimeDeltaSet
        // tells the two apart.
        return preferences.getLong("server_time_delta_key", 0);
    }

    public boolean serverTimeDeltaSet() {
        // Checks only whether the key exists, so a stored delta of 0 still counts as set.
        return preferences.contains("server_time_delta_key");
    }

    /**
     * Debug method to get the fake driver location
     * @return the fake location, or null if none is set
     */
    public LatLng getDebugDriverLocation() {
        // NaN is the default, used as a marker that the key is missing, because 0 is a valid
        // coordinate. If only the latitude is stored, lon stays NaN and the method returns null.
        float lat = preferences.getFloat("debug_driver_lat_key", Float.NaN);
        float lon = preferences.getFloat("debug_driver_lon_key", Float.NaN);
        return !Float.isNaN(lat) && !Float.isNaN(lon) ? new LatLng(lat, lon) : null;
    }

    public void setDebugDriverLocation(LatLng loc) {
        // Passing null removes both keys together so that no half-stored location is left behind.
        if (loc == null) {
            preferencesEditor.remove("debug_driver_lat_key");
            preferencesEditor.remove("debug_driver_lon_key");
        } else {
            // Coordinates are narrowed from double to float. Between 32 and 64 degrees a float
            // changes in steps of about 0.0000038 degrees, so the location read back can differ
            // slightly from the one saved.
            preferencesEditor.putFloat("debug_driver_lat_key", (float)loc.latitude);
            preferencesEditor.putFloat("debug_driver_lon_key", (float)loc.longitude);
        }
        // A single apply covers both edits in either branch.
        preferencesEditor.apply();
    }

    public void setDriverLastLoginUsername(String userName) {
        preferencesEditor.putString("driver_last_login_user", userName).apply();
    }

    public String getDriverLastLoginUsername() {
        // Defaults to an empty string, while the driver ID and the offer order ID default to null.
        return preferences.getString("driver_last_login_user", "");
    }

    public String getCurrentDriverId() {
        return preferences.getString("current_driver_id", null);
    }

    public void setCurrentDriverId(String driverId) {
        preferencesEditor.putString("current_driver_id", driverId).apply();
    }

    public boolean isDebugGoogleGeocoderOverLimit() {
        return preferences.getBoolean("debug_google_geocoder_over_limit", false);
    }

    public void setDebugGoogleGeocoderOverLimit(boolean isGoogleGeocoderOverLimit) {
        preferencesEditor.putBoolean("debug_google_geocoder_over_limit", isGoogleGeocoderOverLimit).apply();
    }

    public int getReleaseType() {
        return releaseType;
    }

    public void setReleaseType(int type) {
        // The assignment inside the put keeps the field and the stored value equal, and the field
        // changes before the write is applied.
        preferencesEditor.putInt("release_type_key", releaseType = type).apply();
    }

    /**
     * True if driver is currently in the process of offering a job
     * @return
     */
    public boolean isOfferingJob() {
        // Both a missing order ID and an empty one mean that no offer is in progress, so storing
        // "" ends the offering state in the same way that null does.
        return !TextUtils.isEmpty(preferences.getString("job_offer_order_id", null));
    }

    /**
     * Returns the order id of the job that the driver is currently in the process of
     * offering, or null if not offering a job
     * @return
     */
    public String getOfferingJobOrderId() {
        return preferences.getString("job_offer_order_id", null);
    }

    public void setOfferingJobOrderid(String orderId) {
        preferencesEditor.putString("job_offer_order_id", orderId).apply();
    }

    /**
     * True if driver is started a job
     * @return
     */
    public boolean isOnHailoJob() {
        return preferences.getBoolean("is_on_hailo_job", false);
    }

    /**
     * Sets whether the driver is started a Hailo job
     */
    public void setOnHailoJob(boolean onJob) {
        preferencesEditor.putBoolean("is_on_hailo_job", onJob).apply();
    }

    public boolean isOnStreetJob() {
        // Always returns false and reads nothing from the store.
        return false;
    }

    public void setLastDownloadedApk(String value) {
        preferencesEditor.putString("LAST_DOWNLOADED_APK", value).apply();
    }

    @Override
    public void setApiToken(String apiToken) {
        // The base setter runs first, and a stack trace is logged afterwards whenever the token is
        // null or empty.
        super.setApiToken(apiToken);
        if (TextUtils.isEmpty(apiToken)) {
            Log.logStack(TAG, "Setting token to null");
        }
    }

    public void setAutoRejectOffersReason(String reason) {
        Log.d(TAG, "Set auto reject reason=" + reason);
        // A null reason removes the key, so the getter returns null afterwards. An empty string is
        // stored as it is and comes back as "".
        if (reason == null) {
            preferencesEditor.remove("auto_reject_offers_reason");
        } else {
            preferencesEditor.putString("auto_reject_offers_reason", reason);
        }
        preferencesEditor.apply();
    }

    public String getAutoRejectOffersReason() {
        return preferences.getString("auto_reject_offers_reason", null);
    }

    /**
     * Save the driver availability
     * @param available
     */
    public void setSavedDriverAvailability(boolean available) {
        // Saved separately from any live availability state; the getter returns false when nothing
        // has been saved.
        preferencesEditor.putBoolean("auto_reject_saved_driver_availability", available).apply();
    }

    public boolean getSavedDriverAvailability() {
        return preferences.getBoolean("auto_reject_saved_driver_availability", false);
    }

    public void setCityConfigurationHash(String configurationHash) {
        preferencesEditor.putString("city_configuration_hash", configurationHash).apply();
    }

    public String getCityConfigurationHash() {
        return preferences.getString("city_configuration_hash", null);
    }

    /**
     *
     * @param configurationDescriptor city configuration description
     */
    public void setCityConfiguration(String configurationDescriptor) {
        preferencesEditor.putString("city_configuration", configurationDescriptor).apply();
    }

    public String getCityConfiguration() {
        return preferences.getString("city_configuration", null);
    }

    /**
     *
     * @param driverJson raw json representation of the driver record.
     * @param driverId variable used as the key to differentiate caches for different driver profiles
     */
    public void setDriver(String driverJson, String driverId) {
        // The key is "driver_cache" followed by the ID, so driver "42" is stored under
        // "driver_cache42". A null ID gives "driver_cachenull" through string concatenation, and
        // every profile has its own cached JSON.
        preferencesEditor.putString("driver_cache" + driverId, driverJson);
        preferencesEditor.apply();
    }

    /**
     *
     * @param driverId variable used as the key to differentiate different driver profiles
     */
    public String getDriver(String driverId) {
        // Must be called with the same ID that was passed to setDriver; the result is null when
        // nothing was cached for that ID.
        return preferences.getString("driver_cache" + driverId, null);
    }

    public boolean isSkipTour() {
        return preferences.getBoolean("skip_tour", false);
    }

    public void setSkipTour(boolean skipTour) {
        preferencesEditor.putBoolean("skip_tour", skipTour).apply();
    }

    public void setApiEndpoint(String apiServer) {
        preferencesEditor.putString("api_endpoint", apiServer).apply();
    }

    public void setHmsEndpoint(String hmsServer) {
        preferencesEditor.putString("hms_endpoint", hmsServer).apply();
    }

    public String getApiEndpoint() {
        return preferences.getString("api_endpoint", null);
    }

    public String getHmsEndpoint() {
        return preferences.getString("hms_endpoint", null);
    }

    public long getEndpointsUpdateTimestamp() {
        // Returns 0 when the endpoints have never been updated, which puts any time check against
        // it as far in the past as possible.
        return preferences.getLong("endpoints_update_timestamp", 0);
    }

    public void setEndpointUpdateTimestamp(long timestamp) {
        preferencesEditor.putLong("endpoints_update_timestamp", timestamp).apply();
    }

    /**
     * Debugging methods
     */

    public void setDebugApiEndpoint(String debugApiEndPoint) {
        preferencesEditor.putString("debug_api_endpoint_key", debugApiEndPoint).apply();
    }


    public String getDebugApiEndpoint() {
        // The debug endpoints default to an empty string, while getApiEndpoint and getHmsEndpoint
        // default to null; callers have to test for each default accordingly.
        return preferences.getString("debug_api_endpoint_key", "");
    }

    public void setDebugHmsEndpoint(String debugHmsEndPoint) {
        preferencesEditor.putString("debug_hms_endpoint_key", debugHmsEndPoint).apply();
    }

    public String getDebugHmsEndpoint() {
        return preferences.getString("debug_hms_endpoint_key", "");
    }

    public boolean isTrackingEnabled() {
        return preferences.getBoolean("tracking_enabled", false);
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        preferencesEditor.putBoolean("tracking_enabled", trackingEnabled).apply();
    }

    public void setHmsConnected(boolean hmsConnected) {
        preferencesEditor.putBoolean("hms_connected", hmsConnected).apply();
    }

    public boolean isHmsConnected() {
        return preferences.getBoolean("hms_connected", false);
    }

    public void setJobOfferSound(boolean isJobOfferSound) {
        preferencesEditor.putBoolean("debug_job_offer_sounds", isJobOfferSound).apply();
    }

    public boolean isJobOfferSound() {
        // Defaults to true, so job-offer sounds stay on until they are switched off.
        return preferences.getBoolean("debug_job_offer_sounds", true);
    }

    public boolean isNextJobBannerDisplayed() {
        return preferences.getBoolean("next_job_banner_displayed", false);
    }

    public void setNextJobBannerDisplayed(boolean nextJobBannerDisplayed) {
        preferencesEditor.putBoolean("next_job_banner_displayed", nextJobBannerDisplayed).apply();
    }

    public void setEnablePriorityDriver(boolean enablePriorityDriver) {
        preferencesEditor.putBoolean("debug_enable_priority_driver", enablePriorityDriver).apply();
    }

    public boolean isEnablePriorityDriver() {
        return preferences.getBoolean("debug_enable_priority_driver", false);
    }

    public void setFakePriorityData(boolean fakePriorityData) {
        preferencesEditor.putBoolean("debug_fake_priority_data", fakePriorityData).apply();
    }

    public boolean isFakePriorityData() {
        return preferences.getBoolean("debug_fake_priority_data", false);
    }

    public void setEnableSoonToClear(boolean enable) {
        preferencesEditor.putBoolean("debug_enable_soon_to_clear", enable).apply();
    }

    public boolean isEnableSoonToClear() {
        return preferences.getBoolean("debug_enable_soon_to_clear", false);
    }

    public String getApplicationVersion(Context context) {
        // When no override is stored, the default is worked out again on each call from
        // MiscUtils.getVersion. clearApplicationVersion removes the override and brings back this
        // fallback.
        return preferences.getString("debug_application_version", MiscUtils.getVersion(context));
    }

    public void setApplicationVersion(String applicationVersion) {
        preferencesEditor.putString("debug_application_version", applicationVersion).apply();
    }

    public void clearApplicationVersion() {
        preferencesEditor.remove("debug_application_version").apply();
    }

    public void setDebugGenerateRandomPrebooks(boolean isDebugGenerateRandomPrebooks) {
        preferencesEditor.putBoolean("debug_generate_random_prebooks", isDebugGenerateRandomPrebooks).apply();
    }

    public boolean isDebugGenerateRandomPrebooks() {
        return preferences.getBoolean("debug_generate_random_prebooks", false);
    }

    public void setDebugStatsEnabled(boolean isDebugStatsEnabled) {
        preferencesEditor.putBoolean("debug_stats_enabled", isDebugStatsEnabled).apply();
    }

    public boolean isDebugStatsEnabled() {
        return preferences.getBoolean("debug_stats_enabled", false);
    }

    public void setDebugFastPayFakeCountriesEnabled(boolean enabled) {
        preferencesEditor.putBoolean("debug_fastpay_fake_countries_enabled", enabled).apply();
    }

    public boolean isDebugFastPayFakeCountriesEnabled() {
        return preferences.getBoolean("debug_fastpay_fake_countries_enabled", false);
    }

    public void setDebugEnableMixpanel(boolean isDebugEnableMixpanel) {
        preferencesEditor.putBoolean("debug_enable_mixpanel", isDebugEnableMixpanel).apply();
    }

    public boolean isDebugEnableMixpanel() {
        // Defaults to true, unlike the other debug flags here.
        return preferences.getBoolean("debug_enable_mixpanel", true);
    }

    public boolean isSendExportedLogs() {
        return preferences.getBoolean("send_exported_logs", false);
    }

    public void setSendExportedLogs(boolean sendExportedLogs) {
        preferencesEditor.putBoolean("send_exported_logs", sendExportedLogs).apply();
    }

    public void setDebugDriverCanBeMigrated(String driverCanBeMigratedType) {
        preferencesEditor.putString("debug_driver_can_be_migrated", driverCanBeMigratedType).apply();
    }

    public String getDebugDriverCanBeMigrated() {
        // "unset" is the default marker shared by the migration debug settings; the stored string
        // is returned without being interpreted.
        return preferences.getString("debug_driver_can_be_migrated", "unset");
    }

    public void setDebugDriverMigrated(String driverMigratedType) {
        preferencesEditor.putString("debug_driver_migrated", driverMigratedType).apply();
    }

    public String getDebugDriverMigrated() {
        return preferences.getString("debug_driver_migrated", "unset");
    }

    public boolean isDebugHardMigration() {
        // True only when the stored string is exactly "true". The default "unset", "TRUE" or any
        // other value gives false.
        return "true".equals(preferences.getString("debug_hard_migration", "unset"));
    }

    public String getDebugHardMigration() {
        return preferences.getString("debug_hard_migration", "unset");
    }

    public void setDebugHardMigration(String hardMigrationType) {
        preferencesEditor.putString("debug_hard_migration", hardMigrationType).apply();
    }

    public void setDebugMigrationTerminated(String migrationTerminatedType) {
        preferencesEditor.putString("debug_migration_terminated", migrationTerminatedType).apply();
    }

    public String getDebugMigrationTerminated() {
        return preferences.getString("debug_migration_terminated", "unset");
    }

    public void setDebugSyncIntents(boolean isDebugSyncIntentsEnabled) {
        preferencesEditor.putBoolean("debug_sync_intents", isDebugSyncIntentsEnabled).apply();
    }

    public boolean isDebugSyncIntents() {
        // Defaults to false when the key has never been written.
        return preferences.getBoolean("debug_sync_intents", false);
    }
}
