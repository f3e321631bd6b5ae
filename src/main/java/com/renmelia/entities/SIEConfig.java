/*
 * A mutable parcelable record of one environment: setters fill it, and both parceling directions
 * go through SIEConfigParcelablePlease, which copies the fields out in writeToParcel and back in
 * createFromParcel.
 */
package com.renmelia.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One selectable environment: its name and description, and the endpoints to point the app at.
 * The fields are package-private for SIEConfigParcelablePlease.
 */
public class SIEConfig implements Parcelable {

    /**
     * All fields start as null and stay null until a setter or the parcel helper sets them.
     */
    String name;
    String description;
    String owner;
    String secureApiEndpoint;
    String apiEndpoint;
    String hmsEndpoint;
    String status;

    /**
     * The no-argument constructor lets createFromParcel build an empty instance before the helper
     * fills its fields.
     */
    public SIEConfig() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSecureApiEndpoint() {
        return secureApiEndpoint;
    }

    public void setSecureApiEndpoint(String secureApiEndpoint) {
        this.secureApiEndpoint = secureApiEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public String getHmsEndpoint() {
        return hmsEndpoint;
    }

    public void setHmsEndpoint(String hmsEndpoint) {
        this.hmsEndpoint = hmsEndpoint;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        SIEConfigParcelablePlease.writeToParcel(this, dest, flags);
    }

    public static final Creator<SIEConfig> CREATOR = new Creator<SIEConfig>() {
        @Override
        public SIEConfig createFromParcel(Parcel source) {
            // A fresh empty object is filled in place, so every field comes from the parcel alone.
            SIEConfig target = new SIEConfig();
            SIEConfigParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public SIEConfig[] newArray(int size) {
            // Only the array is allocated; its slots start as null.
            return new SIEConfig[size];
        }
    };
}
