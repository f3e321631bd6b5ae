/*
 * Represents one key/value profile field with a review status and rejection reason, convertible to
 * and from a JSON string and a Parcel. getStatusIconResourceId maps the status to a badge
 * drawable, and isEmpty reads the key as stored.
 */
package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model DTO for driver profile
 */
public class DriverProfileItem implements Parcelable {
    /**
     * getEmptyProfileItem returns this single shared instance. Its key "" makes isEmpty true, and
     * calling setValue or setStatus on it changes it for every holder.
     */
    private static final DriverProfileItem EMPTY_PROFILE = new DriverProfileItem("", "", "", "");

    public static final Creator<DriverProfileItem> CREATOR = new Creator<DriverProfileItem>() {
        @Override
        public DriverProfileItem createFromParcel(final Parcel in) {
            return new DriverProfileItem(in);
        }

        @Override
        public DriverProfileItem[] newArray(final int size) {
            return new DriverProfileItem[size];
        }
    };
    
    private final String key;
    private String value;
    private String status;
    private String rejectedReason;

    /**
     * Items built without a status count as "OK" with an empty reason, which gives no badge icon.
     */
    public DriverProfileItem(final String key, final String value) {
        this(key, value, "OK", "");
    }
    
    public DriverProfileItem(final String key, final String value, final String status) {
        this(key, value, status, "");
    }

    public DriverProfileItem(final String key, final String value, final String status, final String statusReason) {
        this.key = key;
        this.value = value;
        this.status = status;
        this.rejectedReason = statusReason;
    }

    /**
     * The field order here must mirror writeToParcel: key, value, status, reason.
     */
    private DriverProfileItem(final Parcel in) {
        key = in.readString();
        value = in.readString();
        status = in.readString();
        rejectedReason = in.readString();
    }
     
    
    /**
     * JSONObject.put with a null value removes the key, so null fields come back from fromJson as
     * empty strings.
     */
    public String toJson() throws JSONException {
        final JSONObject root = new JSONObject();
        root.put("key", key);
        root.put("value", value);
        root.put("status", status);
        root.put("rejectedReason", rejectedReason);
        return root.toString();
    }
    
    /**
     * A missing key becomes an empty string. Status is overwritten by optString, so JSON without
     * "status" yields "" rather than the constructor's "OK", and getStatusIconResourceId then
     * returns the rejected badge.
     */
    public static DriverProfileItem fromJson(String json) throws JSONException {
        final JSONObject root = new JSONObject(json);
        final DriverProfileItem item = new DriverProfileItem(root.optString("key"), root.optString("value"));
        item.status = root.optString("status");
        item.rejectedReason = root.optString("rejectedReason");
        return item;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(status);
        dest.writeString(rejectedReason);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getStatus() {
        return status;
    }
    
    /**
     * Returns 0 (no icon) for "OK" or "verified-nobank", the pending badge for "PENDING", and the
     * rejected badge for any other value, including null or "".
     */
    public int getStatusIconResourceId() {     
        return !"OK".equals(status) && !"verified-nobank".equals(status) ? 
                "PENDING".equals(status) ? R.drawable.badge_account_pending : R.drawable.badge_account_rejected : 
                    0;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public void setRejectedReason(String rejectedReason) {
        this.rejectedReason = rejectedReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        return key + ":" + value;
    }

    public static DriverProfileItem getEmptyProfileItem() {
        return EMPTY_PROFILE;
    }

    public boolean isEmpty() {
        return key == null || key.length() == 0;
    }
}
