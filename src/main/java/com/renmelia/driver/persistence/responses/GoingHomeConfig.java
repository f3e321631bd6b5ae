/*
 * Holds one flag and moves it between three forms: a server payload, an Android Parcel holding a
 * single byte, and a small JSON string written by toJson and read back by fromJson. The payload
 * key is "available" inside a "going_home" object, but the stored JSON uses "enabled", so fromJson
 * only understands strings produced by toJson. Both factories return null instead of an object
 * when input is absent, so callers must check.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.Log;

import org.json.JSONObject;

public class GoingHomeConfig implements Parcelable {

    public static final Parcelable.Creator<GoingHomeConfig> CREATOR =
            new Parcelable.Creator<GoingHomeConfig>() {

                @Override
                public GoingHomeConfig createFromParcel(Parcel in) {
                    return new GoingHomeConfig(in);
                }

                @Override
                public GoingHomeConfig[] newArray(int size) {
                    return new GoingHomeConfig[size];
                }
            };
    private static final String TAG = GoingHomeConfig.class.getSimpleName();
    private boolean enabled;

    private GoingHomeConfig() {
    }

    private GoingHomeConfig(Parcel in) {
        // Reads the one byte written by writeToParcel; any value other than 1 decodes as false.
        this.enabled = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    /**
     * Returns null when the payload or its "going_home" object is absent; if the object exists but
     * lacks "available", optBoolean gives false and the feature reads as disabled.
     */
    public static GoingHomeConfig create(JSONObject payloadJson) {
        if (payloadJson == null) {
            return null;
        }
        JSONObject goingHomeJson = payloadJson.optJSONObject("going_home");
        if (goingHomeJson == null) {
            return null;
        }
        GoingHomeConfig response = new GoingHomeConfig();
        response.enabled = goingHomeJson.optBoolean("available");
        return response;
    }

    public String toJson() {
        // Stays null if building the JSON fails, so toJson can return null.
        String json = null;
        try {
            JSONObject root = new JSONObject();
            root.put("enabled", this.enabled);
            json = root.toString();
        } catch (Exception e) {
            Log.e(TAG, "Unable to save the going home configuration", e);
        }
        return json;
    }

    public static GoingHomeConfig fromJson(String json) {
        GoingHomeConfig config = null;
        // Null or empty input means nothing was stored, and null is returned rather than a
        // disabled config.
        if (json == null || json.isEmpty()) {
            return config;
        }
        try {
            JSONObject root = new JSONObject(json);
            config = new GoingHomeConfig();
            config.enabled = root.optBoolean("enabled", false);
        } catch (Exception e) {
            // A parse error discards the half-built object, so the caller gets null, not a
            // default.
            Log.e(TAG, "Unable to restore the going home configuration");
            config = null;
        }
        return config;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
