/*
 * Turns a JSON reply whose "payload" array lists service environments into SIEConfig entries, and
 * moves the result between components as a Parcelable. fromJson builds the list. Parceling is
 * handed to GetSIEResponseParcelablePlease, which reads and writes the package-visible sieConfigs
 * field directly.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.entities.SIEConfig;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSIEResponse implements Parcelable {

    private static String TAG = GetSIEResponse.class.getSimpleName();

    /**
     * Returns null for a null object, for a missing or non-array "payload", or for any
     * JSONException during parsing, so callers get either a whole list or nothing. Entries without
     * "DNSRecords" are skipped silently.
     */
    public static GetSIEResponse fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        JSONArray payload = json.optJSONArray("payload");
        if (payload == null) {
            return null;
        }

        GetSIEResponse response = new GetSIEResponse();
        try {
            for (int i = 0; i < payload.length(); i++) {
                JSONObject sie = (JSONObject) payload.get(i);
                if (!sie.has("DNSRecords")) {
                    continue;
                }
                SIEConfig config = new SIEConfig();
                config.setDescription(sie.optString("description"));
                config.setName(sie.optString("name"));
                config.setOwner(sie.optString("owner"));
                config.setStatus(sie.optString("status"));

                JSONArray dnsRecords = sie.getJSONArray("DNSRecords");
                // For each record, shortName picks the setter. If a shortName repeats, the last
                // record wins. A missing shortName gives "" from optString and matches no setter.
                for (int j = 0; j < dnsRecords.length(); j++) {
                    JSONObject dns = dnsRecords.getJSONObject(j);
                    final String shortName = dns.optString("shortName");

                    if ("secure-api".equals(shortName)) {
                        // An endpoint "E" is stored as "E/v1". A record that matches but lacks
                        // "endpoint" throws JSONException, and the whole response becomes null.
                        config.setSecureApiEndpoint(dns.getString("endpoint") + "/v1");
                    } else {
                        if ("hms".equals(shortName)) {
                            config.setHmsEndpoint(dns.getString("endpoint"));
                        }
                        if ("api".equals(shortName)) {
                            config.setApiEndpoint(dns.getString("endpoint") + "/v1");
                        }
                    }
                }

                // An environment is kept only if a "secure-api" record gave it a non-empty
                // endpoint. One with only "api" or "hms" records is dropped.
                if (!TextUtils.isEmpty(config.getSecureApiEndpoint())) {
                    response.sieConfigs.add(config);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "Failed to parse the response", e);
            return null;
        }

        return response;
    }

    public static final Creator<GetSIEResponse> CREATOR = new Creator<GetSIEResponse>() {
        @Override
        public GetSIEResponse createFromParcel(Parcel source) {
            GetSIEResponse target = new GetSIEResponse();
            GetSIEResponseParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public GetSIEResponse[] newArray(int size) {
            return new GetSIEResponse[size];
        }
    };

    /**
     * Package-visible so the parcel helper can assign it. After unparceling it is null when null
     * was written.
     */
    List<SIEConfig> sieConfigs = new ArrayList<SIEConfig>();

    public List<SIEConfig> getSieConfigs() {
        return sieConfigs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GetSIEResponseParcelablePlease.writeToParcel(this, dest, flags);
    }
}
