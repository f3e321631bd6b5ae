package com.renmelia.driver.fragments.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.utils.MiscUtils;

import java.util.Map;

/**
 * Profile values by server key, handed between the configuration screens in intents and
 * fragment arguments.
 */
public class ProfileData implements Parcelable {

    /**
     * Null stays null through a parcel.
     */
    public Map<String, String> profileData;

    public ProfileData(Map<String, String> profileData) {
        this.profileData = profileData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        MiscUtils.writeMapToParcelable(dest, profileData);
    }

    public static final Creator<ProfileData> CREATOR = new Creator<ProfileData>() {
        @Override
        public ProfileData createFromParcel(Parcel source) {
            return new ProfileData(MiscUtils.readMapFromParcelable(source));
        }

        @Override
        public ProfileData[] newArray(int size) {
            return new ProfileData[size];
        }
    };
}
