/*
 * Carries the "api_token" value from a change-password JSON reply and can be passed between
 * Android components as a Parcelable. create returns null only when obj is null. Because optString
 * returns "" for a missing key, a reply without "api_token" still yields a response holding an
 * empty token. The private Parcel constructor reads the single string that writeToParcel writes.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ChangePasswordResponse implements Parcelable {
	/**
	 * Final, so the token is set once by one of the two private constructors.
	 */
	private final String apiToken;

	private ChangePasswordResponse(String apiToken) {
		this.apiToken = apiToken;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.apiToken);
	}

	public static final Parcelable.Creator<ChangePasswordResponse> CREATOR = new Parcelable.Creator<ChangePasswordResponse>() {
		public ChangePasswordResponse createFromParcel(Parcel in) {
			return new ChangePasswordResponse(in);
		}

		public ChangePasswordResponse[] newArray(int size) {
			return new ChangePasswordResponse[size];
		}
	};

	/**
	 * Reads the one string written by writeToParcel, keeping the parcel layout to that single
	 * value.
	 */
	private ChangePasswordResponse(Parcel parcel) {
		this.apiToken = parcel.readString();
	}

	public String getApiToken() {
		return apiToken;
	}

	public static ChangePasswordResponse create(JSONObject obj) {
		ChangePasswordResponse changePasswordResponse = null;
		if (obj != null) {
			String apiToken = obj.optString("api_token");
			if (apiToken != null) {
				changePasswordResponse = new ChangePasswordResponse(apiToken);
			}
		}
		return changePasswordResponse;
	}
}
