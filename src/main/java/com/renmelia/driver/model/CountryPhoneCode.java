/*
 * Pairs a country code with a country name, builds one from a JSON object, supports text filtering
 * through matches, and can be passed through a Parcel, with writing and reading in the same field
 * order.
 */
package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CountryPhoneCode implements Parcelable {

    public static final Creator<CountryPhoneCode> CREATOR = new Creator<CountryPhoneCode>() {
        @Override
        public CountryPhoneCode createFromParcel(final Parcel in) {
            return new CountryPhoneCode(in);
        }

        @Override
        public CountryPhoneCode[] newArray(final int size) {
            return new CountryPhoneCode[size];
        }
    };

    private String countryCode;
    private String countryName;

    public CountryPhoneCode(final String countryCode, final String countryName) {
        this.countryCode = countryCode;
        this.countryName = countryName;
    }

    /**
     * Reads must follow writeToParcel's order, code first and then name, or the two values swap.
     */
    private CountryPhoneCode(final Parcel in) {
        countryCode = in.readString();
        countryName = in.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(countryCode);
        dest.writeString(countryName);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Case-insensitive substring test on either field; for example "AN" becomes "an" and matches
     * the name "France". An empty pattern matches every entry, and pattern must be non-null.
     */
    public boolean matches(final String pattern) {
        String patternLowerCase = pattern.toLowerCase();
        return countryName.toLowerCase().indexOf(patternLowerCase) > -1
                || countryCode.toLowerCase().indexOf(patternLowerCase) > -1;
    }

    // JSON parsing

    public static CountryPhoneCode create(final JSONObject json) {
        // Missing "code" or "name" keys become empty strings through optString.
        return json == null ? null : new CountryPhoneCode(json.optString("code"), json
                .optString("name"));
    }
}
