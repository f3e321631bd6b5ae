/*
 * Writes and reads the single migration string of DriverMigrateResponse; both methods must keep
 * the same order.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

public class DriverMigrateResponseParcelablePlease {
	public static void writeToParcel(DriverMigrateResponse source, Parcel parcel, int flags) {
		parcel.writeString(source.migration);
	}

	public static void readFromParcel(DriverMigrateResponse target, Parcel parcel) {
		target.migration = parcel.readString();
	}
}
