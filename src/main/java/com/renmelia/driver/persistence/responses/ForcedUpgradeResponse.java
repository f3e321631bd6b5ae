/*
 * Parses the android upgrade block of a JSON reply into an upgrade URL, an APK value and a force
 * flag. All three pass through a Parcel in the same order.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ForcedUpgradeResponse implements Parcelable {

	public static final Parcelable.Creator<ForcedUpgradeResponse> CREATOR = new Parcelable.Creator<ForcedUpgradeResponse>() {
		@Override
		public ForcedUpgradeResponse createFromParcel(Parcel in) {
			return new ForcedUpgradeResponse(in);
		}

		@Override
		public ForcedUpgradeResponse[] newArray(int size) {
			return new ForcedUpgradeResponse[size];
		}
	};

	private String upgradeUrl;
	private String upgradeApk;
	private boolean useApkAndUrl;

	private ForcedUpgradeResponse() {
	}

	private ForcedUpgradeResponse(Parcel in) {
		upgradeUrl = in.readString();
		upgradeApk = in.readString();
		// The boolean travels as a byte, 1 for true and 0 for false, matching writeToParcel.
		useApkAndUrl = in.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(upgradeUrl);
		dest.writeString(upgradeApk);
		dest.writeByte((byte) (useApkAndUrl ? 1 : 0));
	}

	/**
	 * Returns null only for a null argument. If upgrade_url or its android object is missing, it
	 * returns an instance with null strings and a false flag.
	 */
	public static ForcedUpgradeResponse create(JSONObject json) {
		ForcedUpgradeResponse url = null;
		if (json != null) {
			url = new ForcedUpgradeResponse();
			JSONObject rootJson = json.optJSONObject("upgrade_url");
			if (rootJson != null) {
				JSONObject androidJson = rootJson.optJSONObject("android");
				if(androidJson != null) {
					url.upgradeUrl = androidJson.optString("url");
					url.upgradeApk = androidJson.optString("apk");
					url.useApkAndUrl = androidJson.optBoolean("force_apk_url",
							false);
				}
			}
		}
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getUpgradeUrl() {
		return upgradeUrl;
	}

	public String getUpgradeApk() {
		return upgradeApk;
	}

	public boolean isUseApkAndUrl() {
		return useApkAndUrl;
	}
}
