/*
 * Parses the reply to creating a driver, keeping the driver id and a flat list of error messages
 * gathered from payload.failed_array. Only the error messages go through a Parcel, written and
 * read as a string list.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewDriverResponse implements Parcelable
{
    private String driverId;
    /**
     * Starts empty so that create can add to it directly. The Parcel constructor replaces it with
     * the list it reads.
     */
    private List<String> errorMessages = new ArrayList<String>();

    private NewDriverResponse()
    {
        // Empty.
    }

    private NewDriverResponse (Parcel p)
    {
        errorMessages = p.createStringArrayList();
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        dest.writeStringList(errorMessages);
    }

    public List<String> getErrorMessages()
    {
        return errorMessages;
    }

    /**
     * Returns null when payload is absent. driverId comes from payload.driver and is empty when
     * that key is missing.
     */
    public static NewDriverResponse create (JSONObject root)
    {
        JSONObject payload = root.optJSONObject("payload");

        if (payload == null)
        {
            return null;
        }

        NewDriverResponse newDriverResponse = new NewDriverResponse();
        newDriverResponse.driverId = payload.optString("driver");

        JSONArray failedArray = payload.optJSONArray("failed_array");

        if (failedArray != null)
        {
            // Each element is an object whose values are error messages; collect all of them.
            for (int i = 0; i < failedArray.length(); i++)
            {
                // optJSONObject gives null for an element that is not an object, and such elements
                // are skipped.
                JSONObject errorJsonObject = failedArray.optJSONObject(i);

                if (errorJsonObject != null)
                {
                    // Messages follow JSONObject key iteration order. For example,
                    // [{"email":"taken"},{"phone":"bad"}] yields the list [taken, bad].
                    Iterator<String> keysIterator = errorJsonObject.keys();

                    while (keysIterator.hasNext())
                    {
                        String key = keysIterator.next();
                        // optString turns a non-string value into its text form, so numbers and
                        // booleans are also collected as messages.
                        String errorMessage = errorJsonObject.optString(key);
                        newDriverResponse.errorMessages.add(errorMessage);
                    }
                }
            }
        }

        return newDriverResponse;
    }

    public static final Parcelable.Creator<NewDriverResponse> CREATOR = new Parcelable.Creator<NewDriverResponse>()
    {
        @Override
        public NewDriverResponse createFromParcel (Parcel in)
        {
            return new NewDriverResponse(in);
        }

        @Override
        public NewDriverResponse[] newArray (int size)
        {
            return new NewDriverResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
