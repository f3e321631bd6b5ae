/*
 * Copies a HailoLocation's fields to and from a Parcel in one fixed order (name, lat, lon,
 * timestamp, id); both methods must keep that order, and flags is not used.
 */
package com.renmelia.driver.model;

import android.os.Parcel;

public class HailoLocationParcelablePlease {
    public static void writeToParcel(HailoLocation source, Parcel parcel, int flags) {
        parcel.writeString(source.name);
        parcel.writeDouble(source.lat);
        parcel.writeDouble(source.lon);
        parcel.writeLong(source.timestamp);
        parcel.writeString(source.id);
    }

    public static void readFromParcel(HailoLocation target, Parcel parcel) {
        target.name = parcel.readString();
        target.lat = parcel.readDouble();
        target.lon = parcel.readDouble();
        target.timestamp = parcel.readLong();
        target.id = parcel.readString();
    }
}
