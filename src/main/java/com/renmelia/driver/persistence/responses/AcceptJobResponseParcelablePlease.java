/*
 * Copies every AcceptJobResponse field into a Parcel and back in one fixed sequence.
 * readFromParcel must consume values in exactly the order writeToParcel produced them. Adding,
 * removing or moving a field therefore needs the same change in both methods, or every later value
 * is read as the wrong field. Booleans travel as single bytes, addresses as nested Parcelables,
 * and the fare map through its own helper.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

import com.renmelia.driver.model.parcelableplease.LinkedHashMapStringFareItemParcelablePlease;
import com.renmelia.entities.HailoGeocodeAddress;

public class AcceptJobResponseParcelablePlease {
  public static void writeToParcel(AcceptJobResponse source, Parcel parcel, int flags) {
    parcel.writeString(source.orderId);
    parcel.writeString(source.phone);
    parcel.writeString(source.jobId);
    parcel.writeString(source.customerName);
    parcel.writeInt(source.paymentType);
    // A null address is written as a null marker, and readParcelable then returns null, so missing
    // pickups and destinations survive the round trip.
    parcel.writeParcelable(source.pickupAddress, flags);
    parcel.writeParcelable(source.destinationAddress, flags);
    parcel.writeDouble(source.minFare);
    parcel.writeDouble(source.creditAmount);
    parcel.writeDouble(source.baseFareForBlackCar);
    parcel.writeDouble(source.perKmForBlackCar);
    parcel.writeString(source.meterType);
    // Written as 1 or 0; the reader treats only 1 as true.
    parcel.writeByte((byte) (source.isFixedToVirtualSwitchEnabled ? 1 : 0));
    parcel.writeLong(source.prebookPickupTimeSec);
    parcel.writeString(source.pickupNote);
    parcel.writeString(source.jobNote);
    // The order here is convertToFixedFareAllowed before useLastFare, unlike the field
    // declarations. Changing it on one side only would swap the two flags.
    parcel.writeByte((byte) (source.convertToFixedFareAllowed ? 1 : 0));
    parcel.writeByte((byte) (source.useLastFare ? 1 : 0));
    // The map helper must read back exactly what it writes, because maxUnverifiedFare and the
    // later fields follow it in the stream.
    new LinkedHashMapStringFareItemParcelablePlease().write(source.fareScreenConfig, parcel, flags);
    parcel.writeDouble(source.maxUnverifiedFare);
    parcel.writeString(source.flightNo);
    parcel.writeString(source.flightNoUrl);
    parcel.writeString(source.pickupType);
    parcel.writeString(source.destinationType);
    parcel.writeByte((byte) (source.showFlightNoUI ? 1 : 0));
    parcel.writeDouble(source.h4bBookingFee);
  }

  public static void readFromParcel(AcceptJobResponse target, Parcel parcel) {
    target.orderId = parcel.readString();
    target.phone = parcel.readString();
    target.jobId = parcel.readString();
    target.customerName = parcel.readString();
    target.paymentType = parcel.readInt();
    // HailoGeocodeAddress's class loader is used so the parcelled address class can be resolved.
    target.pickupAddress = (HailoGeocodeAddress) parcel.readParcelable(HailoGeocodeAddress.class.getClassLoader());
    target.destinationAddress = (HailoGeocodeAddress) parcel.readParcelable(HailoGeocodeAddress.class.getClassLoader());
    target.minFare = parcel.readDouble();
    target.creditAmount = parcel.readDouble();
    target.baseFareForBlackCar = parcel.readDouble();
    target.perKmForBlackCar = parcel.readDouble();
    target.meterType = parcel.readString();
    target.isFixedToVirtualSwitchEnabled = parcel.readByte() == 1;
    target.prebookPickupTimeSec = parcel.readLong();
    target.pickupNote = parcel.readString();
    target.jobNote = parcel.readString();
    target.convertToFixedFareAllowed = parcel.readByte() == 1;
    target.useLastFare = parcel.readByte() == 1;
    // Replaces the map created by the field initializer with the one read from the parcel.
    target.fareScreenConfig = new LinkedHashMapStringFareItemParcelablePlease().read(parcel);
    target.maxUnverifiedFare = parcel.readDouble();
    target.flightNo = parcel.readString();
    target.flightNoUrl = parcel.readString();
    target.pickupType = parcel.readString();
    target.destinationType = parcel.readString();
    target.showFlightNoUI = parcel.readByte() == 1;
    target.h4bBookingFee = parcel.readDouble();
  }
}
