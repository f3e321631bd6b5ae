/*
 * Keeps a raw JSON string exactly as given and returns it from toString. That string is the only
 * value it parcels.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class JsonResponse implements Parcelable
{
    private String json;

    private JsonResponse()
    {
        // Empty.
    }

    private JsonResponse (Parcel p)
    {
        // readString returns null where null was written, so a null json survives a round trip.
        json = p.readString();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeString(json);
    }

    /**
     * No parsing takes place: json is stored unchanged, including when it is null.
     */
    public static JsonResponse create (final String json)
    {
        JsonResponse jsonResponse = new JsonResponse();
        jsonResponse.setJson(json);
        return jsonResponse;
    }

    public static final Parcelable.Creator<JsonResponse> CREATOR = new Parcelable.Creator<JsonResponse>()
    {
        @Override
        public JsonResponse createFromParcel (Parcel in)
        {
            return new JsonResponse(in);
        }

        @Override
        public JsonResponse[] newArray (int size)
        {
            return new JsonResponse[size];
        }
    };

    public void setJson(final String json)
    {
        this.json = json;
    }

    /**
     * Returns the stored text, which is null when create was given null.
     */
    @Override
    public String toString()
    {
        return json;
    }

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
