/*
 * Parses the "carManufacturerList" JSON array into a list of NameIdPair id/name entries and can
 * carry that list across Android components as a Parcelable. create never returns null; a null
 * input or a missing array yields an empty list, and array entries that are not objects are
 * skipped. Parcelling is handled by CarMakeResponseParcelablePlease through the package-private
 * list field.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.NameIdPair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarMakeResponse implements Parcelable {

	private CarMakeResponse() {

	}

	List<NameIdPair> carMakeList = new ArrayList<NameIdPair>();

	/**
	 * Always returns a new instance, even for null input.
	 */
	public static CarMakeResponse create(JSONObject jsonObj) {
		CarMakeResponse model = new CarMakeResponse();

		if (jsonObj != null) {
			JSONArray carManufacturerList = jsonObj.optJSONArray("carManufacturerList");
			if (carManufacturerList != null) {
				for (int i = 0; i < carManufacturerList.length(); i++) {
					JSONObject json = carManufacturerList.optJSONObject(i);
					if (json != null) {
						// A missing id becomes 0 and a missing name becomes "". For example,
						// {"name":"Audi"} gives id 0 and name "Audi".
						model.carMakeList.add(new NameIdPair(json.optLong("id"), json.optString("name")));
					}
				}
			}
		}

		return model;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by the caller show up in this object.
	 */
	public List<NameIdPair> getCarMakeList() {
		return carMakeList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		CarMakeResponseParcelablePlease.writeToParcel(this, dest, flags);
	}

	public static final Parcelable.Creator<CarMakeResponse> CREATOR = new Parcelable.Creator<CarMakeResponse>() {
		public CarMakeResponse createFromParcel(Parcel in) {
			CarMakeResponse target = new CarMakeResponse();
			CarMakeResponseParcelablePlease.readFromParcel(target, in);
			return target;
		}

		public CarMakeResponse[] newArray(int size) {
			return new CarMakeResponse[size];
		}
	};
}
