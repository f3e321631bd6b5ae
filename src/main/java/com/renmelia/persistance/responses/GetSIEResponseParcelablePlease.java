/*
 * Serialises the GetSIEResponse config list to and from a Parcel. A presence byte (1 or 0) is
 * written before the list so that a null list survives the round trip.
 */
package com.renmelia.persistance.responses;

import android.os.Parcel;

import com.renmelia.entities.SIEConfig;

import java.util.ArrayList;

public class GetSIEResponseParcelablePlease {

    public static void writeToParcel(GetSIEResponse source, Parcel parcel, int flags) {
        parcel.writeByte((byte) (source.sieConfigs != null ? 1 : 0));
        if (source.sieConfigs != null) parcel.writeList(source.sieConfigs);
    }

    public static void readFromParcel(GetSIEResponse target, Parcel parcel) {
        boolean sieConfigsNullHelper;
        // Must mirror the order in writeToParcel: the flag byte first, then the list only when the
        // flag is 1.
        sieConfigsNullHelper = parcel.readByte() == 1;
        if (sieConfigsNullHelper) {
            ArrayList<SIEConfig> sieConfigsListHelper = new ArrayList<SIEConfig>();
            parcel.readList(sieConfigsListHelper,
                    SIEConfig.class.getClassLoader());
            target.sieConfigs = sieConfigsListHelper;
        } else {
            target.sieConfigs = null;
        }
    }
}
