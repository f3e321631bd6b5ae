/*
 * Extracts the API token and driver id from an SMS verification reply and carries them across
 * Android Parcels. create expects a non-null root and returns null unless payload.result exists.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VerifySmsResponse implements Parcelable {
  private String apiToken;
  private String driverId;

  private VerifySmsResponse() {}
  
  private VerifySmsResponse(Parcel p) {
    // Reads in the same order writeToParcel writes, token first and then driver id.
    this.apiToken = p.readString();
    this.driverId = p.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.apiToken);
    dest.writeString(this.driverId);
  }

  public static final Parcelable.Creator<VerifySmsResponse> CREATOR = new Parcelable.Creator<VerifySmsResponse>() {
    
    @Override
    public VerifySmsResponse createFromParcel(Parcel source) {
      return new VerifySmsResponse(source);
    }

    @Override
    public VerifySmsResponse[] newArray(int size) {
      return new VerifySmsResponse[size];
    }

  };

  public String getApiToken() {
    return apiToken;
  }

  public static VerifySmsResponse create(final JSONObject root){
    
    JSONObject payload = root.optJSONObject("payload");
    if(payload == null){
      return null;
    }
    JSONObject result = payload.optJSONObject("result");
    
    if(result == null){
      return null;
    }
    
    VerifySmsResponse r = new VerifySmsResponse();
    // The token lives at the root of the reply, while the driver id sits under payload.result.
    // optString turns either one into an empty string when it is missing.
    r.apiToken = root.optString("api_token");
    r.driverId = result.optString("driver");
    
    return r;
  }
  
  @Override
  public int describeContents() {
    return 0;
  }
  
}
