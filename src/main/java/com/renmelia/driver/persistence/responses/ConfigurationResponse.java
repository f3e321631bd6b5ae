/*
 * Holds one configuration payload: its hash, regulatory area (city name, code and terms link), id,
 * name, an ordered list of ConfigurationSection objects and a string tag map. create builds it
 * from JSON. The Parcel constructor and writeToParcel carry it between components in one fixed
 * field order. The getters read it back, including lookups of a section by index or by id. The
 * JSON path and the no-arg constructor always start with non-null sections and tags, while the
 * public constructor stores whatever collections it is given.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationResponse implements Parcelable {

	private static final String TAG = ConfigurationResponse.class
			.getSimpleName();

	public static final Parcelable.Creator<ConfigurationResponse> CREATOR = new Parcelable.Creator<ConfigurationResponse>() {
		@Override
		public ConfigurationResponse createFromParcel(Parcel source) {
			return new ConfigurationResponse(source);
		}

		@Override
		public ConfigurationResponse[] newArray(int size) {
			return new ConfigurationResponse[size];
		}
	};

	private String configHash;
	private String cityName;
	private String cityCode;
	private String termsAndConditionsURL;
	private List<ConfigurationSection> sections;
	private String id;
	private String name;
	/**
	 * The JSON and parcel paths use a LinkedHashMap, so iteration order, and with it parcel order,
	 * follows insertion order.
	 */
	private Map<String, String> tags;

	/**
	 * Used only by create, which then fills the fields one by one; the empty collections let
	 * create add sections and tags without null checks.
	 */
	private ConfigurationResponse() {
		super();
		sections = new ArrayList<ConfigurationSection>();
		tags = new LinkedHashMap<String, String>();
	}

	public ConfigurationResponse(String configHash, String cityName,
			String cityCode, String termsAndConditionsUrl, String id,
			String name, List<ConfigurationSection> sections,
			Map<String, String> tags) {
		super();
		this.configHash = configHash;
		this.cityName = cityName;
		this.cityCode = cityCode;
		this.termsAndConditionsURL = termsAndConditionsUrl;
		this.id = id;
		this.name = name;
		this.sections = sections;
		this.tags = tags;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: four strings, a section count
	 * and that many sections, a tag count and that many key/value pairs, then id and name.
	 * Changing one side alone shifts every later read.
	 */
	public ConfigurationResponse(Parcel in) {
		super();
		configHash = in.readString();
		cityName = in.readString();
		cityCode = in.readString();
		termsAndConditionsURL = in.readString();
		int size = in.readInt();
		sections = new ArrayList<ConfigurationSection>(size);
		for (int i = 0; i < size; i++) {
			ConfigurationSection part = in
					.readParcelable(ConfigurationSection.class.getClassLoader());
			sections.add(part);
		}
		int tagsSize = in.readInt();
		tags = new LinkedHashMap<String, String>();
		for (int i = 0; i < tagsSize; i++) {
			String key = in.readString();
			String value = in.readString();
			tags.put(key, value);
		}
		id = in.readString();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(configHash);
		dest.writeString(cityName);
		dest.writeString(cityCode);
		dest.writeString(termsAndConditionsURL);
		// The count goes first so the reader knows how many parcelables to pull; for example, 3
		// sections are written as the int 3 followed by three entries.
		dest.writeInt(sections.size());
		for (ConfigurationSection section : sections) {
			dest.writeParcelable(section, flags);
		}
		dest.writeInt(tags.size());
		for (String key : tags.keySet()) {
			dest.writeString(key);
			String v = tags.get(key);
			dest.writeString(v);
		}
		dest.writeString(id);
		dest.writeString(name);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder(500);
		buffer.append("configHash:").append(configHash);
		buffer.append(" cityName:").append(cityName);
		buffer.append(" cityCode:").append(cityCode);
		buffer.append(" termsAndConditionsURL:").append(termsAndConditionsURL);
		buffer.append(" id:").append(id);
		buffer.append(" name:").append(name);
		buffer.append(" sections:").append(sections);
		buffer.append(" tags: ").append(tags);
		return buffer.toString();
	}

	/**
	 * @return the configHash
	 */
	public String getConfigHash() {
		return configHash;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return the city name or null if absent
	 */
	public String getCityName() {
		return cityName;
	}

	/**
	 * @return the cityCode
	 */
	public String getCityCode() {
		return cityCode;
	}

	/**
	 * @return the terms and conditions url or null if absent
	 */
	public String getTermsAndConditionsURL() {
		return termsAndConditionsURL;
	}

	/**
	 * @return the Id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the number of sections
	 */
	public int getSectionsCount() {
		return sections.size();
	}

	/**
	 * Gets the section using its index
	 * 
	 * @param i
	 *            a valid index that is less than the size() of the underlying
	 *            list
	 * @return a configuration section or null if there is no section at the
	 *         given index
	 */
	public ConfigurationSection getSection(int i) {
		// Out-of-range indexes, negatives included, give null rather than throwing; with 2
		// sections, index 2 returns null.
		if (i >= 0 && i < sections.size()) {
			return sections.get(i);
		} else {
			return null;
		}

	}

	/**
	 * Gets the section using its id
	 * 
	 * @param id
	 *            The section id
	 * @return ConfigurationSection the required configuration section or null
	 *         if not found
	 */
	public ConfigurationSection getSection(String id) {
		// A null or empty id returns null at once, so an empty id never matches a section whose id
		// is also empty.
		if (id == null || id.length() == 0) {
			return null;
		}

		// The linear scan returns the first section whose id matches, so when ids repeat, later
		// sections with that id are never returned here.
		for (ConfigurationSection section : sections) {
			if (id.equals(section.getId())) {
				return section;
			}
		}
		return null;

	}

	public List<ConfigurationSection> getSections() {
		return sections;
	}

	/**
	 * Returns null only for a null payload. Any other object yields an instance, and top-level
	 * strings missing from it become the empty string that optString returns.
	 */
	public static ConfigurationResponse create(JSONObject payload) {
		ConfigurationResponse config = null;
		if (payload != null) {
			config = new ConfigurationResponse();
			config.configHash = payload.optString("config_hash");
			JSONObject area = payload.optJSONObject("regulatory_area");
			// Without a regulatory_area object the three city fields stay null, which is the "null
			// if absent" case of their getters.
			if (area != null) {
				config.cityCode = area.optString("code");
				config.cityName = area.optString("name");
				config.termsAndConditionsURL = area.optString("terms");
			}
			config.name = payload.optString("name");
			config.id = payload.optString("id");
			JSONArray array = payload.optJSONArray("config");
			if (array != null) {
				int count = array.length();
				for (int i = 0; i < count; i++) {
					ConfigurationSection s = ConfigurationSection.create(array
							.optJSONObject(i));
					// A section that fails to parse is logged with the whole payload and skipped,
					// so the indexes of later sections shift down by one.
					if (s != null) {
						config.sections.add(s);
					} else {
						Log.e(TAG, "ERROR parsing JSON config section " + i
								+ ": " + payload);
					}
				}

				// Tags are read only inside the branch where a config array exists, so a payload
				// without config ends with an empty tag map.
				JSONObject tags = payload.optJSONObject("tags");
				if (tags != null) {
					JSONArray tagKeys = tags.names();
					if (tagKeys != null) {
						for (int i = 0; i < tagKeys.length(); i++) {
							String key = tagKeys.optString(i);
							// Empty keys and empty values are dropped, so the map never holds
							// empty strings.
							if (key != null && key.length() > 0) {
								String value = tags.optString(key);
								if (value != null && value.length() > 0) {
									config.tags.put(key, value);
								}
							}
						}
					}
				}
			}
		}
		return config;
	}
}
