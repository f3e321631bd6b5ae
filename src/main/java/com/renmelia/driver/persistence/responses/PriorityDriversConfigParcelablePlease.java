/*
 * Copies every PriorityDriversConfig field into and out of an Android Parcel. readFromParcel must
 * read in exactly the order writeToParcel writes, so adding or moving a field means changing both
 * methods together.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;

import com.renmelia.driver.model.TimePair;

import java.util.ArrayList;

public class PriorityDriversConfigParcelablePlease {
	public static void writeToParcel(PriorityDriversConfig source, Parcel parcel, int flags) {
		parcel.writeInt(source.jobsRequired);
		parcel.writeInt(source.jobsCompleted);
		parcel.writeInt(source.priorityLevel);
		// A flag byte records whether the peak list exists, so a null list is restored as null
		// rather than as an empty list.
		parcel.writeByte((byte) (source.peakTimesSec != null ? 0x01 : 0x00));
		if (source.peakTimesSec != null) parcel.writeList(source.peakTimesSec);
		parcel.writeString(source.title);
		parcel.writeString(source.text1);
		parcel.writeString(source.text2);
		parcel.writeByte((byte) (source.showBanner ? 0x01 : 0x00));
		parcel.writeString(source.infoTitle);
		parcel.writeString(source.infoLink);
		parcel.writeByte((byte) (source.showProgress ? 0x01 : 0x00));
		parcel.writeLong(source.receivedAtTimestamp);
	}

	public static void readFromParcel(PriorityDriversConfig target, Parcel parcel) {
		target.jobsRequired = parcel.readInt();
		target.jobsCompleted = parcel.readInt();
		target.priorityLevel = parcel.readInt();
		boolean peakTimesSecNullHelper;
		peakTimesSecNullHelper = parcel.readByte() == 0x01;
		if (peakTimesSecNullHelper) {
			// The list comes back as an ArrayList even though a new config starts with a
			// LinkedList. TimePair's class loader lets readList rebuild its elements.
			ArrayList<TimePair> peakTimesSecListHelper = new ArrayList<TimePair>();
			parcel.readList(peakTimesSecListHelper, TimePair.class.getClassLoader());
			target.peakTimesSec = peakTimesSecListHelper;
		} else {
			target.peakTimesSec = null;
		}
		target.title = parcel.readString();
		target.text1 = parcel.readString();
		target.text2 = parcel.readString();
		// Booleans travel as single bytes, 1 for true and 0 for false.
		target.showBanner = parcel.readByte() == 0x01;
		target.infoTitle = parcel.readString();
		target.infoLink = parcel.readString();
		target.showProgress = parcel.readByte() == 0x01;
		target.receivedAtTimestamp = parcel.readLong();
	}
}
