/*
 * Writes a presence byte and then the car make list, and reads them back in the same order. A null
 * list comes back as null, and an empty list comes back as an empty ArrayList.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

import com.renmelia.driver.model.NameIdPair;

import java.util.ArrayList;

public class CarMakeResponseParcelablePlease {
  public static void writeToParcel(CarMakeResponse source, Parcel parcel, int flags) {
    parcel.writeByte((byte) (source.carMakeList != null ? 1 : 0));
    if (source.carMakeList != null) {
      // writeList records each element together with its type, so readList below needs a class
      // loader that can resolve NameIdPair.
      parcel.writeList(source.carMakeList);
    }
  }

  public static void readFromParcel(CarMakeResponse target, Parcel parcel) {
    boolean carMakeListNullHelper = parcel.readByte() == 1;
    if (carMakeListNullHelper) {
      ArrayList<NameIdPair> carMakeListListHelper = new ArrayList<NameIdPair>();
      parcel.readList(carMakeListListHelper, NameIdPair.class.getClassLoader());
      target.carMakeList = carMakeListListHelper;
    } else {
      target.carMakeList = null;
    }
  }
}
