/*
 * Copies every field of an HmsMessage into and out of an Android Parcel as a fixed positional
 * sequence of values. A Parcel holds no field names, so readFromParcel must consume values in
 * exactly the order, and with exactly the types, that writeToParcel produced them. Adding,
 * removing or reordering a field in one method without the same change in the other shifts every
 * later value. Booleans travel as single bytes, and string lists travel as Parcel string lists.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

public class HmsMessageParcelablePlease {
    /**
     * Appends the fields to dest in a fixed order. Each boolean becomes byte 1 for true and byte 0
     * for false, which matches the == 1 test on the read side.
     */
    public static void writeToParcel(HmsMessage target, Parcel dest, int flags) {
        dest.writeString(target.id);
        dest.writeString(target.type);
        dest.writeString(target.orderId);
        dest.writeString(target.driverId);
        dest.writeString(target.journeyInfo);
        dest.writeDouble(target.distance);
        dest.writeLong(target.expiration);
        dest.writeInt(target.promisedEta);
        dest.writeDouble(target.pickupLatitude);
        dest.writeDouble(target.pickupLongitude);
        dest.writeDouble(target.destinationLatitude);
        dest.writeDouble(target.destinationLongitude);
        dest.writeLong(target.exclusiveMillis);
        dest.writeDouble(target.fare);
        dest.writeByte(target.repeatedOffer ? (byte) 1 : (byte) 0);
        dest.writeByte(target.goingHomeJob ? (byte) 1 : (byte) 0);
        dest.writeDouble(target.minFare);
        dest.writeByte(target.hailoForBusiness ? (byte) 1 : (byte) 0);
        dest.writeString(target.displayMessage);
        dest.writeString(target.phone);
        dest.writeString(target.name);
        dest.writeInt(target.tipPercentage);
        dest.writeDouble(target.credit);
        dest.writeByte(target.wasAllocatedToAnotherDriver ? (byte) 1 : (byte) 0);
        // writeStringList records the list length before the elements, so the read side's
        // createStringArrayList can tell a null list from an empty one.
        dest.writeStringList(target.pickupAddressStrings);
        dest.writeStringList(target.destinationAddressStrings);
        dest.writeByte(target.isGrantingPriority ? (byte) 1 : (byte) 0);
        dest.writeByte(target.preBookingOffer ? (byte) 1 : (byte) 0);
        dest.writeString(target.time);
        dest.writeByte(target.isAirportRide ? (byte) 1 : (byte) 0);
        dest.writeString(target.customerName);
        dest.writeDouble(target.fastPayFare);
        dest.writeByte(target.success ? (byte) 1 : (byte) 0);
        dest.writeInt(target.countPassengers);
        dest.writeLong(target.createdAtMillis);
        dest.writeLong(target.processedAtMillis);
        dest.writeByte(target.wasDelayed ? (byte) 1 : (byte) 0);
        dest.writeByte(target.wasDisplayed ? (byte) 1 : (byte) 0);
        dest.writeDouble(target.h4bBookingFee);
    }

    /**
     * Overwrites the fields of an existing target in place rather than creating a message, so the
     * caller supplies the instance. in must be positioned at the start of data that writeToParcel
     * wrote.
     */
    public static void readFromParcel(HmsMessage target, Parcel in) {
        target.id = in.readString();
        target.type = in.readString();
        target.orderId = in.readString();
        target.driverId = in.readString();
        target.journeyInfo = in.readString();
        target.distance = in.readDouble();
        target.expiration = in.readLong();
        target.promisedEta = in.readInt();
        target.pickupLatitude = in.readDouble();
        target.pickupLongitude = in.readDouble();
        target.destinationLatitude = in.readDouble();
        target.destinationLongitude = in.readDouble();
        target.exclusiveMillis = in.readLong();
        target.fare = in.readDouble();
        // A boolean is true only for byte 1; any other byte value reads as false.
        target.repeatedOffer = in.readByte() == 1;
        target.goingHomeJob = in.readByte() == 1;
        target.minFare = in.readDouble();
        target.hailoForBusiness = in.readByte() == 1;
        target.displayMessage = in.readString();
        target.phone = in.readString();
        target.name = in.readString();
        target.tipPercentage = in.readInt();
        target.credit = in.readDouble();
        target.wasAllocatedToAnotherDriver = in.readByte() == 1;
        // createStringArrayList builds a new list, and gives null where a null list was written.
        target.pickupAddressStrings = in.createStringArrayList();
        target.destinationAddressStrings = in.createStringArrayList();
        target.isGrantingPriority = in.readByte() == 1;
        target.preBookingOffer = in.readByte() == 1;
        target.time = in.readString();
        target.isAirportRide = in.readByte() == 1;
        target.customerName = in.readString();
        target.fastPayFare = in.readDouble();
        target.success = in.readByte() == 1;
        target.countPassengers = in.readInt();
        target.createdAtMillis = in.readLong();
        target.processedAtMillis = in.readLong();
        target.wasDelayed = in.readByte() == 1;
        target.wasDisplayed = in.readByte() == 1;
        target.h4bBookingFee = in.readDouble();
    }
}
