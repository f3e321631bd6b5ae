package com.renmelia.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Base for preference stores; subclasses choose the preferences file through preferencesKey. Every
 * setter applies its change right after the put, so the change is visible to reads in this process
 * at once.
 */
public abstract class RenmeLiaPreferences {

    private static String LAST_GOOGLE_GEOCODER_FAILURE_TIMESTAP_KEY = "last_google_geocoder_failure_timestamp_key";

    /**
     * Device IDs in this set are rejected by readDeviceId, which then moves on to the next source.
     */
    private static final Set<String> INVALID_DEVICE_IDS = new HashSet<String>();

    static {
        INVALID_DEVICE_IDS.add("004999010640000");
    }

    protected final SharedPreferences preferences;
    /**
     * One editor is shared by all setters. Each setter calls apply() straight after its own put.
     */
    protected final SharedPreferences.Editor preferencesEditor;
    protected Context context;

    protected String deviceId;

    protected RenmeLiaPreferences(Context context, String preferencesKey) {
        this.context = context;
        preferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    /**
     * @return {@code String} the unique id for the device.
     */
    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    private boolean isValidDeviceId(String deviceId) {
        return !INVALID_DEVICE_IDS.contains(deviceId);
    }

    /**
     * This method will try to read device ID in many ways, starting with the one passed in.
     * 
     * @param currentDeviceId the device ID to use if it is valid
     * @return a valid device ID
     */
    protected String readDeviceId(String currentDeviceId) {
        // Attempt to read from the preferences, else read from the IMEI.
        String deviceId = currentDeviceId;
        // Fallback order: given value, telephony device ID, ANDROID_ID, random UUID. Each step
        // runs only if the previous result is empty or in INVALID_DEVICE_IDS.
        if (TextUtils.isEmpty(deviceId)
                || !isValidDeviceId(deviceId)) {
            // Any exception while reading the telephony ID is swallowed, so the ANDROID_ID
            // fallback still runs.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception e) {
            }

            if (TextUtils.isEmpty(deviceId)
                    || !isValidDeviceId(deviceId)) {
                deviceId = getAndroidId();
            }

            // Return some randomly generated UUID.
            if (TextUtils.isEmpty(deviceId)
                    || !isValidDeviceId(deviceId)) {
                // A random UUID differs on every call. It stays stable only because getDeviceId
                // stores it.
                deviceId = getRandomDeviceId();
            }
        }
        return deviceId;
    }

    /**
     * @return {@code String} the device ID as read from the preferences, IMEI or android ID.
     */
    public String getDeviceId() {
        // Once set, the field is returned without reading preferences again, even if setDeviceId
        // later changes the stored value.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        } else {
            // Writing back the resolved ID keeps a generated UUID the same across launches.
            deviceId = readDeviceId(preferences.getString("DeviceId", null));
            setDeviceId(deviceId);
            return deviceId;
        }
    }

    /**
     * @return {@code String} the device ID generated at random
     */
    protected String getRandomDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Saves a device ID. Pass {@code null} to clear the stored device ID.
     * 
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        preferencesEditor.putString("DeviceId", deviceId).apply();
    }

    /**
     * @return {@code String} the API token to access restricted resources.
     */
    public String getApiToken() {
        return preferences.getString("ApiToken", null);
    }

    /**
     * Saves an API token. Pass {@code null} to clear the stored API token.
     * 
     * @param apiToken
     */
    public void setApiToken(String apiToken) {
        preferencesEditor.putString("ApiToken", apiToken).apply();
    }

    /**
     * @return {@code long} the last index of log file to upload.
     */
    public long getLastLogFileIndex() {
        // Returns 0 when nothing has been stored yet.
        return preferences.getLong("last_log_file_index", 0);
    }

    /**
     * @param lastLogFileIndex
     */
    public void setLastLogFileIndex(long lastLogFileIndex) {
        preferencesEditor.putLong("last_log_file_index", lastLogFileIndex).apply();
    }

    /**
     * Saves the timestamp of the last Google geocoder failure.
     * 
     * @param timestamp
     */
    public void saveLastGoogleGeocoderFailureTiestamp(long timestamp) {
        preferencesEditor.putLong(LAST_GOOGLE_GEOCODER_FAILURE_TIMESTAP_KEY, timestamp).apply();
    }

    public long getLastGoogleGeocoderFailureTiestamp() {
        // Long.MIN_VALUE means no failure has been recorded.
        return preferences.getLong(LAST_GOOGLE_GEOCODER_FAILURE_TIMESTAP_KEY, Long.MIN_VALUE);
    }
}
