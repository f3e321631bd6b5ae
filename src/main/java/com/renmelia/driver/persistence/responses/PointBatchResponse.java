/*
 * Holds a point interval and a maximum batch size read from short payload keys. Defaults of 5 and
 * 100 apply both when a key is missing and when a value is out of range.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PointBatchResponse implements Parcelable
{
    private int pointInterval = 5;
    private int maxBatch = 100;

    private PointBatchResponse()
    {
        // Empty.
    }

    /**
     * Values read from a Parcel are taken as written and are not passed through validateValues.
     */
    private PointBatchResponse (Parcel p)
    {
        pointInterval = p.readInt();
        maxBatch = p.readInt();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeInt(pointInterval);
        dest.writeInt(maxBatch);
    }

    public int getMaxBatch()
    {
        return maxBatch;
    }

    /**
     * Resets out-of-range values. A negative interval becomes 5, but an interval of 0 is kept. A
     * batch size of 0 or less becomes 100. For example, pi -1 and mb 0 end up as 5 and 100.
     */
    public void validateValues()
    {
        // Automatically use default.
        if (pointInterval < 0)
        {
            pointInterval = 5;
        }

        // Automatically use default.
        if (maxBatch <= 0)
        {
            maxBatch = 100;
        }
    }

    /**
     * Returns null when there is no payload object. Otherwise both values pass through
     * validateValues before the result is returned.
     */
    public static PointBatchResponse create(JSONObject root)
    {
        JSONObject payload = root.optJSONObject("payload");

        if (payload == null)
        {
            return null;
        }

        PointBatchResponse pointBatchResponse = new PointBatchResponse();
        pointBatchResponse.pointInterval = payload.optInt("pi", 5);// Default to 5 if it isn't present.
        // mb falls back to 100 when it is absent; optInt also returns that default when the value
        // cannot be read as a number.
        pointBatchResponse.maxBatch = payload.optInt("mb", 100);

        pointBatchResponse.validateValues();

        return pointBatchResponse;
    }

    public static final Parcelable.Creator<PointBatchResponse> CREATOR = new Parcelable.Creator<PointBatchResponse>()
    {
        @Override
        public PointBatchResponse createFromParcel (Parcel in)
        {
            return new PointBatchResponse(in);
        }

        @Override
        public PointBatchResponse[] newArray (int size)
        {
            return new PointBatchResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
