/*
 * Holds a map of city keys to string values read from payload.cities in a JSON reply. It carries
 * the map through a Parcel as a size followed by key/value pairs, where -1 marks a null map.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCitiesResponse implements Parcelable {

	public static final String TAG = GetCitiesResponse.class.getSimpleName();

	public static final Parcelable.Creator<GetCitiesResponse> CREATOR = new Parcelable.Creator<GetCitiesResponse>() {
		@Override
		public GetCitiesResponse createFromParcel(Parcel in) {
			return new GetCitiesResponse(in);
		}

		@Override
		public GetCitiesResponse[] newArray(int size) {
			return new GetCitiesResponse[size];
		}
	};

	private Map<String, String> cities;

	private GetCitiesResponse() {
	}

	private GetCitiesResponse(Parcel in) {
		int size = in.readInt();
		// A negative size restores a null map, and the loop then does not run because i < size
		// fails at once.
		cities = size < 0 ? null : new HashMap<String, String>();
		for (int i = 0; i < size; i++) {
			cities.put(in.readString(), in.readString());
		}
	}

	public Map<String, String> getCities() {
		return cities;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (cities == null) {
			// -1 stands for null so the reader can tell it apart from an empty map, which is
			// written as 0.
			dest.writeInt(-1);
			return;
		}
		dest.writeInt(cities.size());
		for (String key : cities.keySet()) {
			dest.writeString(key);
			String v = cities.get(key);
			dest.writeString(v);
		}
	}

	/**
	 * The response itself is never null; cities stays null when payload or cities is missing.
	 */
	public static GetCitiesResponse create(JSONObject root) {
		GetCitiesResponse resp = new GetCitiesResponse();
		JSONObject payload = root.optJSONObject("payload");
		JSONObject cities = payload != null ? payload.optJSONObject("cities") : null;
		if (payload != null) {
			if (cities != null) {
				resp.cities = new HashMap<String, String>();
				for (@SuppressWarnings("unchecked")
				Iterator<String> keys = cities.keys(); keys.hasNext();) {
					String key = keys.next();
					try {
						// If getString throws JSONException for a key, that entry is logged and
						// skipped, and the other cities are kept.
						String value = cities.getString(key);
						resp.cities.put(key, value);
					} catch (JSONException e) {
						Log.e(TAG, "failed to add city invalid json "
								+ payload);
					}
				}
			}
		}
		return resp;
	}
}
