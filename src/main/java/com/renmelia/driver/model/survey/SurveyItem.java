/*
 * Represents one answer option of a survey: an id, display text and a type parsed from a string.
 * create reads the three fields from JSON and maps the type through SurveyItemType.createFrom. The
 * Parcel form writes id, text and the type as a Serializable, and the Parcel constructor reads
 * them back in that order.
 */
package com.renmelia.driver.model.survey;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SurveyItem implements Parcelable {

    public static enum SurveyItemType {
        UNKNOWN,
        BOOLEAN,
        STRING;

        /**
         * Matches only the exact lowercase strings; anything else, such as "Boolean", maps to
         * UNKNOWN. A null argument would throw from the string switch, but create never passes one
         * because optString returns a non-null string for a missing key.
         */
        public static SurveyItemType createFrom(String surveyItemType) {
            switch (surveyItemType) {
                case "boolean":
                    return BOOLEAN;
                case "string":
                    return STRING;
            }
            return UNKNOWN;
        }
    }

    private String id;
    private String text;
    private SurveyItemType type;

    private SurveyItem() {
    }

    private SurveyItem(Parcel in) {
        id = in.readString();
        text = in.readString();
        // The enum is restored through Java serialization, matching the writeSerializable call in
        // writeToParcel.
        type = (SurveyItemType) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeSerializable(type);
    }

    public static final Parcelable.Creator<SurveyItem> CREATOR = new Parcelable.Creator<SurveyItem>() {

        public SurveyItem createFromParcel(Parcel in) {
            return new SurveyItem(in);
        }

        public SurveyItem[] newArray(int size) {
            return new SurveyItem[size];
        }
    };

    public static SurveyItem create(Context context, JSONObject surveyItem) {
        if (surveyItem == null) {
            return null;
        }

        SurveyItem object = new SurveyItem();

        object.id = surveyItem.optString("id");
        object.text = surveyItem.optString("text");
        object.type = SurveyItemType.createFrom(surveyItem.optString("type"));

        return object;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("id=").append(id);
        builder.append(" text=").append(text);
        builder.append(" type=").append(type);

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public SurveyItemType getType() {
        return type;
    }
}
