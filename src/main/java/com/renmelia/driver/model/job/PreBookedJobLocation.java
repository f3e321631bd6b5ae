/*
 * Immutable place-and-time for a job: coordinates, optional address text, an airport flag and a
 * time on the same millisecond scale as System.currentTimeMillis. It converts to and from JSON and
 * a Parcel, and turns the time into seconds or into minutes left from now.
 */
package com.renmelia.driver.model.job;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class PreBookedJobLocation implements Parcelable {

    /**
     * Shared placeholder using −1 for both coordinates and the time, with no text and no airport
     * flag.
     */
    public final static PreBookedJobLocation EMPTY = new PreBookedJobLocation(-1D, -1D, null, false, -1);

    private static final String JSON_LAT_KEY = "latitude";
    private static final String JSON_LON_KEY = "longitude";
    private static final String JSON_TIME_KEY = "time";
    private static final String JSON_TEXT_LOCATION_KEY = "location";
    private static final String JSON_IS_AIRPORT_KEY = "is_airport";


    //latitude
    private final double lat;
    //longitude
    private final double lon;
    private final String textLocation;
    private final boolean isAirport;
    /**
     * Epoch milliseconds; getTimeInSeconds and getMinutesFromNow both derive from this value.
     */
    private final long time;

    public PreBookedJobLocation(double lat, double lon, String location, boolean isAirport, long time) {
        this.lat = lat;
        this.lon = lon;
        this.textLocation = location;
        this.isAirport = isAirport;
        this.time = time;
    }

    private PreBookedJobLocation(Parcel in) {
        // Arguments are evaluated left to right, so the reads follow writeToParcel's order: two
        // doubles, the text, the airport byte (1 means true), then the time.
        this(in.readDouble(), in.readDouble(), in.readString(), in.readByte() == 1, in.readLong());
    }

    /**
     * @return time in <b>miliseconds</b>
     */
    public long getTime() {
        return time;
    }

    /**
     * @return time in seconds.
     */
    public long getTimeInSeconds() {
        // Truncates: 1,999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(time);
    }

    /**
     * The job minutes difference from this moment in time.
     *
     * @return minutes from now.
     */
    public int getMinutesFromNow() {
        long jobTimeMs = getTime();
        long now = System.currentTimeMillis();
        // toMinutes truncates toward zero: 90 s ahead gives 1, 30 s in the past gives 0, and over
        // a minute in the past gives a negative value.
        return (int) TimeUnit.MILLISECONDS.toMinutes(jobTimeMs - now);
    }


    public String getLocation() {
        return textLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(textLocation);
        dest.writeByte((byte) (isAirport ? 1 : 0));
        dest.writeLong(time);
    }

    public String toJson() throws JSONException {
        JSONObject objJSON = new JSONObject();
        objJSON.put(JSON_LAT_KEY, lat);
        objJSON.put(JSON_LON_KEY, lon);
        objJSON.put(JSON_TEXT_LOCATION_KEY, textLocation);
        objJSON.put(JSON_IS_AIRPORT_KEY, isAirport);
        objJSON.put(JSON_TIME_KEY, time);
        return objJSON.toString();
    }

    public static PreBookedJobLocation fromJson(final String jsonString) throws JSONException {
        JSONObject objJSON = new JSONObject(jsonString);
        // Latitude, longitude and time are required and throw JSONException when missing.
        double lat = objJSON.getDouble(JSON_LAT_KEY);
        double lon = objJSON.getDouble(JSON_LON_KEY);
        // Address text defaults to null and the airport flag to false when absent.
        String textLocation = objJSON.optString(JSON_TEXT_LOCATION_KEY, null);
        boolean isAirport = objJSON.optBoolean(JSON_IS_AIRPORT_KEY, false);
        long time = objJSON.getLong(JSON_TIME_KEY);
        return new PreBookedJobLocation(lat, lon, textLocation, isAirport, time);
    }

    public static final Parcelable.Creator<PreBookedJobLocation> CREATOR
            = new Parcelable.Creator<PreBookedJobLocation>() {
        public PreBookedJobLocation createFromParcel(Parcel in) {
            return new PreBookedJobLocation(in);
        }

        public PreBookedJobLocation[] newArray(int size) {
            return new PreBookedJobLocation[size];
        }
    };

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    @Override
    public String toString() {
        return "PreBookedJobLocation" +
                ": lat=" + lat +
                " lon=" + lon +
                " location=" + textLocation +
                " airport=" + isAirport +
                " time=" + time;
    }
}
