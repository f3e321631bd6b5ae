/*
 * Holds the list of StatsPage objects built from payload.tabs of a JSON reply and carries them
 * through a Parcel as a parcelable array.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.StatsPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStatsResponse implements Parcelable {

	public static final String TAG = GetStatsResponse.class.getSimpleName();

	public static final Parcelable.Creator<GetStatsResponse> CREATOR = new Parcelable.Creator<GetStatsResponse>() {
		@Override
		public GetStatsResponse createFromParcel(Parcel in) {
			return new GetStatsResponse(in);
		}

		@Override
		public GetStatsResponse[] newArray(int size) {
			return new GetStatsResponse[size];
		}
	};

	private ArrayList<StatsPage> stats = new ArrayList<StatsPage>();

	private GetStatsResponse() {
	}

	private GetStatsResponse(Parcel in) {
		// the array comes back as Parcelable[], so each element is cast on its own
		Parcelable[] pLevels = in.readParcelableArray(StatsPage.class
				.getClassLoader());

		stats.clear();
		// A null array from the parcel leaves the list empty.
		if (pLevels != null) {
			for (int i = 0 ; i < pLevels.length ; i++) {
				stats.add((StatsPage) pLevels[i]);
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Converting to a StatsPage[] lets writeParcelableArray write every page with the given
		// flags; the constructor reads them back with StatsPage's class loader.
		dest.writeParcelableArray(stats.toArray(new StatsPage[stats.size()]), flags);
	}

	/**
	 * Returns null when payload or tabs is missing, but an instance with an empty list when tabs
	 * is an empty array; root must be non-null.
	 */
	public static GetStatsResponse create(JSONObject root) {
		GetStatsResponse resp = new GetStatsResponse();
		JSONObject payload = root.optJSONObject("payload");

		if (payload == null) {
			return null;
		}

		JSONArray tabsArray = payload.optJSONArray("tabs");
		if (tabsArray == null) {
			return null;
		}
		
		for (int i = 0 ; i < tabsArray.length() ; i++) {
			JSONObject tabJson = tabsArray.optJSONObject(i);
			// Entries that are not JSON objects are skipped, so page positions count only the
			// object entries.
			if (tabJson != null) {
				resp.stats.add(StatsPage.create(tabJson));
			}
		}

		return resp;
	}

	public ArrayList<StatsPage> getStats() {
		return stats;
	}
}
