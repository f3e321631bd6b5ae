/*
 * Builds the reply to a shift start from server JSON, combining the shift fields with several
 * nested configuration objects, and moves it across Android Parcels. create reads the flat fields
 * from "payload", hands either the root or the payload to each nested parser, and wraps JSON
 * errors in ParsingException. Parceling is delegated to ShiftStartResponseParcelablePlease, which
 * reads and writes the package-private fields directly, so those fields must stay visible within
 * the package.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.exceptions.ParsingException;
import com.renmelia.driver.i18n.I18nManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftStartResponse implements Parcelable {
  String shift;
  long started;
  String apiToken;
  ServiceTypesResponse serviceTypes;
  PriorityDriversConfig priorityDriversConfig;
  ForcedUpgradeResponse forcedUpgradeResponse;
  GoingHomeConfig goingHomeConfig;
  String migration;
  String manufacturer;
  String model;
  /**
   * Used only by CREATOR, which leaves the fields empty for the Parcel helper to fill.
   */
  private ShiftStartResponse(){}

  public ShiftStartResponse(String shift,
                            long started,
                            String apiToken,
                            ServiceTypesResponse serviceTypes, PriorityDriversConfig priorityDriversConfig,
                            ForcedUpgradeResponse forcedUpgradeResponse, GoingHomeConfig goingHomeConfig, String migration,
                            String manufacturer, String model) {
    this.shift = shift;
    this.started = started;
    this.apiToken = apiToken;
    this.serviceTypes = serviceTypes;
    this.priorityDriversConfig = priorityDriversConfig;
    this.forcedUpgradeResponse = forcedUpgradeResponse;
    this.goingHomeConfig = goingHomeConfig;
    this.migration = migration;
    this.manufacturer = manufacturer;
    this.model = model;
  }

  public String getShift() {
    return shift;
  }

  public long getStarted() {
    return started;
  }

  public String getApiToken() {
    return apiToken;
  }

  public ServiceTypesResponse getServiceTypes() {
    return serviceTypes;
  }

  public PriorityDriversConfig getPriorityDriversConfig() {
    return priorityDriversConfig;
  }

  public ForcedUpgradeResponse getForcedUpgradeResponse() {
    return forcedUpgradeResponse;
  }

  public GoingHomeConfig getGoingHomeConfig() {
    return goingHomeConfig;
  }

  public String getMigration() {
    return migration;
  }

  public String getManufacturer() {
    return manufacturer;
  }

  public String getModel() {
    return model;
  }

  /**
   * serverTimeDeltaSeconds is passed through unchanged to PriorityDriversConfig.create.
   */
  public static ShiftStartResponse create(final JSONObject root, long serverTimeDeltaSeconds) throws ParsingException {
    String shift = null;
    try {
      long started = 0L;
      String apiToken = null;
      // migration defaults to an empty string rather than null, both when payload is missing and
      // when it lacks the key.
      String migration = "";
      String manufacturer = null;
      String model = null;
      JSONObject payload = root.optJSONObject("payload");
      // Without a payload the shift fields stay null or 0, yet the nested parsers still run and
      // the object is still built.
      if (payload != null) {
        // shift and started are required once a payload exists: getString and getLong throw when
        // they are missing, and that ends in ParsingException.
        shift = payload.getString("shift");
        started = payload.getLong("started");
        // The token is read from the root object, not from payload, and becomes an empty string
        // when absent.
        apiToken = root.optString("api_token");
        migration = payload.optString("migration", "");
        manufacturer = payload.optString("manufacturer");
        model = payload.optString("model");
      }
      // The city state is populated from the root before any nested object is built.
      I18nManager.getCity().populate(root);
      // The nested parsers receive different inputs: service types and forced upgrade take the
      // root, going home takes payload, and priority gets only payload's "priority" object, or
      // null when there is no payload.
      return new ShiftStartResponse(shift, started, apiToken, ServiceTypesResponse.create(root),
          PriorityDriversConfig.create(payload != null ? payload.optJSONObject("priority") : null, serverTimeDeltaSeconds),
          ForcedUpgradeResponse.create(root), GoingHomeConfig.create(payload),
          migration, manufacturer, model);
    } catch (JSONException e) {
      throw new ParsingException("JSON parsing failed", e);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    ShiftStartResponseParcelablePlease.writeToParcel(this, out, flags);
  }

  public static final Parcelable.Creator<ShiftStartResponse> CREATOR = new Parcelable.Creator<ShiftStartResponse>() {
    public ShiftStartResponse createFromParcel(Parcel source) {
      ShiftStartResponse target = new ShiftStartResponse();
      ShiftStartResponseParcelablePlease.readFromParcel(target, source);
      return target;
    }

    public ShiftStartResponse[] newArray(int size) {
      return new ShiftStartResponse[size];
    }
  };
}
