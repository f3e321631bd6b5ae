/*
 * Writes and reads every ShiftStartResponse field to and from a Parcel, on behalf of that class's
 * writeToParcel and CREATOR.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

// Parcel utilities class for Parcelables
public class ShiftStartResponseParcelablePlease {
  public static void writeToParcel(ShiftStartResponse source, Parcel dest, int flags) {
    dest.writeString(source.shift);
    dest.writeLong(source.started);
    dest.writeString(source.apiToken);
    // The nested objects go out as forced upgrade, service types, priority, then going home.
    // readFromParcel must keep this same order, which differs from the order the fields are
    // declared in.
    dest.writeParcelable(source.forcedUpgradeResponse, flags);
    dest.writeParcelable(source.serviceTypes, flags);
    dest.writeParcelable(source.priorityDriversConfig, flags);
    dest.writeParcelable(source.goingHomeConfig, flags);
    dest.writeString(source.migration);
    dest.writeString(source.manufacturer);
    dest.writeString(source.model);
  }

  public static void readFromParcel(ShiftStartResponse dest, Parcel source) {
    dest.shift = source.readString();
    dest.started = source.readLong();
    dest.apiToken = source.readString();
    // Each nested read uses its own class's loader so the Parcel can find that type's CREATOR.
    dest.forcedUpgradeResponse = source.readParcelable(ForcedUpgradeResponse.class
            .getClassLoader());
    dest.serviceTypes = source.readParcelable(ServiceTypesResponse.class
        .getClassLoader());
    dest.priorityDriversConfig = source.readParcelable(PriorityDriversConfig.class
            .getClassLoader());
    dest.goingHomeConfig = source.readParcelable(GoingHomeConfig.class
            .getClassLoader());
    dest.migration = source.readString();
    dest.manufacturer = source.readString();
    dest.model = source.readString();
  }
}
