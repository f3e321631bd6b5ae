/*
 * Wraps a driver profile JSON object together with a ConfigurationResponse and a
 * ServiceTypesResponse parsed from the same reply. It exposes the profile, pending, rejected,
 * expired and missing parts of the stored object. create stores the payload child and parses both
 * responses, while createFromPayload stores the object it is given and parses only the
 * configuration. Only the stored JSON passes through a Parcel.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverProfileResponse implements Parcelable {

	private static final String TAG = GetDriverProfileResponse.class
			.getSimpleName();

	public static final Parcelable.Creator<GetDriverProfileResponse> CREATOR = new Parcelable.Creator<GetDriverProfileResponse>() {
		@Override
		public GetDriverProfileResponse createFromParcel(Parcel in) {
			return new GetDriverProfileResponse(in);
		}

		@Override
		public GetDriverProfileResponse[] newArray(int size) {
			return new GetDriverProfileResponse[size];
		}
	};

	private JSONObject payload;
	private ConfigurationResponse configurationResponse;
	private ServiceTypesResponse serviceTypesResponse;

	private GetDriverProfileResponse(JSONObject payload,
			ConfigurationResponse configurationResponse,
			ServiceTypesResponse serviceTypesResponse) {
		this.payload = payload;
		this.configurationResponse = configurationResponse;
		this.serviceTypesResponse = serviceTypesResponse;
	}

	private GetDriverProfileResponse(Parcel in) {
		try {
			// If the string does not parse, the error is logged and payload stays null.
			payload = new JSONObject(in.readString());
		} catch (JSONException e) {
			Log.e(TAG, "unparcel", e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON text is written, so an unparceled copy has null configurationResponse and
		// serviceTypesResponse.
		dest.writeString(payload.toString());
	}

	public ConfigurationResponse getConfigurationResponse() {
		return configurationResponse;
	}

	public ServiceTypesResponse getServiceTypesResponse() {
		return serviceTypesResponse;
	}

	public JSONObject getPayloadJson() {
		return payload;
	}

	/**
	 * These getters return null when the key is absent or holds another JSON type, as
	 * optJSONObject and optJSONArray do.
	 */
	public JSONObject getProfileJson() {
		return payload.optJSONObject("profile");
	}

	public JSONObject getPendingJson() {
		return payload.optJSONObject("pending");		
	}
	
	public JSONObject getRejectedJson() {
		return payload.optJSONObject("rejected");		
	}
	
	public JSONArray getExpiredJson() {
		return payload.optJSONArray("expired");		
	}

	public JSONArray getMissingJson() {
		return payload.optJSONArray("missing");		
	}
	
	/**
	 * Unlike create, this stores json itself rather than its payload child. The configuration is
	 * still parsed from json's payload child, and ServiceTypesResponse is left null.
	 */
	public static GetDriverProfileResponse createFromPayload(JSONObject json) {
		return (json != null) ? new GetDriverProfileResponse(json,
				ConfigurationResponse.create((json != null) ? json.optJSONObject("payload")
						: null), null) : null;
	}

	public static GetDriverProfileResponse create(JSONObject json) {
		// Returns null when there is no payload object; json must be non-null here because it is
		// dereferenced first.
		JSONObject payload = json.optJSONObject("payload");
		return (payload != null) ? new GetDriverProfileResponse(payload,
				ConfigurationResponse.create((json != null) ? json.optJSONObject("payload")
						: null), ServiceTypesResponse.create(json)) : null;
	}
}
