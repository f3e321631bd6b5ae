/*
 * Writes and reads a NameIdPair's id and then its name in a Parcel; any change to one method's
 * order must be made in the other.
 */
package com.renmelia.driver.model;

import android.os.Parcel;

public class NameIdPairParcelablePlease {
    public static void writeToParcel(NameIdPair source, Parcel parcel, int flags) {
        parcel.writeLong(source.id);
        parcel.writeString(source.name);
    }

    public static void readFromParcel(NameIdPair target, Parcel parcel) {
        target.id = parcel.readLong();
        target.name = parcel.readString();
    }
}
