/*
 * Writes a byte that tells whether the car model list is present, followed by the list if it is.
 * The reader mirrors that order, so null stays null and an empty list stays empty.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

import com.renmelia.driver.model.NameIdPair;

import java.util.ArrayList;

public class CarModelResponseParcelablePlease {
  public static void writeToParcel(CarModelResponse source, Parcel parcel, int flags) {
    parcel.writeByte((byte) (source.carModelList != null ? 1 : 0));
    if (source.carModelList != null) {
      parcel.writeList(source.carModelList);
    }
  }

  public static void readFromParcel(CarModelResponse target, Parcel parcel) {
    boolean carModelListNullHelper = parcel.readByte() == 1;
    if (carModelListNullHelper) {
      ArrayList<NameIdPair> carModelListListHelper = new ArrayList<NameIdPair>();
      // The NameIdPair class loader lets readList resolve the element type that writeList
      // recorded.
      parcel.readList(carModelListListHelper, NameIdPair.class.getClassLoader());
      target.carModelList = carModelListListHelper;
    } else {
      target.carModelList = null;
    }
  }
}
