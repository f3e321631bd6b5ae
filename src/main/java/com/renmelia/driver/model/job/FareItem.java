/*
 * Holds one line of a fare breakdown (title, kind, server key, amount, cap, and whether it is
 * editable or counts toward the tip) and moves it between three forms: an Android Parcel, an app
 * JSON form written by toJson and read back by fromJson, and the server's JSON read by create.
 * Each instance gets a random UUID when constructed; fromJson replaces it with the stored one,
 * while create keeps the fresh one. The two JSON forms differ in key names and in how the type is
 * encoded, so one cannot be read with the other's method.
 */
package com.renmelia.driver.model.job;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FareItem  implements Parcelable {
    /**
     * Rebuilds items through the Parcel constructor, so a round trip depends on that constructor
     * reading fields in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<FareItem> CREATOR = new Parcelable.Creator<FareItem>() {
        @Override
        public FareItem createFromParcel(Parcel in) {
            return new FareItem(in);
        }

        @Override
        public FareItem[] newArray(int size) {
            return new FareItem[size];
        }
    };
    private String uuid;
    private String title;
    private FareItemType type;
    private String serverKey;
    private boolean editable;
    private double value;
    private double maxValue;
    private boolean addToTip;

    /**
     * Both create and the full constructor run this, so items built either way have an identifier
     * even when the server JSON supplies none.
     */
    public FareItem() {
        this.uuid = UUID.randomUUID().toString();
    }

    public FareItem(String title, FareItemType type, String serverKey, boolean editable, double value, double maxValue, boolean addToTip) {
        this();
        this.title = title;
        this.type = type;
        this.serverKey = serverKey;
        this.editable = editable;
        this.value = value;
        this.maxValue = maxValue;
        this.addToTip = addToTip;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
     * needs the same change in both places.
     */
    public FareItem(Parcel in) {
        uuid = in.readString();
        title = in.readString();
        type = (FareItemType) in.readSerializable();
        serverKey = in.readString();
        editable = (in.readByte() == 1);
        value = in.readDouble();
        maxValue = in.readDouble();
        addToTip = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(title);
        dest.writeSerializable(type);
        dest.writeString(serverKey);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeDouble(value);
        dest.writeDouble(maxValue);
        dest.writeByte((byte) (addToTip ? 1 : 0));
    }

    public String toJson() throws JSONException {

        JSONObject fareItemJson = new JSONObject();
        fareItemJson.put("uuid", uuid);
        fareItemJson.put("title", title);
        // The type is stored as its ordinal, and fromJson indexes values() with it, so reordering
        // or inserting enum constants changes how previously saved JSON is read.
        fareItemJson.put("type", type.ordinal());
        fareItemJson.put("serverKey", serverKey);
        fareItemJson.put("editable", editable);
        fareItemJson.put("value", value);
        fareItemJson.put("maxValue", maxValue);
        fareItemJson.put("addToTip", addToTip);

        return fareItemJson.toString();
    }

    /**
     * Returns null for a null argument. Keys missing from the object fall back to org.json
     * defaults: false for the booleans, NaN for value and maxValue, and ordinal 0, which is
     * UNKNOWN, for the type.
     */
    public static FareItem fromJson(JSONObject fareItemJson) {
        FareItem fareItem = null;

        if (fareItemJson != null) {

            fareItem = new FareItem();
            fareItem.uuid = fareItemJson.optString("uuid");
            fareItem.title = fareItemJson.optString("title");
            fareItem.type = FareItemType.values()[fareItemJson.optInt("type")];
            fareItem.serverKey = fareItemJson.optString("serverKey");
            fareItem.editable = fareItemJson.optBoolean("editable");
            fareItem.value = fareItemJson.optDouble("value");
            fareItem.maxValue = fareItemJson.optDouble("maxValue");
            fareItem.addToTip = fareItemJson.optBoolean("addToTip");
        }

        return fareItem;
    }

    /**
     * Parses the server form, which uses snake_case keys and gives the type as a lowercase name.
     * Missing amounts default to 0.0 rather than NaN, and the type goes through createFrom, so
     * "meter" gives METER while "Meter" gives UNKNOWN.
     */
    public static FareItem create(JSONObject fareJson) {
        FareItem fareItem = null;

        if (fareJson != null) {

            fareItem = new FareItem();
            fareItem.title = fareJson.optString("title");
            fareItem.type = FareItemType.createFrom(fareJson.optString("type"));
            fareItem.serverKey = fareJson.optString("server_key");
            fareItem.editable = fareJson.optBoolean("editable");
            fareItem.value = fareJson.optDouble("value", 0.0);
            fareItem.maxValue = fareJson.optDouble("max_value", 0.0);
            fareItem.addToTip = fareJson.optBoolean("add_to_tip", false);
        }

        return fareItem;
    }

    @Override
    public String toString() {
        return "FareItem: title=" + title + " type=" + type + " serverKey="+ serverKey + " editable=" + editable + " value="+ value + " maxValue="+ maxValue;
    }

    public boolean isAddToTip() {
        return addToTip;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public FareItemType getType() {
        return type;
    }

    public String getServerKey() {
        return serverKey;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public enum FareItemType {
        UNKNOWN, METER, TIP, EXTRAS, DISPLAY, TOTAL;

        /**
         * Matching is exact and case-sensitive; any string not listed here gives UNKNOWN.
         */
        public static FareItemType createFrom(String fareItemType) {
            switch (fareItemType) {
                case "meter": return METER;
                case "tip": return TIP;
                case "extras": return EXTRAS;
                case "display": return DISPLAY;
                case "total": return TOTAL;
                default: return UNKNOWN;
            }
        }
    }
}
