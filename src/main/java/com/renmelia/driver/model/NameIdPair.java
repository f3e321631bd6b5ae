package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry of a server list, such as a car make or model: its id and display name. The fields are
 * package-private for NameIdPairParcelablePlease.
 */
public class NameIdPair implements Parcelable {

    long id;
    String name;

    private NameIdPair() {
    }

    public NameIdPair(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, so that a list adapter shows it.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        NameIdPairParcelablePlease.writeToParcel(this, dest, flags);
    }

    public static final Creator<NameIdPair> CREATOR = new Creator<NameIdPair>() {
        @Override
        public NameIdPair createFromParcel(Parcel source) {
            NameIdPair target = new NameIdPair();
            NameIdPairParcelablePlease.readFromParcel(target, source);
            return target;
        }

        @Override
        public NameIdPair[] newArray(int size) {
            return new NameIdPair[size];
        }
    };
}
