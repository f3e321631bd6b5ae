/*
 * Builds two string maps from an experiments JSON reply: experiment id to variant id, and feature
 * flag key to value. create walks payload.variants, and an experiment adds entries to either map
 * only when every one of its flag keys is listed in ExperimentsUtils.FEATURE_FLAG_KEYS.
 * canRecognizeAllFeatureFlags makes that check before anything is stored. The parcel pair writes
 * each map as a count followed by key/value pairs, variants first.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.experiments.ExperimentsUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetExperimentsDataResponse implements Parcelable {
	private static final String TAG = GetExperimentsDataResponse.class
			.getSimpleName();

	public static final Parcelable.Creator<GetExperimentsDataResponse> CREATOR = new Parcelable.Creator<GetExperimentsDataResponse>() {
		@Override
		public GetExperimentsDataResponse createFromParcel(Parcel in) {
			return new GetExperimentsDataResponse(in);
		}

		@Override
		public GetExperimentsDataResponse[] newArray(int size) {
			return new GetExperimentsDataResponse[size];
		}
	};

	/**
	 * Both maps start empty so the parcel constructor and create can put into them directly; the
	 * flags of every accepted experiment share featureFlags.
	 */
	private Map<String, String> experimentVariant = new HashMap<String, String>();
	private Map<String, String> featureFlags = new HashMap<String, String>();

	public GetExperimentsDataResponse() {
	}

	private GetExperimentsDataResponse(Parcel in) {
		// Counts and pairs are read in the order writeToParcel writes them, and the count variable
		// is reused for the second map.
		int ev_count = in.readInt();
		for (int i = 0; i < ev_count; i++) {
			experimentVariant.put(in.readString(), in.readString());
		}
		ev_count = in.readInt();
		for (int i = 0; i < ev_count; i++) {
			featureFlags.put(in.readString(), in.readString());
		}
	}

	public Map<String, String> getExperimentVariants() {
		return experimentVariant;
	}

	public Map<String, String> getFeatureFlags() {
		return featureFlags;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(experimentVariant.size());
		for (String key : experimentVariant.keySet()) {
			dest.writeString(key);
			dest.writeString(experimentVariant.get(key));
		}

		dest.writeInt(featureFlags.size());
		for (String key : featureFlags.keySet()) {
			dest.writeString(key);
			dest.writeString(featureFlags.get(key));
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static GetExperimentsDataResponse create(JSONObject root) {
		GetExperimentsDataResponse resp = new GetExperimentsDataResponse();
		// root must be non-null; a missing payload or variants array gives an empty response
		// rather than null.
		JSONObject payload = root.optJSONObject("payload");
		if (payload != null) {
			JSONArray experimentsJsonArray = payload.optJSONArray("variants");
			if (experimentsJsonArray != null) {
				// loop through experiments and keep every one whose feature
				// flags are all recognised
				for (int i = 0; i < experimentsJsonArray.length(); i++) {
					JSONObject obj = (JSONObject) experimentsJsonArray.opt(i);
					if (obj != null) {
						String experimentId = obj.optString("experimentId");
						// A missing featureFlags array skips the experiment entirely, so it gets
						// no variant entry either.
						JSONArray keyValues = obj.optJSONArray("featureFlags");
						if (keyValues == null) {
							Log.i(TAG, "Received experiment:" + experimentId
									+ " with no feature flags");
							continue;
						}

						// check if we recognise all feature flags
						if (keyValues != null
								&& canRecognizeAllFeatureFlags(keyValues,
										experimentId)) {
							// Example: experiment e1 with variantId v2 and flags [{key:k,
							// value:x}], where k is recognised, adds e1 to v2 and k to x. If a
							// later accepted experiment also sets k, its value replaces x, because
							// both write to the same map.
							resp.experimentVariant.put(experimentId,
									obj.optString("variantId"));
							// store every key value pair of this experiment
							for (int j = 0; j < keyValues.length(); j++) {
								JSONObject featureFlag = keyValues.optJSONObject(j);
								if (featureFlag != null) {
									resp.featureFlags.put(
											featureFlag.optString("key"),
											featureFlag.optString("value"));
								}

							}
						}

					}
				}

			}
		}
		return resp;
	}

	private static boolean canRecognizeAllFeatureFlags(JSONArray keyValues,
			String experimentId) {
		// loop through feature flags, and if we see a feature not recognised,
		// exit the loop
		// leading to rejecting this experiment variant

		for (int j = 0; j < keyValues.length(); j++) {
			JSONObject featureFlag = keyValues.optJSONObject(j);
			// A null entry or an entry with no key counts as unrecognised, so one such entry
			// rejects the whole experiment.
			if (featureFlag == null || !featureFlag.has("key")
					|| !ExperimentsUtils.FEATURE_FLAG_KEYS
							.containsKey(featureFlag.optString("key"))) {
				Log.i(TAG, "Ignoring experiment:" + experimentId
						+ " since it has an unrecognisable feature flag:"
						+ featureFlag);
				return false;
			}
		}
		return true;

	}

}
