/*
 * Parses the "carModelList" JSON array into NameIdPair id/name entries and lets the result travel
 * as a Parcelable. create always returns an instance; a null input or a missing array gives an
 * empty list, and entries that are not JSON objects are skipped. CarModelResponseParcelablePlease
 * writes and reads the package-private list field for parcelling.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.NameIdPair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarModelResponse implements Parcelable {

	private CarModelResponse() {

	}

	List<NameIdPair> carModelList = new ArrayList<NameIdPair>();

	/**
	 * Never returns null, even when jsonObj is null.
	 */
	public static CarModelResponse create(JSONObject jsonObj) {
		CarModelResponse model = new CarModelResponse();
		if (jsonObj != null) {
			JSONArray carModelJsonArray = jsonObj.optJSONArray("carModelList");
			if (carModelJsonArray != null) {
				for (int j = 0; j < carModelJsonArray.length(); j++) {
					JSONObject carModelJson = carModelJsonArray.optJSONObject(j);
					if (carModelJson != null) {
						// A missing "id" becomes 0 and a missing "name" becomes "", so an entry
						// such as {"id":7} is kept with an empty name.
						model.carModelList.add(new NameIdPair(carModelJson.optLong("id"), carModelJson.optString("name")));
					}
				}
			}
		}

		return model;
	}

	/**
	 * Returns the live list, not a copy, so callers can change this object's contents through it.
	 */
	public List<NameIdPair> getCarModelList() {
		return carModelList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		CarModelResponseParcelablePlease.writeToParcel(this, dest, flags);
	}

	public static final Parcelable.Creator<CarModelResponse> CREATOR = new Parcelable.Creator<CarModelResponse>() {
		public CarModelResponse createFromParcel(Parcel in) {
			CarModelResponse target = new CarModelResponse();
			CarModelResponseParcelablePlease.readFromParcel(target, in);
			return target;
		}

		public CarModelResponse[] newArray(int size) {
			return new CarModelResponse[size];
		}
	};
}
