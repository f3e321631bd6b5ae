/*
 * Parses the result of a profile update into sets of updated, ignored and pending keys, a list of
 * failure codes, and the raw licenses JSON, and carries them across Android Parcels. create
 * expects a non-null root and returns null only when the root has no "payload" object. Any other
 * missing section just leaves its collection empty. The Parcel format is three string lists around
 * a counted run of ints, ending with the licenses string.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateProfileResponse implements Parcelable {

  private Set<String> updatedKeys = new HashSet<String>();
  /**
   * A list, not a set, so the same code coming from two failed keys is kept twice.
   */
  private List<Integer> failedCodes = new ArrayList<Integer>();
  private Set<String> ignoredKeys = new HashSet<String>();
  private Set<String> pendingKeys = new HashSet<String>();
  private String licensesJson;

  private UpdateProfileResponse() {
  }
  
  private UpdateProfileResponse(Parcel p){
    this.updatedKeys = new HashSet<String>(p.createStringArrayList());
    // The count written before the codes tells how many ints to read. It must be read before the
    // ignored list so the positions stay aligned.
    int failedCodesSize = p.readInt();
    for(int i = 0; i < failedCodesSize; i++){
      this.failedCodes.add(p.readInt());
    }
    this.ignoredKeys = new HashSet<String>(p.createStringArrayList());
    this.pendingKeys = new HashSet<String>(p.createStringArrayList());
    this.licensesJson = p.readString();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The sets are copied to lists for writing, so their order in the Parcel may vary, but the
    // contents come back the same.
    dest.writeStringList(new ArrayList<String>(this.updatedKeys));
    dest.writeInt(this.failedCodes.size());
    for(Integer i : this.failedCodes){
      dest.writeInt(i);
    }
    dest.writeStringList(new ArrayList<String>(this.ignoredKeys));
    dest.writeStringList(new ArrayList<String>(this.pendingKeys));
    dest.writeString(this.licensesJson);
  }
  
  public static final Parcelable.Creator<UpdateProfileResponse> CREATOR = new Parcelable.Creator<UpdateProfileResponse>() {

    @Override
    public UpdateProfileResponse createFromParcel(Parcel source) {
      return new UpdateProfileResponse(source);
    }

    @Override
    public UpdateProfileResponse[] newArray(int size) {
      return new UpdateProfileResponse[size];
    }
  };

  public List<Integer> getFailedCodes() {
    return failedCodes;
  }

  public Set<String> getPendingKeys() { return pendingKeys; }

  public String getLicensesJson() { return licensesJson; }

  public static UpdateProfileResponse create(final JSONObject root) {
    
    JSONObject payload = root.optJSONObject("payload");
    if(payload == null){
      return null;
    }

    UpdateProfileResponse response = new UpdateProfileResponse();
    
    JSONArray updated = payload.optJSONArray("updated");
    if (updated != null) {
      for (int i = 0; i < updated.length(); i++) {
        String u = updated.optString(i);
        if (u != null) {
          // Duplicates in the array collapse into a single entry of the set.
          response.updatedKeys.add(u);
        }
      }
    }
    JSONArray ignores = payload.optJSONArray("ignored");
    if (ignores != null) {
      for (int i = 0; i < ignores.length(); i++) {
        String ignored = ignores.optString(i);
        if (ignored != null) {
          response.ignoredKeys.add(ignored);
        }
      }
    }
    // Pending keys come from the upper-case "PENDING" array, unlike the lower-case keys around it.
    JSONArray pendings = payload.optJSONArray("PENDING");
    if (pendings != null) {
      for (int i = 0; i < pendings.length(); i++) {
        String pending = pendings.optString(i);
        if (pending != null) {
          response.pendingKeys.add(pending);
        }
      }
    }
    // Each entry maps a key to an object, and only objects holding "code" add to the list; for
    // example, {"email":{"code":3},"phone":{}} gives [3].
    JSONObject failedCodes = payload.optJSONObject("failed_codes");
    if (failedCodes != null) {
      Iterator<String> keys = failedCodes.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (key != null) {
          JSONObject value = failedCodes.optJSONObject(key);
          if (value != null && value.has("code")) {
            response.failedCodes.add(value.optInt("code"));
          }
        }
      }
    }
    JSONArray licensesJson = payload.optJSONArray("licenses");
    // The licenses array is kept as its JSON text and is null when the array is missing.
    response.licensesJson = licensesJson != null ? licensesJson.toString() : null;
    
    return response;
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
