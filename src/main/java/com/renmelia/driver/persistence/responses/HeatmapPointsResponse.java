/*
 * Parses heat map points and a refresh interval from a server JSON response and carries them
 * across Android Parcels. create walks "payload.data", turning each entry into a HeatmapPoint of
 * latitude, longitude and weight, and reads "ttl" as the interval in seconds. writeToParcel and
 * the Parcel constructor must keep the same order: point count, three doubles per point, then the
 * interval.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatmapPointsResponse implements Parcelable {

    public static final Parcelable.Creator<HeatmapPointsResponse> CREATOR = new Parcelable.Creator<HeatmapPointsResponse>() {

        @Override
        public HeatmapPointsResponse createFromParcel(Parcel in) {
            return new HeatmapPointsResponse(in);
        }

        @Override
        public HeatmapPointsResponse[] newArray(int size) {
            return new HeatmapPointsResponse[size];
        }

    };
    private List<HeatmapPoint> points = new LinkedList<HeatmapPoint>();
    private int refreshIntervalSeconds;

    private HeatmapPointsResponse() {
    }

    /**
     * Java evaluates the three readDouble arguments left to right, so they line up with the lat,
     * lon, weight order used in writeToParcel.
     */
    private HeatmapPointsResponse(Parcel p) {
        int size = p.readInt();
        for (int i = 0; i < size; i++) {
            points.add(new HeatmapPoint(p.readDouble(), p.readDouble(), p.readDouble()));
        }
        refreshIntervalSeconds = p.readInt();
    }

    /**
     * Never returns null, but root must be non-null; a root without "payload" gives an empty point
     * list and an interval of 0, because the 600 default is applied only inside the payload
     * branch.
     */
    public static HeatmapPointsResponse create(JSONObject root) {
        HeatmapPointsResponse response = new HeatmapPointsResponse();
        JSONObject payload = root.optJSONObject("payload");
        if (payload != null) {
            JSONArray pointsData = payload.optJSONArray("data");
            if (pointsData != null) {
                for (int i = 0; i < pointsData.length(); i++) {
                    try {
                        // An entry that is not a JSON object throws here and only that entry is
                        // skipped; missing latitude, longitude or weight fields become NaN through
                        // optDouble instead of failing.
                        JSONObject pointJson = pointsData.getJSONObject(i);
                        double lat = pointJson.optDouble("latitude");
                        double lon = pointJson.optDouble("longitude");
                        double weight = pointJson.optDouble("weight");
                        response.points.add(new HeatmapPoint(lat, lon, weight));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Falls back to 600 seconds when "ttl" is absent or not a number.
            response.refreshIntervalSeconds = payload.optInt("ttl", 600);
        }
        return response;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this response.
     */
    public List<HeatmapPoint> getPoints() {
        return points;
    }

    public int getRefreshIntervalSeconds() {
        return refreshIntervalSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points.size());
        for (HeatmapPoint point : points) {
            dest.writeDouble(point.lat);
            dest.writeDouble(point.lon);
            dest.writeDouble(point.weight);
        }
        dest.writeInt(refreshIntervalSeconds);
    }

    public static class HeatmapPoint {

        public double lat;
        public double lon;
        public double weight;

        public HeatmapPoint(double lat, double lon, double weight) {
            this.lat = lat;
            this.lon = lon;
            this.weight = weight;
        }

    }

}
