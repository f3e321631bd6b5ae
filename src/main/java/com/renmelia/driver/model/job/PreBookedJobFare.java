/*
 * Holds a fare amount with a type string and converts it to and from JSON and a Parcel; only the
 * type "fixed" counts as a fixed price.
 */
package com.renmelia.driver.model.job;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PreBookedJobFare implements Parcelable {

    /**
     * Shared placeholder with value 0 and a null type, so isFixedPrice is false for it.
     */
    public final static PreBookedJobFare EMPTY = new PreBookedJobFare(0, null);

    private static final String JSON_VALUE_KEY = "value";
    private static final String JSON_TYPE_KEY = "type";

    private double value;
    private String type;

    public PreBookedJobFare(double value, String type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Reads the double before the string, the same order writeToParcel writes them.
     */
    private PreBookedJobFare(Parcel in) {
        this(in.readDouble(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(value);
        out.writeString(type);
    }

    public boolean isFixedPrice() {
        // Comparison is case-sensitive, and a null type gives false rather than an exception.
        return "fixed".equals(type);
    }

    public double getValue() {
        return value;
    }

    public String toJson() throws JSONException {
        JSONObject fareJson = new JSONObject();
        fareJson.put(JSON_VALUE_KEY, this.value);
        // A null type leaves the key out, and fromJson's null default restores it.
        fareJson.put(JSON_TYPE_KEY, this.type);
        return fareJson.toString();
    }

    public static PreBookedJobFare fromJson(final String fareJsonString) throws JSONException {
        JSONObject fareJson = new JSONObject(fareJsonString);
        // A missing value becomes 0 and a missing type becomes null, so parsing fails only on
        // malformed JSON.
        double value = fareJson.optDouble(JSON_VALUE_KEY, 0);
        String type = fareJson.optString(JSON_TYPE_KEY, null);
        return new PreBookedJobFare(value, type);
    }

    public static final Parcelable.Creator<PreBookedJobFare> CREATOR
            = new Parcelable.Creator<PreBookedJobFare>() {
        public PreBookedJobFare createFromParcel(Parcel in) {
            return new PreBookedJobFare(in);
        }

        public PreBookedJobFare[] newArray(int size) {
            return new PreBookedJobFare[size];
        }
    };

    @Override
    public String toString() {
        return "PreBookedJobFare" +
                ": value=" + value +
                " type=" + type;
    }
}
