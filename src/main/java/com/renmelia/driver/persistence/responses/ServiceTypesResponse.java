/*
 * Turns a service-types server reply into a list of ServiceTypeItem entries and carries that list
 * across Android Parcels. create checks the root's "status" flag, walks payload.service_types and
 * builds one item per array element through ServiceTypeItem.create. Any JSON failure along the way
 * yields null, so callers never get a partial list. Each item writes its six fields to a Parcel in
 * a fixed order, and its Parcel constructor reads them back in that same order. The outer class
 * writes the whole list with writeList, so every element goes through that item code.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTypesResponse implements Parcelable {

  /**
   * Filled only by create or the Parcel constructor; getServiceTypes returns this same list, so
   * any change a caller makes to it shows up in later parcels.
   */
  private List<ServiceTypeItem> serviceTypes = new LinkedList<ServiceTypeItem>();

  public static class ServiceTypeItem implements Parcelable {

    private String id;
    private String iconUrlActive;
    private String iconUrlInactive;
    private boolean enabled;
    private String name;
    private boolean readOnly;
    
    private ServiceTypeItem(){}
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as a byte
     * where 1 means true, so reordering either side corrupts every field after the change.
     */
    private ServiceTypeItem(Parcel p){
      this.id = p.readString();
      this.iconUrlActive = p.readString();
      this.iconUrlInactive = p.readString();
      this.enabled = p.readByte() == 1;
      this.name = p.readString();
      this.readOnly = p.readByte() == 1;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.id);
      dest.writeString(this.iconUrlActive);
      dest.writeString(this.iconUrlInactive);
      dest.writeByte((byte) (this.enabled ? 1 : 0));
      dest.writeString(this.name);
      dest.writeByte((byte) (this.readOnly ? 1 : 0));
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static ServiceTypeItem create(final JSONObject json) {
      
      if(json == null){
        return null;
      }
      
      ServiceTypeItem item = new ServiceTypeItem();
      item.id = json.optString("id");
      item.iconUrlActive = json.optString("selectorIconActive");
      item.iconUrlInactive = json.optString("selectorIconInactive");
      // The enabled flag comes from the "assumed" key and defaults to false when that key is
      // absent.
      item.enabled = json.optBoolean("assumed", false);
      item.name = json.optString("name");
      item.readOnly = json.optBoolean("readOnly", false);

      return item;
    }

    public static final Parcelable.Creator<ServiceTypeItem> CREATOR = new Parcelable.Creator<ServiceTypeItem>() {

      @Override
      public ServiceTypeItem createFromParcel(Parcel source) {
        return new ServiceTypeItem(source);
      }

      @Override
      public ServiceTypeItem[] newArray(int size) {
        return new ServiceTypeItem[size];
      }
    };

    public String getId() {
      return id;
    }

    public String getIconUrlActive() {
      return iconUrlActive;
    }

    public String getIconUrlInactive() {
      return iconUrlInactive;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public String getName() {
      return name;
    }

    public boolean isReadOnly() {
      return readOnly;
    }

  }

  private ServiceTypesResponse() {
  }
  
  private ServiceTypesResponse(Parcel p){
    // readList needs the item class loader to rebuild the ServiceTypeItem elements from the
    // Parcel.
    p.readList(this.serviceTypes, ServiceTypeItem.class.getClassLoader());
  }
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeList(this.serviceTypes);
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  public static final Parcelable.Creator<ServiceTypesResponse> CREATOR = new Parcelable.Creator<ServiceTypesResponse>() {

    @Override
    public ServiceTypesResponse createFromParcel(Parcel source) {
      return new ServiceTypesResponse(source);
    }

    @Override
    public ServiceTypesResponse[] newArray(int size) {
      return new ServiceTypesResponse[size];
    }
};

  public List<ServiceTypeItem> getServiceTypes() {
    return this.serviceTypes;
  }

  public static ServiceTypesResponse create(final JSONObject root) {

    if (root == null) {
      return null;
    }

    try {
      
      // A missing status reads as false, and a false status returns null before the payload is
      // looked at.
      boolean status = root.optBoolean("status");
      if(!status){
        return null;
      }
      
      ServiceTypesResponse response = new ServiceTypesResponse();
      
      // getJSONObject throws when "payload" is absent or is not an object, and the catch below
      // turns that into null.
      JSONObject payload = root.getJSONObject("payload");
      if(payload == null){
        return null;
      }
      
      JSONArray serviceTypes = payload.optJSONArray("service_types");
      if(serviceTypes == null){
        return null;
      }
      
      // getJSONObject(i) throws for a non-object element, so one bad entry makes the whole result
      // null. An empty array gives a response with an empty list.
      for(int i = 0, length = serviceTypes.length(); i < length; i++){
        response.serviceTypes.add(ServiceTypeItem.create(serviceTypes.getJSONObject(i)));
      }

      return response;
    } catch (JSONException e) {
      return null;
    }
  }

}
