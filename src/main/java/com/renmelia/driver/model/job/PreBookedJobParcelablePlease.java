/*
 * Copies every PreBookedJob field to and from a Parcel by accessing the package-private fields
 * directly. Parcels hold no field names, so readFromParcel must consume values in exactly the
 * order and with the same types that writeToParcel emits them.
 */
package com.renmelia.driver.model.job;

import android.os.Parcel;

import com.renmelia.driver.model.parcelableplease.LinkedHashSetStringParcelablePlease;

public class PreBookedJobParcelablePlease {
    
    public static void writeToParcel(PreBookedJob object, Parcel dest, int flags) {
    
        // Nested Parcelables are written with their class names, so readParcelable can rebuild
        // them with the class loader given on the read side.
        dest.writeParcelable(object.pickup, flags);
        dest.writeParcelable(object.destination, flags);
        dest.writeParcelable(object.fare, flags);
        dest.writeString(object.jobId);
        // The enum status travels as a Serializable, and readFromParcel casts it back.
        dest.writeSerializable(object.status);
        dest.writeLong(object.reminderSec);
        dest.writeByte((byte) (object.wasReminderDisplayed ? 1 : 0));
        // Must stay paired with the matching read call at the same position in readFromParcel.
        new LinkedHashSetStringParcelablePlease().write(object.requestedServiceTypes, dest, flags);
        dest.writeInt(object.passengers);
        dest.writeByte((byte) (object.accessible ? 1 : 0));
        dest.writeByte((byte) (object.mustActivate ? 1 : 0));
        dest.writeString(object.flightNo);
        dest.writeString(object.flightNoUrl);
        dest.writeByte((byte) (object.grantsPriority ? 1 : 0));
    }
    
    public static void readFromParcel(PreBookedJob object, Parcel source) {
    
        object.pickup = (PreBookedJobLocation) source.readParcelable(PreBookedJobLocation.class.getClassLoader());
        object.destination = (PreBookedJobLocation) source.readParcelable(PreBookedJobLocation.class.getClassLoader());
        object.fare = (PreBookedJobFare) source.readParcelable(PreBookedJobFare.class.getClassLoader());
        object.jobId = source.readString();
        object.status = (PreBookedJobStatus) source.readSerializable();
        object.reminderSec = source.readLong();
        // Booleans are stored as single bytes, with 1 read as true and any other value as false.
        object.wasReminderDisplayed = source.readByte() == 1;
        object.requestedServiceTypes = new LinkedHashSetStringParcelablePlease().read(source);
        object.passengers = source.readInt();
        object.accessible = source.readByte() == 1;
        object.mustActivate = source.readByte() == 1;
        object.flightNo = source.readString();
        object.flightNoUrl = source.readString();
        object.grantsPriority = source.readByte() == 1;
    }
}
