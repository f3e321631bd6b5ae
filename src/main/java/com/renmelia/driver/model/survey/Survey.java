/*
 * Holds one survey question with its answer options and a skip flag, built from JSON by create or
 * restored from a Parcel. create fills answers by calling SurveyItem.create on each array element,
 * then sets id, text and allowSkip; jobId is not read from JSON and is set afterwards through
 * setJobId. The Parcel form writes id, question, the skip flag as a byte, the answer count, each
 * answer and then jobId, and the Parcel constructor reads them in that same order.
 */
package com.renmelia.driver.model.survey;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Survey implements Parcelable {

    private List<SurveyItem> answers = new ArrayList<SurveyItem>();
    private boolean allowSkip;
    private String question;
    private String id;
    private String jobId;


    private Survey() {
    }

    private Survey(Parcel in) {
        id = in.readString();
        question = in.readString();
        // allowSkip travels as a byte: only 1 reads back as true, and any other value reads back
        // as false.
        allowSkip = in.readByte() == 1;
        int answersSize = in.readInt();
        for (int i = 0; i < answersSize; i++) {
            answers.add((SurveyItem) in.readParcelable(SurveyItem.class.getClassLoader()));
        }
        jobId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(question);
        dest.writeByte(allowSkip ? (byte) 1 : (byte) 0);
        dest.writeInt(answers.size());
        for (SurveyItem answer : answers) {
            dest.writeParcelable(answer, flags);
        }
        dest.writeString(jobId);
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {

        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    public static Survey create(Context context, JSONObject survey) {
        if (survey == null) {
            return null;
        }

        Survey object = new Survey();

        // A missing or non-array answers key leaves the list empty. An element that is not an
        // object makes SurveyItem.create return null, and that null is added to the list.
        JSONArray jsonAnswers = survey.optJSONArray("answers");
        if (jsonAnswers != null) {
            for (int i = 0; i < jsonAnswers.length(); i++) {
                JSONObject jsonAnswer = jsonAnswers.optJSONObject(i);
                object.answers.add(SurveyItem.create(context, jsonAnswer));
            }
        }

        object.id = survey.optString("id");
        object.question = survey.optString("text");
        object.allowSkip = survey.optBoolean("allowSkip");

        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<SurveyItem> getAnswers() {
        return answers;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public String getQuestion() {
        return question;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
