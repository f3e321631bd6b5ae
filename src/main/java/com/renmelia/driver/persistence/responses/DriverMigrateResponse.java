/*
 * Carries the single migration string from a JSON reply. create reads it and hasMigrationStatus
 * tests it. Parceling is delegated to DriverMigrateResponseParcelablePlease, which reads and
 * writes the field directly.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class DriverMigrateResponse implements Parcelable{

	/**
	 * Package-private so the parcel helper in the same package can read and set it.
	 */
	String migration;

	public static final Parcelable.Creator<DriverMigrateResponse> CREATOR = new Parcelable.Creator<DriverMigrateResponse>() {
		@Override
		public DriverMigrateResponse createFromParcel(Parcel source) {
			DriverMigrateResponse target = new DriverMigrateResponse();
			DriverMigrateResponseParcelablePlease.readFromParcel(target, source);
			return target;
		}

		@Override
		public DriverMigrateResponse[] newArray(int size) {
			return new DriverMigrateResponse[size];
		}
	};

	public static DriverMigrateResponse create(JSONObject root) {
		DriverMigrateResponse response = null;
		if (root != null) {
			response = new DriverMigrateResponse();
			// An absent key gives an empty string, which hasMigrationStatus treats the same as
			// null.
			response.migration = root.optString("migration", "");
		}
		return response;
	}

	public String getMigration() {
		return migration;
	}

	public boolean hasMigrationStatus(){
		return !TextUtils.isEmpty(migration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		DriverMigrateResponseParcelablePlease.writeToParcel(this, dest, flags);
	}
}
