package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A named place the driver picked, kept among the recent locations. The fields are
 * package-private for HailoLocationParcelablePlease.
 */
public class HailoLocation implements Parcelable {

    String name;
    double lat;
    double lon;
    /**
     * When the place was last picked, in local milliseconds; the recent list is sorted by it.
     */
    long timestamp;
    /**
     * Identifies the stored row, so picking it again only refreshes its timestamp.
     */
    String id;

    private HailoLocation() {
    }

    /**
     * A newly picked place: it gets a new id and the current time.
     */
    public HailoLocation(String name, double lat, double lon) {
        this(name, UUID.randomUUID().toString(), lat, lon, System.currentTimeMillis());
    }

    public HailoLocation(String name, String id, double lat, double lon, long timestamp) {
        this.name = name;
        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "HailoLocation{id=" + id + " name=" + name + " lat=" + lat + " lon=" + lon
                + " timestamp=" + timestamp + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        HailoLocationParcelablePlease.writeToParcel(this, dest, flags);
    }

    public static final Creator<HailoLocation> CREATOR = new Creator<HailoLocation>() {
        @Override
        public HailoLocation createFromParcel(Parcel source) {
            HailoLocation target = new HailoLocation();
            HailoLocationParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public HailoLocation[] newArray(int size) {
            return new HailoLocation[size];
        }
    };
}
