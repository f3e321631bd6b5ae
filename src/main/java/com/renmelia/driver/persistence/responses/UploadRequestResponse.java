/*
 * Reads upload credentials and a target location from the "payload" of a server reply and carries
 * them across Android Parcels. create returns null for a null root or a missing payload. Otherwise
 * it always builds a response, leaving the credential or location fields null when "auth" or
 * "location" is absent. All eight fields travel as strings, in the same order in the Parcel
 * constructor and in writeToParcel.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UploadRequestResponse implements Parcelable {

  private String accessKeyId;
  private String secretAccessKey;
  private String sessionToken;
  /**
   * Kept as the raw string from the reply; create sets it to "0" when "expires" is missing.
   */
  private String expiresTimestampSeconds;
  private String id;
  private String bucket;
  private String bucketFolder;
  private String service;

  private UploadRequestResponse() {
  }
  
  /**
   * Must read in the same order writeToParcel writes. Every field is a string, so a swap would go
   * unnoticed and silently mix up the values.
   */
  private UploadRequestResponse(Parcel p){
    this.accessKeyId = p.readString();
    this.secretAccessKey = p.readString();
    this.sessionToken = p.readString();
    this.expiresTimestampSeconds = p.readString();
    this.id = p.readString();
    this.bucket = p.readString();
    this.bucketFolder = p.readString();
    this.service = p.readString();
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.accessKeyId);
    dest.writeString(this.secretAccessKey);
    dest.writeString(this.sessionToken);
    dest.writeString(this.expiresTimestampSeconds);
    dest.writeString(this.id);
    dest.writeString(this.bucket);
    dest.writeString(this.bucketFolder);
    dest.writeString(this.service);
  }

  public static final Parcelable.Creator<UploadRequestResponse> CREATOR = new Parcelable.Creator<UploadRequestResponse>() {

    @Override
    public UploadRequestResponse createFromParcel(Parcel source) {
      return new UploadRequestResponse(source);
    }

    @Override
    public UploadRequestResponse[] newArray(int size) {
      return new UploadRequestResponse[size];
    }
};

  public static UploadRequestResponse create(final JSONObject root) {

    if (root == null) {
      return null;
    }
    
    JSONObject payload = root.optJSONObject("payload");
    
    if(payload == null){
      return null;
    }

    UploadRequestResponse response = new UploadRequestResponse();
    
    JSONObject auth = payload.optJSONObject("auth");
    if(auth != null){
      // The credential keys are capitalized, unlike the other keys in the payload.
      response.accessKeyId = auth.optString("AccessKeyId");
      response.secretAccessKey = auth.optString("SecretAccessKey");
      response.sessionToken = auth.optString("SessionToken");
    }
    response.expiresTimestampSeconds = payload.optString("expires", "0");
    response.id = payload.optString("id");
    JSONObject location = payload.optJSONObject("location");
    if(location != null){
      response.bucket = location.optString("bucket");
      // The bucket folder comes from the "folder" key of location.
      response.bucketFolder = location.optString("folder");
    }
    response.service = payload.optString("service");

    return response;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public String getId() {
    return id;
  }

  public String getBucket() {
    return bucket;
  }

  public String getBucketFolder() {
    return bucketFolder;
  }
}
