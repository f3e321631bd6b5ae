/*
 * Writes and reads a map of fare items to a Parcel as a count followed by each item, with -1
 * standing for a null map. Keys are never written: read rebuilds each key from the item's own
 * uuid, so insertion order survives but original keys do not.
 */
package com.renmelia.driver.model.parcelableplease;

import android.os.Parcel;

import com.renmelia.driver.model.job.FareItem;

import java.util.LinkedHashMap;

public class LinkedHashMapStringFareItemParcelablePlease {

    public void write(LinkedHashMap<String, FareItem> value, Parcel out, int flags) {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(value.size());
            for (String valueKey : value.keySet()) {
                out.writeParcelable(value.get(valueKey), flags);
            }
        }
    }

    public LinkedHashMap<String, FareItem> read(Parcel in) {
        LinkedHashMap<String, FareItem> value;
        int fareConfigSize = in.readInt();
        if (fareConfigSize < 0) {
            value = null;
        } else {
            value = new LinkedHashMap<String, FareItem>();
            for (int i = 0; i < fareConfigSize; i++) {
                FareItem fareItem = in.readParcelable(FareItem.class.getClassLoader());
                // If two items share a uuid, they collapse into one entry and the later one wins,
                // so the map can come back smaller than the count read.
                value.put(fareItem.getUuid(), fareItem);
            }
        }
        return value;
    }

}
