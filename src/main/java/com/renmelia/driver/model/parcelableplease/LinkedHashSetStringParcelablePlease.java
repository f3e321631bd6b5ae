/*
 * Writes and reads an ordered set of strings to a Parcel as its size followed by each string in
 * iteration order, with -1 marking a null set. read rebuilds a LinkedHashSet, so order is
 * restored, and a size of 0 gives an empty set rather than null.
 */
package com.renmelia.driver.model.parcelableplease;

import android.os.Parcel;

import java.util.LinkedHashSet;

public class LinkedHashSetStringParcelablePlease {

    public void write(LinkedHashSet<String> value, Parcel out, int flags) {
        if (value == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(value.size());
            for (String val : value) {
                out.writeString(val);
            }
        }
    }

    public LinkedHashSet<String> read(Parcel in) {
        LinkedHashSet<String> result;
        int size = in.readInt();
        if (size < 0) {
            result = null;
        } else {
            result = new LinkedHashSet<String>();
            for (int i = 0; i < size; i++) {
                result.add(in.readString());
            }
        }
        return result;
    }

}
