/*
 * Copies the seven string fields of an SIEConfig to and from a Parcel. A Parcel holds values by
 * position, not by name, so readFromParcel must read in exactly the order writeToParcel writes.
 */
package com.renmelia.entities;

import android.os.Parcel;

public class SIEConfigParcelablePlease {
    public static void writeToParcel(SIEConfig source, Parcel parcel, int flags) {
        parcel.writeString(source.name);
        parcel.writeString(source.description);
        parcel.writeString(source.owner);
        parcel.writeString(source.secureApiEndpoint);
        parcel.writeString(source.apiEndpoint);
        parcel.writeString(source.hmsEndpoint);
        parcel.writeString(source.status);
    }

    /**
     * The target must already exist; each of its fields is overwritten.
     */
    public static void readFromParcel(SIEConfig target, Parcel parcel) {
        target.name = parcel.readString();
        target.description = parcel.readString();
        target.owner = parcel.readString();
        target.secureApiEndpoint = parcel.readString();
        target.apiEndpoint = parcel.readString();
        target.hmsEndpoint = parcel.readString();
        target.status = parcel.readString();
    }
}
