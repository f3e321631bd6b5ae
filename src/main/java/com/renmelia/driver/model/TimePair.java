/*
 * Holds a start and end value, convertible to a JSON object and a Parcel. Parcel work is delegated
 * to TimePairParcelablePlease, which sets the package-private fields directly.
 */
package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimePair implements Parcelable {

    public static final Creator<TimePair> CREATOR = new Creator<TimePair>() {
        @Override
        public TimePair createFromParcel(final Parcel source) {
            // The no-argument constructor leaves both fields 0 until readFromParcel fills them.
            final TimePair target = new TimePair();
            TimePairParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public TimePair[] newArray(final int size) {
            return new TimePair[size];
        }
    };
    
    long start;
    long end;

    public TimePair() {
    }

    public TimePair(final long start, final long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    // JSON parsing

    public JSONObject toJson() throws JSONException {
        // For example, new TimePair(100, 200) yields {"start":100,"end":200}, which fromJson turns
        // back into a pair with the same start and end.
        JSONObject timeObject = new JSONObject();
        timeObject.put("start", start);
        timeObject.put("end", end);
        return timeObject;
    }

    public static TimePair fromJson(final JSONObject json) throws JSONException {
        // A null object gives null; a missing or non-numeric key gives 0 through optLong.
        return json == null ? null : new TimePair(json.optLong("start"), json.optLong("end"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        TimePairParcelablePlease.writeToParcel(this, dest, flags);
    }
}
