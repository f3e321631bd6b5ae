/*
 * Extracts a fare from the payload object of a JSON reply and carries it through a Parcel as a
 * double.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class JobQuoteResponse implements Parcelable
{
    /**
     * This is a boxed Double, but create sets it from optDouble, which yields NaN rather than null
     * when fare is missing.
     */
    private Double fare;

    private JobQuoteResponse()
    {
        // Empty.
    }

    private JobQuoteResponse (Parcel p)
    {
        // readDouble returns a primitive that is boxed into fare, so a rebuilt instance never
        // holds null.
        fare = p.readDouble();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeDouble(fare);
    }

    public Double getFare()
    {
        return fare;
    }

    /**
     * Returns null when payload is absent or is not an object. root itself must be non-null.
     */
    public static JobQuoteResponse create(JSONObject root)
    {
        JSONObject payload = root.optJSONObject("payload");

        if (payload == null)
        {
            return null;
        }

        JobQuoteResponse jobQuoteResponse = new JobQuoteResponse();
        jobQuoteResponse.fare = payload.optDouble("fare");
        return jobQuoteResponse;
    }

    public static final Parcelable.Creator<JobQuoteResponse> CREATOR = new Parcelable.Creator<JobQuoteResponse>()
    {
        @Override
        public JobQuoteResponse createFromParcel (Parcel in)
        {
            return new JobQuoteResponse(in);
        }

        @Override
        public JobQuoteResponse[] newArray (int size)
        {
            return new JobQuoteResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
