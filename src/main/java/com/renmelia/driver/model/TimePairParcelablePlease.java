/*
 * Writes a TimePair's start and then its end to a Parcel and reads them back in that same order;
 * flags is ignored.
 */
package com.renmelia.driver.model;

import android.os.Parcel;

public class TimePairParcelablePlease {
    public static void writeToParcel(TimePair source, Parcel parcel, int flags) {
        parcel.writeLong(source.start);
        parcel.writeLong(source.end);
    }

    public static void readFromParcel(TimePair target, Parcel parcel) {
        target.start = parcel.readLong();
        target.end = parcel.readLong();
    }
}
