/*
 * Holds one stats page, made of a title, subtitle, total, name and an array of StatsItem rows,
 * built from JSON by create or rebuilt from a Parcel. writeToParcel and the Parcel constructor
 * share one layout: title, subtitle, total, item count, each item, then name. Each StatsItem does
 * the same for its own three strings.
 */
package com.renmelia.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model DTO for a stats page
 * 
 */
public class StatsPage implements Parcelable {

    public static final Creator<StatsPage> CREATOR = new Creator<StatsPage>() {
        @Override
        public StatsPage createFromParcel(final Parcel in) {
            return new StatsPage(in);
        }

        @Override
        public StatsPage[] newArray(final int size) {
            return new StatsPage[size];
        }
    };
    
    private String title;
    private String subTitle;
    private double total;
    private StatsItem[] stats;
    private String name;

    private StatsPage() {
    }

    private StatsPage(final Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        total = in.readDouble();

        // The count written first sizes the array, and the loop must read exactly that many items
        // before name, or name is read from the wrong position.
        stats = new StatsItem[in.readInt()];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readParcelable(StatsItem.class.getClassLoader());
        }
        name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeDouble(total);
        
        // A null array is written as count 0, so the page read back holds an empty array rather
        // than null.
        dest.writeInt(stats != null ? stats.length : 0);
        if (stats != null) {
            for (StatsItem item : stats) {
                // A null element is written as a null marker and read back as null, so null
                // entries from create survive the round trip.
                dest.writeParcelable(item, flags);
            }
        }
        
        dest.writeString(name);
    }

    public static StatsPage create(final JSONObject root) {
        StatsPage statsPage = null;
        if (root == null) {
            statsPage = null;
        } else {
            statsPage = new StatsPage();
            statsPage.title = root.optString("title");
            statsPage.subTitle = root.optString("sub_title");
            // optDouble gives NaN when "total" is missing or not numeric.
            statsPage.total = root.optDouble("total");
            statsPage.name = root.optString("name");

            JSONArray statsArray = root.optJSONArray("stats");
            if (statsArray != null) {
                statsPage.stats = new StatsItem[statsArray.length()];
                for (int i = 0; i < statsArray.length(); i++) {
                    // An entry that is not a JSON object becomes a null element, because
                    // optJSONObject returns null and StatsItem.create maps null to null.
                    statsPage.stats[i] = StatsItem.create(statsArray.optJSONObject(i));
                }
            } else {
                // A missing "stats" array gives an empty array, so getStats does not return null
                // for a parsed page.
                statsPage.stats = new StatsItem[0];
            }
        }
        return statsPage;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public double getTotal() {
        return total;
    }

    /**
     * The internal array itself is returned, so changes made by a caller alter this page.
     */
    public StatsItem[] getStats() {
        return stats;
    }

    public String getName() {
        return name;
    }
    
    public static class StatsItem implements Parcelable {
    
    	public static final Creator<StatsItem> CREATOR = new Creator<StatsItem>() {
    		@Override
    		public StatsItem createFromParcel(final Parcel in) {
    			return new StatsItem(in);
    		}
    
    		@Override
    		public StatsItem[] newArray(final int size) {
    			return new StatsItem[size];
    		}
    	};
    
    	private String title;
    	private String value;
    	private String type;
    
    	private StatsItem() {
    	}
    	
    	private StatsItem(final Parcel in) {
    		title = in.readString();
    		value = in.readString();
    		type = in.readString();
    	}
    
    	@Override
    	public int describeContents() {
    		return 0;
    	}
    
    	@Override
    	public void writeToParcel(final Parcel dest, final int flags) {
    		dest.writeString(title);
    		dest.writeString(value);
    		dest.writeString(type);
    	}
    
    	/**
    	 * Follows the same pattern as the page: null in gives null out, and missing keys become
    	 * empty strings.
    	 */
    	public static StatsItem create(final JSONObject root) {
    		StatsItem statsItem = null;
    		if (root == null) {
    			statsItem = null;
    		} else {
    			statsItem = new StatsItem();
    			statsItem.title = root.optString("title");
    			statsItem.value = root.optString("value");
    			statsItem.type = root.optString("type");
    		}
    		return statsItem;
    	}
    
    	public String getTitle() {
    		return title;
    	}
    
    	public String getValue() {
    		return value;
    	}
    
    	public String getType() {
    		return type;
    	}
    }
}
